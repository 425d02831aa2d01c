/*
 * Carries out HTTP resource requests for page script. The only handled action, send, reads an
 * options object from the first argument and builds a ResourceRequest with its URL, method,
 * optional scope, headers, query parameters and timeout, then sends it with or without a body. The
 * work runs on Cordova's thread pool. The response listener turns a success into JSON through
 * responseToJson for the success callback, and a failure through failureToJson for the error
 * callback. Malformed URLs or options, and JSON errors while building a reply, reach the page only
 * as a generic error string, with details in the log.
 */
package com.ralsalor.androidgap.plugin;

import com.ralsalor.common.Logger;
import com.ralsalor.wlclient.api.FailureResponse;
import com.ralsalor.wlclient.api.ResourceRequest;
import com.ralsalor.wlclient.api.Response;
import com.ralsalor.wlclient.api.ResponseListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WLResourceRequestPlugin extends CordovaPlugin {

    private static final Logger logger = Logger.getInstance(WLResourceRequestPlugin.class.getName());

    /**
     * Returns true as soon as a send is queued, before any network activity, and false for every
     * other action; the outcome reaches the page later through callbackContext, which the Runnable
     * captures along with args.
     */
    @Override public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        logger.debug("inside WLResourceRequestPlugin execute action " + action);
        boolean isResultSet = false;
        if (action.equals("send")) { // check if action is send
            isResultSet = true;
            // The setup and send run off the thread that called execute, so that thread does not
            // wait on them.
            cordova.getThreadPool().execute(new Runnable() {
                @Override public void run() {
                    try {
                        // url and method are required, since getString throws JSONException when a
                        // key is absent; scope, headers, queryParameters, timeout and content are
                        // optional.
                        JSONObject options = args.getJSONObject(0);
                        URI uri = new URI(options.getString("url"));
                        ResourceRequest request;
                        // isNull is true both for a missing key and for an explicit JSON null, so
                        // either one selects the two-argument constructor without a scope.
                        if (!options.isNull("scope")) {
                            request = new ResourceRequest(uri, options.getString("method"), options.getString("scope"));
                        } else {
                            request = new ResourceRequest(uri, options.getString("method"));
                        }

                        // add headers to request if they exist
                        if (!options.isNull("headers")) {
                            JSONObject headers = options.getJSONObject("headers");
                            for (Iterator<String> iter = headers.keys(); iter.hasNext();) {
                                String key = iter.next();
                                request.addHeader(key, headers.getString(key));
                            }
                        }

                        // add query parameters to request if they exist
                        if (!options.isNull("queryParameters")) {
                            JSONObject queryParams = options.getJSONObject("queryParameters");
                            for (Iterator<String> iter = queryParams.keys(); iter.hasNext();) {
                                String key = iter.next();
                                request.addQueryParameter(key, queryParams.getString(key));
                            }
                        }

                        // add request timeout
                        if (!options.isNull("timeout")) {
                            request.setTimeout(options.getInt("timeout"));
                        }

                        // listener that reports the response back to the callback
                        ResponseListener wLResponseListener = new  ResponseListener() {
                            @Override
                            public void onSuccess(Response response) {
                                logger.debug("inside WLResourceRequestPlugin success");
                                try {
                                    callbackContext.success(responseToJson(response));
                                } catch (JSONException ex) {
                                    logger.error("Error in WLResourceRequestPlugin", ex);
                                    callbackContext.error("Error in WLResourceRequestPlugin. See logs.");
                                }
                            }

                            @Override
                            public void onFailure(FailureResponse failResponse) {
                                logger.debug("inside WLResourceRequestPlugin failure");
                                try {
                                    callbackContext.error(failureToJson(failResponse));
                                }catch (JSONException ex) {
                                    logger.error("Error in WLResourceRequestPlugin", ex);
                                    callbackContext.error("Error in WLResourceRequestPlugin. See logs.");
                                }
                            }
                        };

                        // An absent, null or empty content string sends no body: content "" goes
                        // through send, while "a=1" goes through sendWithContent.
                        if (options.isNull("content") || options.getString("content").isEmpty()) {
                            request.send(wLResponseListener);
                        } else {
                            String content = options.getString("content");
                            request.sendWithContent(content, wLResponseListener);
                        }
                    } catch (URISyntaxException e) {
                        // These catches cover only building and starting the request; failures of
                        // the request itself arrive through onFailure.
                        logger.error("Error in WLResourceRequestPlugin", e);
                        callbackContext.error("Error in WLResourceRequestPlugin. See logs.");
                    } catch (JSONException e) {
                        logger.error("Error in WLResourceRequestPlugin", e);
                        callbackContext.error("Error in WLResourceRequestPlugin. See logs.");
                    }
                }
            });
        }
        return isResultSet;
    }

    /**
     * converts Response object into JSONObject
     * @param response the response
     * @return JSONObject representation of the response
     * @throws JSONException
     */
    static JSONObject responseToJson(Response response) throws JSONException {
        // Builds the object the page sees for any outcome: status, statusText and responseText
        // always, responseJSON only when the response has parsed JSON, and responseHeaders.
        JSONObject jsonResponse = new JSONObject();
        jsonResponse.put("status", response.getStatus());
        jsonResponse.put("statusText", response.getStatusText());
        jsonResponse.put("responseText", response.getResponseText());
        if (response.getResponseJSON() != null) {
            jsonResponse.put("responseJSON", response.getResponseJSON());
        }

        Iterator<Map.Entry<String, List<String>>> iterator = response.getHeaders().entrySet().iterator();
        JSONObject headersObj = new JSONObject();
        while (iterator.hasNext()) {
            Map.Entry<String, List<String>> entry = iterator.next();
            // Any header whose name contains set-cookie, in any letter case, is left out, so
            // cookies never reach the page through this object.
            if (!(entry.getKey().toLowerCase().contains("set-cookie"))) {
                // A header with the values [a, b] becomes the single string "a, b".
                headersObj.put(entry.getKey(), join(", ", entry.getValue()));
            }
        }
        jsonResponse.put("responseHeaders", headersObj);

        return jsonResponse;
    }

    private JSONObject failureToJson(FailureResponse failureResponse) throws JSONException {
        // Starts from the same fields as a success response, then adds errorMsg and errorCode;
        // this relies on FailureResponse being accepted as a Response.
        JSONObject jsonResponse = responseToJson(failureResponse);
        jsonResponse.put("errorMsg", failureResponse.getErrorMsg());
        jsonResponse.put("errorCode", failureResponse.getErrorCode());
        return jsonResponse;
    }

    /**
     * Puts the delimiter only between neighbours: ["a","b","c"] with ", " gives "a, b, c", a
     * single element gives just that element, and an empty list gives an empty string.
     */
    public static String join(String delimiter, List<String> elements) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < elements.size(); i++) {
            builder.append(elements.get(i));
            if (i != elements.size() - 1) {
                builder.append(delimiter);
            }
        }
        return builder.toString();
    }
}

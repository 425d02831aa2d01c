/*
 * Bridges page script to the native challenge handler manager. execute reads a realm from the
 * first argument and branches on the action name. The two create actions register a new
 * security-check or gateway handler bound to the call's CallbackContext. The other actions look up
 * the handler already registered for that realm and pass it an answer, a cancel, a can-handle
 * decision, a success notice or a login form post, so the matching create action must have run
 * first for the same realm. Handlers push messages to the page through sendToPage, which keeps the
 * callback open so one registration call can receive many results.
 */
package com.ralsalor.androidgap.plugin;

import com.ralsalor.common.Logger;
import com.ralsalor.wlclient.api.ChallengeHandlerManager;
import com.ralsalor.wlclient.api.request.RequestDefaults;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeHandlerPlugin extends CordovaPlugin {

    private static final Logger logger = Logger.getInstance(ChallengeHandlerPlugin.class.getName());

    /**
     * Returns true when the action was recognised and dispatched, and false for an unknown action,
     * a null realm, or submitLoginForm without a URL; returning false tells Cordova the action was
     * not handled. No result is sent from here, so the create actions leave their callback open
     * for the handler to use later.
     */
    @Override public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        logger.debug("inside ChallengeHandlerPlugin execute for action " + action);
        boolean isResultSet = false;
        if (args.isNull(0)) { // check whether realm exists
            return isResultSet;
        }
        final String realm = args.getString(0);
        if (action.equals("createSecurityCheckChallengeHandler")) {
            logger.debug("inside ChallengeHandlerPlugin createSecurityCheckChallengeHandler");
            // The handler keeps this callbackContext, so later challenges for the realm reach the
            // page over this registration call.
            ChallengeHandlerManager.getInstance().registerSecurityCheckChallengeHandler(new SecurityCheckChallengeHandler(realm, callbackContext));
            isResultSet = true;
        } else if (action.equals("createGatewayChallengeHandler")) {
            logger.debug("inside ChallengeHandlerPlugin createGatewayChallengeHandler");
            ChallengeHandlerManager.getInstance().registerGatewayChallengeHandler(new GatewayChallengeHandler(realm, callbackContext));
            isResultSet = true;
        } else if (action.equals("submitChallengeAnswer")) {
            logger.debug("inside ChallengeHandlerPlugin submitChallengeAnswer");
            JSONObject answerJson = args.getJSONObject(1);
            ChallengeHandlerManager.getInstance().getSecurityCheckChallengeHandler(realm).submitChallengeAnswer(answerJson);
            isResultSet = true;
        } else if (action.equals("cancel")) {
            logger.debug("inside ChallengeHandlerPlugin cancel");
            ChallengeHandlerManager.getInstance().getChallengeHandler(realm).cancel();
            isResultSet = true;
        } else if (action.equals("canHandleResponse")) {
            logger.debug("inside ChallengeHandlerPlugin canHandleResponse = " + args.getBoolean(1));
            // Arguments are [realm, canHandle flag, mode]; the cast assumes the handler registered
            // for the realm is this plugin's GatewayChallengeHandler.
            boolean canHandleResponse = args.getBoolean(1);
            String mode = args.getString(2);
            GatewayChallengeHandler gatewayHandler = (GatewayChallengeHandler) ChallengeHandlerManager.getInstance().getGatewayChallengeHandler(realm);
            gatewayHandler.setCanHandleResponse(canHandleResponse, mode);
            isResultSet = true;
        } else if (action.equals("submitSuccess")) {
            logger.debug("inside ChallengeHandlerPlugin submitSuccess");
            GatewayChallengeHandler gatewayHandler = (GatewayChallengeHandler) ChallengeHandlerManager.getInstance().getGatewayChallengeHandler(realm);
            gatewayHandler.submitSuccess();
            isResultSet = true;
        } else if (action.equals("submitLoginForm")) {
            logger.debug("inside ChallengeHandlerPlugin submitLoginForm");
            if (args.isNull(1)) { // check whether reqURL exists
                logger.warn("submitLoginForm is missing reqURL parameter");
                return false;
            }
            String reqUrl = args.getString(1);
            // Arguments are [realm, reqURL, options]; options may hold headers, parameters and
            // timeout, each optional, so an absent entry leaves formParams or the header map null
            // and the timeout at RequestDefaults.DEFAULT_TIMEOUT.
            Map<String, String> formParams = null;
            int timeout = RequestDefaults.DEFAULT_TIMEOUT;
            Map<String, String> options = null;
            if (!args.isNull(2)) { // check if the options object exists
                JSONObject optionsJson = args.getJSONObject(2);
                if (!optionsJson.isNull("headers")) {
                    // The header map is what the gateway handler receives as its options argument.
                    options = toStringMap(optionsJson.getJSONObject("headers"));
                }

                if (!optionsJson.isNull("parameters")) {
                    formParams = toStringMap(optionsJson.getJSONObject("parameters"));
                }

                if (!optionsJson.isNull("timeout")) {
                    timeout = optionsJson.getInt("timeout");
                }
            }
            GatewayChallengeHandler gatewayHandler = (GatewayChallengeHandler) ChallengeHandlerManager.getInstance().getGatewayChallengeHandler(realm);
            // The silent form post always uses POST; the page cannot choose the method.
            String silentFormPostMethod = "POST";
            gatewayHandler.submitLoginForm(reqUrl, formParams, options, timeout, silentFormPostMethod);
            isResultSet = true;
        }
        return isResultSet;
    }

    /** Sends page script a message over the handler's kept callback. */
    static void sendToPage(CallbackContext callbackContext, JSONObject message) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        // keepCallback lets the same callback deliver further messages; without it Cordova
        // releases the callback after this one result.
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Copies each key of the JSON object into a new HashMap with its value read as a string; an
     * empty object yields an empty map, not null.
     */
    private Map<String, String> toStringMap(JSONObject json) throws JSONException {
        Map<String, String> retval = new HashMap<String, String>();
        for (Iterator<String> iter = json.keys(); iter.hasNext();) {
            String key = iter.next();
            retval.put(key, json.getString(key));
        }
        return retval;
    }

}

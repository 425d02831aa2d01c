/*
 * Sends an HTTP request with HttpURLConnection and runs the retry loop around it. process fetches
 * an access token when the scope has none cached, then connects and lets a gateway claim the
 * response. On a 401 that carries a challenges object, it asks each realm's security-check handler
 * for an answer and sends again with the answers in a header. The whole exchange blocks the
 * calling thread, including the time page script takes to answer, and sendWithContent then reports
 * to the listener on that same thread.
 */
package com.ralsalor.wlclient.api;

import com.ralsalor.wlclient.api.request.RequestDefaults;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/** An HTTP request, sent on the caller's thread, which also waits out the challenges on the way. */
public class ResourceRequest {

	private static final String CHALLENGE_ANSWER = "X-Challenge-Answer";
	/**
	 * Every instance shares this map. A 401 on a scoped request removes the entry, so the next
	 * pass of process fetches a new token.
	 */
	private static final Map<String, String> tokens = new ConcurrentHashMap<String, String>(); // by scope

	private final URI url;
	private final String method;
	private final String scope;
	/**
	 * Package-visible so that submitLoginForm can copy the caller's headers straight in.
	 */
	final Map<String, String> headers = new LinkedHashMap<String, String>();
	private final Map<String, String> queryParameters = new LinkedHashMap<String, String>();
	private int timeout = RequestDefaults.DEFAULT_TIMEOUT;

	static {
		// Installs a process-wide cookie store only when none is set, so cookies set by one
		// response, such as a gateway login, go out with later requests. An existing handler is
		// left alone.
		if (CookieHandler.getDefault() == null) {
			CookieHandler.setDefault(new CookieManager()); // cookies last for the process
		}
	}

	public ResourceRequest(URI url, String method) {
		this(url, method, null);
	}

	public ResourceRequest(URI url, String method, String scope) {
		this.url = url;
		this.method = method;
		this.scope = scope;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public void addQueryParameter(String name, String value) {
		queryParameters.put(name, value);
	}

	/** @param timeout connect and read timeout, in milliseconds */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void send(ResponseListener listener) {
		sendWithContent(null, listener);
	}

	public void sendWithContent(String content, ResponseListener listener) {
		Response response = process(content);
		// Non-2xx statuses, timeouts, failed connections and canceled challenges all arrive here
		// as FailureResponse.
		if (response instanceof FailureResponse) {
			listener.onFailure((FailureResponse) response);
		} else {
			listener.onSuccess(response);
		}
	}

	private Response process(String content) {
		ChallengeHandlerManager manager = ChallengeHandlerManager.getInstance();
		while (true) {
			if (scope != null) {
				if (!tokens.containsKey(scope)) {
					Response tokenResponse = getToken();
					if (tokenResponse instanceof FailureResponse) {
						return tokenResponse;
					}
				}
				// Set again on every pass, because a 401 may have replaced the cached token since
				// the last send.
				headers.put("Authorization", "Bearer " + tokens.get(scope));
			}
			Response response = connect(content);
			// Challenge answers go out on one send only. A later pass carries the header again
			// only if it gathered new answers.
			headers.remove(CHALLENGE_ANSWER);
			// Status 0 comes only from noResponse, when no HTTP response arrived at all, so no
			// handler is offered it.
			if (response.getStatus() == 0) {
				return response;
			}
			// Every response with a status, 2xx included, is offered to the gateways. After a
			// claimed challenge ends in success, the loop sends the same request again from the
			// top, token check included.
			GatewayChallengeHandler gateway = manager.getGatewayFor(response);
			if (gateway != null) {
				if (!gateway.challenge(url, response)) {
					return new FailureResponse(response, "CHALLENGE_CANCELED", "Challenge canceled");
				}
				continue;
			}
			if (response.getStatus() != 401) {
				return response;
			}
			if (scope != null) {
				// The server rejected the token, so it is dropped and the next pass asks for a new
				// one.
				tokens.remove(scope);
			}
			JSONObject json = response.getResponseJSON();
			JSONObject challenges = json == null ? null : json.optJSONObject("challenges");
			// A 401 without a challenges object is returned as connect built it, an HTTP_ERROR
			// failure.
			if (challenges == null) {
				return response;
			}
			Map<String, Object> answers = new LinkedHashMap<String, Object>();
			for (Iterator<String> realms = challenges.keys(); realms.hasNext();) {
				String realm = realms.next();
				SecurityCheckChallengeHandler handler = manager.getSecurityCheckChallengeHandler(realm);
				// Any realm without a security-check handler ends the whole attempt with the 401,
				// and the answers gathered so far are discarded.
				if (handler == null) {
					return response;
				}
				// Blocks until page script answers. Realms are handled one after another in the
				// order the JSON keys come.
				JSONObject answer = handler.challenge(challenges.optJSONObject(realm));
				if (answer == null) {
					return new FailureResponse(response, "CHALLENGE_CANCELED", "Challenge canceled");
				}
				answers.put(realm, answer);
			}
			// All answers travel in one header as an object keyed by realm, for example
			// {"R":{"username":"u"}} when realm R was answered with {"username":"u"}.
			headers.put(CHALLENGE_ANSWER, new JSONObject(answers).toString());
		}
	}

	/** Gets and keeps the access token for this request's scope. */
	private Response getToken() {
		ResourceRequest tokenRequest = new ResourceRequest(url.resolve("/token"), "POST");
		tokenRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");
		tokenRequest.setTimeout(timeout);
		// Goes through process, so the token request can be challenged itself. It has no scope, so
		// it never calls getToken again.
		Response response = tokenRequest.process(encode(Collections.singletonMap("scope", scope)));
		if (!(response instanceof FailureResponse)) {
			// optString stores "" when the body has no access_token field.
			tokens.put(scope, response.getResponseJSON().optString("access_token"));
		}
		return response;
	}

	/** Sends the request once, with no challenge handling. */
	Response connect(String content) {
		HttpURLConnection connection = null;
		try {
			String query = queryParameters.isEmpty() ? "" : (url.getRawQuery() == null ? "?" : "&") + encode(queryParameters);
			connection = (HttpURLConnection) new URL(url + query).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			if (content != null) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(content.getBytes("UTF-8"));
				out.close();
			}
			int status = connection.getResponseCode();
			// For statuses of 400 and above, the body is on the error stream, which may be null;
			// read then gives "".
			String text = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
			Response response = new Response(status, connection.getResponseMessage(), text, connection.getHeaderFields());
			// Any status outside 200–299 becomes an HTTP_ERROR failure whose message is the status
			// text, so a 401 gives "Unauthorized".
			return status / 100 == 2 ? response : new FailureResponse(response, "HTTP_ERROR", response.getStatusText());
		} catch (SocketTimeoutException e) {
			return noResponse("TIMEOUT", e);
		} catch (IOException e) {
			return noResponse("CONNECTION_FAILED", e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static FailureResponse noResponse(String errorCode, IOException e) {
		// Status 0 with empty text and headers marks a request that got no response.
		return new FailureResponse(new Response(0, "", "", Collections.<String, List<String>>emptyMap()), errorCode, e.toString());
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	static String encode(Map<String, String> parameters) {
		StringBuilder encoded = new StringBuilder();
		try {
			for (Map.Entry<String, String> parameter : parameters.entrySet()) {
				if (encoded.length() > 0) {
					encoded.append('&');
				}
				// URLEncoder turns a space into "+" and "&" into "%26", so "a b&c" becomes
				// "a+b%26c".
				encoded.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e); // UTF-8 is always there
		}
		return encoded.toString();
	}
}

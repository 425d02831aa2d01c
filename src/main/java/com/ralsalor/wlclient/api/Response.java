/*
 * Holds one HTTP response's status, text and headers. getResponseJSON parses the body afresh on
 * every call.
 */
package com.ralsalor.wlclient.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {

	private final int status;
	private final String statusText;
	private final String responseText;
	private final Map<String, List<String>> headers;

	Response(int status, String statusText, String responseText, Map<String, List<String>> headers) {
		this.status = status;
		this.statusText = statusText;
		this.responseText = responseText;
		// Copying makes it possible to drop the null key even when the map passed in is
		// unmodifiable, as the empty map used for no response is.
		this.headers = new LinkedHashMap<String, List<String>>(headers);
		this.headers.remove(null); // the status line
	}

	public int getStatus() {
		return status;
	}

	public String getStatusText() {
		return statusText;
	}

	public String getResponseText() {
		return responseText;
	}

	/** @return the body as a JSON object, or null when it is none */
	public JSONObject getResponseJSON() {
		try {
			return new JSONObject(responseText);
		} catch (JSONException e) {
			return null;
		}
	}

	public Map<String, List<String>> getHeaders() {
		return headers;
	}
}

/*
 * A response that also carries an error code and message. The constructor takes the status, text
 * and headers from the response it wraps.
 */
package com.ralsalor.wlclient.api;

public class FailureResponse extends Response {

	private final String errorCode;
	private final String errorMsg;

	FailureResponse(Response response, String errorCode, String errorMsg) {
		super(response.getStatus(), response.getStatusText(), response.getResponseText(), response.getHeaders());
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}

/*
 * Receives a request's outcome: onFailure for any FailureResponse and onSuccess for every other
 * response.
 */
package com.ralsalor.wlclient.api;

public interface ResponseListener {

	void onSuccess(Response response);

	void onFailure(FailureResponse response);
}

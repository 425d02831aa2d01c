package com.ralsalor.wlclient.api;

import java.net.URI;
import java.util.Map;
import java.util.function.Function;

public abstract class GatewayChallengeHandler extends BaseChallengeHandler {

	/**
	 * Marker answer for submitSuccess; a Function answer is a form to post instead.
	 */
	private static final Object SUCCESS = new Object();

	protected GatewayChallengeHandler(String realm) {
		super(realm);
	}

	/** Offered every response to a request: true takes it as this gateway's challenge. */
	public abstract boolean canHandleResponse(Response response);

	/** The answer comes through submitLoginForm, submitSuccess or cancel. */
	public abstract void handleChallenge(Response response);

	public void submitSuccess() {
		answer(SUCCESS);
	}

	/** Posts the form, unchallenged, and hands its response to {@link #handleChallenge}. */
	public void submitLoginForm(final String url, final Map<String, String> parameters, final Map<String, String> headers, final int timeout, final String method) {
		// Runs on the waiting request thread when it takes this answer, so the form is resolved
		// against that request's URL.
		answer((Function<URI, Response>) requestUrl -> {
			ResourceRequest form = new ResourceRequest(requestUrl.resolve(url), method);
			if (headers != null) {
				form.headers.putAll(headers);
			}
			// Put after the caller's headers, so it replaces a "Content-Type" entry among them.
			form.addHeader("Content-Type", "application/x-www-form-urlencoded");
			form.setTimeout(timeout);
			// connect does not offer the form's response to gateways; it goes straight back to
			// handleChallenge.
			return form.connect(parameters == null ? "" : ResourceRequest.encode(parameters));
		});
	}

	/** @return true when the challenged request is to be sent again, false when it is canceled */
	@SuppressWarnings("unchecked")
	boolean challenge(URI requestUrl, Response response) {
		// Each posted form's response becomes a new challenge, until success or cancel.
		clearAnswers();
		while (true) {
			handleChallenge(response);
			Object answer = waitForAnswer();
			if (!(answer instanceof Function)) {
				// CANCELED, like any non-Function answer other than SUCCESS, ends in false.
				return answer == SUCCESS;
			}
			response = ((Function<URI, Response>) answer).apply(requestUrl);
		}
	}
}

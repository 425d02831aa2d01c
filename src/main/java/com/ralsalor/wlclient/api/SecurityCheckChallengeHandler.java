package com.ralsalor.wlclient.api;

import org.json.JSONObject;

/**
 * Its answer is a JSONObject, which goes back to the server in the challenge-answer header.
 */
public abstract class SecurityCheckChallengeHandler extends BaseChallengeHandler {

	protected SecurityCheckChallengeHandler(String realm) {
		super(realm);
	}

	/** The answer comes through submitChallengeAnswer or cancel. */
	public abstract void handleChallenge(JSONObject challenge);

	public void submitChallengeAnswer(JSONObject answer) {
		answer(answer);
	}

	/** @return the answer to the challenge, or null when it is canceled */
	JSONObject challenge(JSONObject challenge) {
		// Clearing comes before the page is asked, so an answer sent before this challenge is
		// lost.
		clearAnswers();
		handleChallenge(challenge);
		Object answer = waitForAnswer();
		return answer == CANCELED ? null : (JSONObject) answer;
	}
}

package com.ralsalor.wlclient.api;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** A handler for one realm; a challenged request waits on its thread for the handler's answer. */
public abstract class BaseChallengeHandler {

	/**
	 * Compared by identity, so no submitted answer can equal it.
	 */
	static final Object CANCELED = new Object();

	private final String realm;
	private final BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();

	protected BaseChallengeHandler(String realm) {
		this.realm = realm;
	}

	public String getRealm() {
		return realm;
	}

	public void cancel() {
		answer(CANCELED);
	}

	void answer(Object answer) {
		answers.add(answer);
	}

	/**
	 * Drops answers left over from an earlier challenge.
	 */
	void clearAnswers() {
		answers.clear();
	}

	Object waitForAnswer() {
		try {
			return answers.take();
		} catch (InterruptedException e) {
			// Keeps the interrupt flag set and treats the interruption as a cancel.
			Thread.currentThread().interrupt();
			return CANCELED;
		}
	}
}

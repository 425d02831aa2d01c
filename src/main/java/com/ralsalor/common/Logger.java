/*
 * A thin wrapper over android.util.Log that fixes the tag once. getInstance builds a new wrapper
 * on every call and caches none.
 */
package com.ralsalor.common;

import android.util.Log;

public class Logger {

	private final String tag;

	private Logger(String tag) {
		this.tag = tag;
	}

	public static Logger getInstance(String tag) {
		return new Logger(tag);
	}

	public void debug(String message) {
		Log.d(tag, message);
	}

	public void warn(String message) {
		Log.w(tag, message);
	}

	public void error(String message, Throwable t) {
		Log.e(tag, message, t);
	}
}

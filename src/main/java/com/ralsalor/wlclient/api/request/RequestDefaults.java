package com.ralsalor.wlclient.api.request;

/**
 * DEFAULT_TIMEOUT of 30000 ms is 30 seconds for the connect and again for the read.
 */
public class RequestDefaults {

	/** Connect and read timeout of a request, in milliseconds. */
	public static final int DEFAULT_TIMEOUT = 30000;
}

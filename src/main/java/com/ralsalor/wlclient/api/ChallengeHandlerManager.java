/*
 * Holds the process-wide registry of challenge handlers keyed by realm. Request threads read it
 * while page-facing code registers handlers. Both register methods write to the same map, so one
 * realm can't have a gateway and a security-check handler at once, and each typed getter returns
 * null when the realm's handler is of the other kind. getGatewayFor asks gateways in the
 * ConcurrentHashMap's iteration order, which that map leaves undefined.
 */
package com.ralsalor.wlclient.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps one challenge handler per realm; a new one for a realm replaces the old. */
public class ChallengeHandlerManager {

	private static final ChallengeHandlerManager instance = new ChallengeHandlerManager();

	private final Map<String, BaseChallengeHandler> handlers = new ConcurrentHashMap<String, BaseChallengeHandler>();

	public static ChallengeHandlerManager getInstance() {
		return instance;
	}

	public void registerSecurityCheckChallengeHandler(SecurityCheckChallengeHandler handler) {
		handlers.put(handler.getRealm(), handler);
	}

	public void registerGatewayChallengeHandler(GatewayChallengeHandler handler) {
		handlers.put(handler.getRealm(), handler);
	}

	public BaseChallengeHandler getChallengeHandler(String realm) {
		return handlers.get(realm);
	}

	public SecurityCheckChallengeHandler getSecurityCheckChallengeHandler(String realm) {
		BaseChallengeHandler handler = handlers.get(realm);
		return handler instanceof SecurityCheckChallengeHandler ? (SecurityCheckChallengeHandler) handler : null;
	}

	public GatewayChallengeHandler getGatewayChallengeHandler(String realm) {
		BaseChallengeHandler handler = handlers.get(realm);
		return handler instanceof GatewayChallengeHandler ? (GatewayChallengeHandler) handler : null;
	}

	/** @return the first gateway handler that takes the response as its challenge, or null */
	GatewayChallengeHandler getGatewayFor(Response response) {
		for (BaseChallengeHandler handler : handlers.values()) {
			// canHandleResponse may block while page script decides. The loop stops at the first
			// true, so gateways after it are not asked about this response.
			if (handler instanceof GatewayChallengeHandler && ((GatewayChallengeHandler) handler).canHandleResponse(response)) {
				return (GatewayChallengeHandler) handler;
			}
		}
		return null;
	}
}

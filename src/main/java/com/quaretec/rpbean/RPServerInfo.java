/*
 * Pairs one RPServer with its dispatch info and an online flag, and caches a secure socket factory
 * that is built on first request and dropped by resetSSLSession.
 */
package com.quaretec.rpbean;

import java.io.Serializable;

class RPServerInfo implements Serializable {
	RPDispatchInfo dispatchInfo;
	RPServer server;  // The server
	boolean online;  // Is this server online?
	private transient RPSocketFactory secureSocketFactory;
	transient boolean foundId;
	transient int serverNumber;

	public RPServerInfo(RPDispatchInfo dispatchInfo) {
		this.dispatchInfo = dispatchInfo;
		this.online = true;  // assume it's online
		this.server = new RPServer();
	}
	synchronized RPSocketFactory getSecureSocketFactory(RPSocketFactory anySocketFactory)
			throws RPServerException {
		// Built once from whichever factory the first caller passes; later arguments are ignored
		// until resetSSLSession clears the cache.
		if (secureSocketFactory == null) {
			secureSocketFactory = anySocketFactory.getSecureSocketFactory();
		}
		return secureSocketFactory;
	}
	public void resetSSLSession() {
		secureSocketFactory = null;
	}
}

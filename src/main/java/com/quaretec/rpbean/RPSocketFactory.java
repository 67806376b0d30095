package com.quaretec.rpbean;

import java.io.IOException;
import java.net.Socket;

interface RPSocketFactory  {
	/*
	* Returns a socket connected to the request's server.
	*
	* The request's deadline is the System.currentTimeMillis() value by
	* which the connect has to be completed.
	*
	* If connecting to a cached IP address fails because the host is
	* unreachable or unknown, the server's IP address is set to null.
	*/
	Socket getSocket(RPRequestInfo requestInfo)
			throws IOException, RPServerException;
	/**
	 * Returns a factory for encrypted sockets; RPServerInfo caches it per server until
	 * resetSSLSession.
	 */
	RPSocketFactory getSecureSocketFactory()
			throws RPServerException;
}

/*
 * Connects plain sockets on the calling thread, using Socket.connect with a timeout equal to the
 * time left before the request's deadline. The server's cached IP address is used when present;
 * otherwise the host name is resolved and the address it gave is stored back on the RPServer.
 */
package com.quaretec.rpbean;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.UnknownHostException;

class RPSocketFactory14 implements RPSocketFactory, Serializable {
	private static final String COULDNT =
			"Timeout expired while trying to connect to server";

	public Socket getSocket(RPRequestInfo requestInfo)
			throws IOException, RPServerException {
		return getSocket(requestInfo.server, requestInfo.deadline);
	}

	Socket getSocket(RPServer server, long deadline) throws IOException, RPServerException {
		Socket s = new Socket();
		this.connectSocket(s, server, deadline);
		return s;
	}

	protected void connectSocket(Socket s, RPServer server, long deadline)
			throws IOException, RPServerException {
		if (server.getIPAddress() == null) {
			this.connectSocket(s, server.getServerName(), server.getPort(),
			deadline);
			// Records the resolved address, so later connects skip name resolution.
			server.setIPAddress(s.getInetAddress().getHostAddress());
		} else {
			try {
				this.connectSocket(s, server.getIPAddress(), server.getPort(),
				deadline);
			} catch (NoRouteToHostException e) {
				server.setIPAddress(null);
				throw e;
			} catch (UnknownHostException e) {
				server.setIPAddress(null);
				throw e;
			}
		}
	}

	private void connectSocket(Socket s, String hostname, int port, long deadline)
			throws IOException, RPServerException {
		// The endpoint is built before the remaining time is measured, so time spent resolving the
		// name counts against the deadline.
		InetSocketAddress endpoint = new InetSocketAddress(hostname, port);
		// Example: a deadline 1500 ms away gives a 1500 ms connect timeout; at or past the
		// deadline no connect is tried at all.
		long actualTimeout = deadline - System.currentTimeMillis();
		if (actualTimeout <= 0L) {
			throw new RPServerTimeoutException(COULDNT);
		}
		s.connect(endpoint, (int) actualTimeout);
	}

	public RPSocketFactory getSecureSocketFactory() throws RPServerException {
		return new RPSecureSocketFactory14();
	}
}

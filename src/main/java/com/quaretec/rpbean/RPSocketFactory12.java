/*
 * Opens plain sockets by running the blocking connect as a worker on the manager's "sync" thread
 * pool, then waiting for that worker only until the request's deadline. The worker calls back into
 * getSocket(RPServer), which resolves the host name when no IP address is cached.
 */
package com.quaretec.rpbean;

import java.io.IOException;
import java.io.Serializable;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.UnknownHostException;

class RPSocketFactory12 implements RPSocketFactory, Serializable {
	public Socket getSocket(RPRequestInfo requestInfo)
			throws IOException, RPServerException {
		RPSocketFactoryWorker12 worker = new RPSocketFactoryWorker12(requestInfo.server,
				this);
		RPPooledExecutor sync = requestInfo.manager.getThreadPool("sync");
		try {
			// A failure to hand the worker to the pool is reported as RPServerOKException, so it
			// does not count against the server.
			sync.execute(worker);
		} catch (InterruptedException e) {
			throw new RPServerOKException("Current thread was interrupted");
		} catch (RPRuntimeException e) {
			throw new RPServerOKException(RPServerException.describe(e));
		}
		return worker.getConnectedSocket(requestInfo.deadline);
	}

	Socket getSocket(RPServer server) throws IOException, RPServerException {
		Socket s;
		if (server.getIPAddress() == null) {
			s = new Socket(server.getServerName(), server.getPort());
			server.setIPAddress(s.getInetAddress().getHostAddress());
		} else {
			try {
				s = new Socket(server.getIPAddress(), server.getPort());
			} catch (NoRouteToHostException e) {
				// A cached address with no route or an unknown host is cleared, so the next
				// attempt resolves the name again.
				server.setIPAddress(null);
				throw e;
			} catch (UnknownHostException e) {
				server.setIPAddress(null);
				throw e;
			}
		}
		return s;
	}

	public RPSocketFactory getSecureSocketFactory() throws RPServerException {
		return new RPSecureSocketFactory12();
	}
}

/*
 * Performs one blocking connect on a pool thread and hands the result to a caller that waits with
 * a deadline. run stores the socket or the exception thrown; getConnectedSocket waits on the
 * worker's monitor until notified or out of time. The discardConnection flag, set by a caller that
 * gives up, makes run close a late socket instead of publishing it.
 */
package com.quaretec.rpbean;

import java.io.IOException;
import java.net.Socket;

class RPSocketFactoryWorker12 implements Runnable {
	protected volatile Socket connection = null;
	protected volatile boolean discardConnection = false;
	protected volatile IOException ioException = null;
	protected volatile RPServerException rpException = null;
	protected RPSocketFactory12 socketFactory;
	protected RPServer server;
	private static final String COULDNT =
			"Timeout expired while trying to connect to server";

	RPSocketFactoryWorker12(RPServer server,
			RPSocketFactory12 socketFactory) {
		this.server = server;
		this.socketFactory = socketFactory;
	}

	protected synchronized Socket getConnectedSocket(long deadline)
			throws IOException, RPServerException {
		// The wait is skipped when run has already finished; a notify, a timeout or a spurious
		// wakeup all fall through to the checks below.
		if (connection == null && rpException == null && ioException == null) {
			long timeout = deadline - System.currentTimeMillis();
			if (timeout > 0) {
				try {
					wait(timeout);
				} catch (InterruptedException e) {
					discardConnection = true;
					throw new RPServerOKException("Current thread was interrupted");
				}
			}
		}
		if (ioException != null) {
			throw ioException;
		}
		if (rpException != null) {
			throw rpException;
		}
		// Flagging the discard while holding the monitor guarantees that run, when it finishes,
		// closes its socket.
		if (connection == null) {
			discardConnection = true;
			throw new RPServerTimeoutException(COULDNT);
		}
		return connection;
	}

	public void run() {
		Socket socket = null;
		try {
			socket = socketFactory.getSocket(server);
		} catch (RPServerException rpsex) {
			rpException = rpsex;
		} catch (IOException ioex) {
			ioException = ioex;
		}
		// The monitor is taken only after the connect, so the caller's timed wait can end first.
		// Once the caller has given up, the socket is closed rather than handed over.
		synchronized (this) {
			if (discardConnection) {
				try {
					if (socket != null) socket.close();
				} catch (IOException ignore) {}
			} else {
				connection = socket;
				notify();
			}
		}
	}
}

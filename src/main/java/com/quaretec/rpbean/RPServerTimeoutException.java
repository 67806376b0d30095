package com.quaretec.rpbean;

// Thrown when a time-out occurred while connecting to a server
class RPServerTimeoutException extends RPServerException {
	/**
	 * The no-argument form leaves the message unset.
	 */
	protected RPServerTimeoutException() {}

	public RPServerTimeoutException(String message) {
		super(message);
	}
}

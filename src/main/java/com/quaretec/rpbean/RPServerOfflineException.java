package com.quaretec.rpbean;

// Thrown when the RPServer should be considered offline
class RPServerOfflineException extends RPServerException {
	/**
	 * The no-argument form leaves the message unset.
	 */
	protected RPServerOfflineException() {}

	public RPServerOfflineException(String message) {
		super(message);
	}
}

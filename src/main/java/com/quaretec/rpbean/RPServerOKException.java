package com.quaretec.rpbean;

// Thrown when the RPServer should be treated as OK
class RPServerOKException extends RPServerException {
	/**
	 * The no-argument form leaves the message unset.
	 */
	protected RPServerOKException() {}

	public RPServerOKException(String message) {
		super(message);
	}
}

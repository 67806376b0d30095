package com.quaretec.rpbean;

// Base of the exceptions raised while talking to an RPServer
class RPServerException extends Exception {
	protected RPServerException() {}

	public RPServerException(String message) {
		super(message);
	}

	/**
	 * The text reported as an error: the throwable's message, or its class name when it has none.
	 */
	static String describe(Throwable e) {
		String message = e.getMessage();
		return message != null ? message : e.getClass().getName();
	}
}

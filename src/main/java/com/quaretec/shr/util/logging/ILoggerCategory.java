package com.quaretec.shr.util.logging;

/**
 * A logger for one class. Each message has a message key, a MessageFormat pattern, a category
 * number and the pattern's arguments.
 */
public interface ILoggerCategory {
	/**
	 * The enabled checks let callers skip building arguments for messages that would not be
	 * logged.
	 */
	boolean isDebugEnabled();

	boolean isInfoEnabled();

	void debug(String messageKey, String message, long category, Object... args);

	void info(String messageKey, String message, long category, Object... args);

	void warn(String messageKey, String message, long category, Object... args);

	void error(String messageKey, String message, long category, Object... args);
}

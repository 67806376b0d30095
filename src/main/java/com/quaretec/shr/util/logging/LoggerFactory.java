/*
 * getInstance wraps the given class's log4j Logger in a private Category. Each level method of
 * Category passes its level to log, and log renders the message only when log4j has that level
 * enabled, so a disabled level costs no formatting. render fills the pattern with MessageFormat,
 * then repeats the first five arguments and a blank bracketing field as pipe-separated fields.
 */
package com.quaretec.shr.util.logging;

import java.text.MessageFormat;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Hands out ILoggerCategory instances over log4j 1.2. A message is logged as
 * "category messageKey text|arg1|arg2|arg3|arg4|arg5|bracketingId", the form that
 * com.quaretec.rputil.RtLogXMLLayout splits into its attributes.
 */
public class LoggerFactory {
	/**
	 * Five argument fields are always written; any further arguments appear only in the formatted
	 * text.
	 */
	private static final int NUM_ARGS = 5;

	private LoggerFactory() {
	}

	public static ILoggerCategory getInstance(Class clazz) {
		return new Category(Logger.getLogger(clazz));
	}

	/**
	 * For key "K", pattern "Hi {0}", category 3 and args {"Ann"}, the result is "3 K Hi Ann|Ann| |
	 * | | | ".
	 */
	static String render(String messageKey, String message, long category, Object[] args) {
		StringBuffer sb = new StringBuffer(256);
		sb.append(category).append(' ').append(messageKey).append(' ');
		sb.append(field(MessageFormat.format(message, args)));
		for (int i = 0; i < NUM_ARGS; i++) {
			sb.append('|').append(field(i < args.length ? args[i] : null));
		}
		// no bracketing id is kept
		sb.append('|').append(field(null));
		return sb.toString();
	}

	// An absent or empty field is a single space, so that every field is there.
	private static String field(Object value) {
		String s = value == null ? "" : value.toString();
		return s.length() == 0 ? " " : s;
	}

	private static class Category implements ILoggerCategory {
		private final Logger logger;

		Category(Logger logger) {
			this.logger = logger;
		}

		public boolean isDebugEnabled() {
			return logger.isDebugEnabled();
		}

		public boolean isInfoEnabled() {
			return logger.isInfoEnabled();
		}

		public void debug(String messageKey, String message, long category, Object... args) {
			log(Level.DEBUG, messageKey, message, category, args);
		}

		public void info(String messageKey, String message, long category, Object... args) {
			log(Level.INFO, messageKey, message, category, args);
		}

		public void warn(String messageKey, String message, long category, Object... args) {
			log(Level.WARN, messageKey, message, category, args);
		}

		public void error(String messageKey, String message, long category, Object... args) {
			log(Level.ERROR, messageKey, message, category, args);
		}

		private void log(Level level, String messageKey, String message, long category, Object[] args) {
			// The level is tested before render, so MessageFormat runs only for messages that will
			// be logged.
			if (logger.isEnabledFor(level)) {
				logger.log(level, render(messageKey, message, category, args));
			}
		}
	}
}

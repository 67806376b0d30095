/*
 * Log4j layout that renders each event as a log4j:event XML fragment whose message element carries
 * ids and arguments parsed from the rendered message. format expects "category key
 * field0|field1|...|field6": the two space-separated words become the epnyCategory and messageKey
 * attributes, and field 0 becomes the CDATA message body. Fields 1–5 become arg1–arg5 and field 6
 * becomes bracketingId, each escaped for attribute use. Messages that do not fit fall back to
 * "UNKNOWN" ids and blank args, and one StringBuffer is reused across calls to build the output.
 */
package com.quaretec.rputil;

import java.util.Arrays;
import java.util.StringTokenizer;

import org.apache.log4j.helpers.Transform;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.xml.XMLLayout;

public class RtLogXMLLayout extends XMLLayout {
	// Begin Constants
	public static String HTML_ESCAPE_QUOTE = "&quot;";
	public static String HTML_ESCAPE_AMP = "&amp;";
	public static String HTML_ESCAPE_LESS_THAN = "&lt;";
	public static String HTML_ESCAPE_GREATER_THAN = "&gt;";
	public static String EPNY_THREAD_NAME = "EPNY_THREAD_NAME";
	private static int NUM_ARGS = 7;
	// End Constants

	// Begin Initialized Variables
	private final int DEFAULT_SIZE = 256;

	private final int UPPER_LIMIT = 2048;

	/**
	 * Shared output buffer, cleared or replaced at the start of every format call; the returned
	 * string is a copy, so callers never see later changes.
	 */
	private StringBuffer buf = new StringBuffer(DEFAULT_SIZE);

	private boolean locationInfo = false;

	// End Initialized Variables

	@Override
	public String format(LoggingEvent event) {
		String[] args = new String[NUM_ARGS];
		String renderedMessage = event.getRenderedMessage();
		String epnyCategory = "UNKNOWN";
		String messageKey = "UNKNOWN";
		String message = renderedMessage;

		try {
			int index = renderedMessage.indexOf(" ");
			int nextIndex;
			// Without a space, index is -1 and substring throws, which sends control to the catch
			// block below; the same happens when there is no second space.
			epnyCategory = renderedMessage.substring(0, index);
			nextIndex = renderedMessage.indexOf(" ", index + 1);
			messageKey = renderedMessage.substring(index + 1, nextIndex);
			renderedMessage = renderedMessage.substring(nextIndex + 1);
			// The -1 limit keeps trailing empty fields, so "a||||||" still counts as seven fields;
			// fields past the seventh are ignored.
			String[] fields = renderedMessage.split("\\|", -1);
			// Fewer than seven "|" fields, empty ones counted, means the message is treated as
			// unstructured: ids become "UNKNOWN", args are blanked, and the full rendered message
			// stays as the text.
			if (fields.length < NUM_ARGS) {
				epnyCategory = messageKey = "UNKNOWN";
				Arrays.fill(args, 0, NUM_ARGS, " ");
			} else {
				int i = 0;
				while (i < NUM_ARGS) {
					String temp = fields[i];
					// An arg other than the epnyMessage (args[0]) HTML escape the
					// <, >, ", & characters.
					if (i != 0) {
						StringBuffer outValue = new StringBuffer();
						// With returnDelims true, each delimiter comes back as a one-character
						// token. Single-character tokens are checked against the four special
						// characters, while longer text passes through unchanged; for example,
						// "b<c" becomes "b&lt;c".
						StringTokenizer specialCharacterTokenizer = new StringTokenizer(
								temp, "&\"<>", true);
						String specialCharacter;
						while (specialCharacterTokenizer.hasMoreTokens()) {
							specialCharacter = specialCharacterTokenizer.nextToken();
							if (specialCharacter.length() == 1) {
								switch (specialCharacter.charAt(0)) {
								case '&':
									outValue.append(HTML_ESCAPE_AMP);
									break;
								case '<':
									outValue.append(HTML_ESCAPE_LESS_THAN);
									break;
								case '>':
									outValue.append(HTML_ESCAPE_GREATER_THAN);
									break;
								case '\"':
									outValue.append(HTML_ESCAPE_QUOTE);
									break;
								default:
									outValue.append(specialCharacter);
								}
							} else {
								outValue.append(specialCharacter);
							}
						} // end of while
						temp = outValue.toString();
					} // end of object check
					args[i] = temp;
					i++;
				}
				// Example: "CAT KEY hello|a|b<c|d|e|f|id" yields category CAT, key KEY, message
				// "hello", arg2 "b&lt;c" and bracketingId "id".
				message = args[0];
			}
		} catch (Exception e) {
			// The message stays the full original rendered text here, because message is only
			// overwritten as the last step of a successful parse.
			epnyCategory = messageKey = "UNKNOWN";
			for (int i = 0; i < NUM_ARGS; i++)
				args[i] = " ";
		}
		// Reset working buffer. If the buffer is too large, then we need a
		// new one in order to avoid the penalty of creating a large array.
		if (buf.capacity() > UPPER_LIMIT) {
			buf = new StringBuffer(DEFAULT_SIZE);
		} else {
			buf.setLength(0);
		}

		buf.append("<log4j:event srcType=\"" + "100");
		buf.append("\" category=\"");
		buf.append(event.getLoggerName());
		buf.append("\" timestamp=\"");

		buf.append(event.timeStamp);
		buf.append("\" level=\"");
		buf.append(event.getLevel());
		buf.append("\" thread=\"");

		// Get the EPNY_THREAD_NAME from the MDC if not available use the
		// default
		String epnyThreadName = (String) event.getMDC("EPNY_THREAD_NAME");
		if (epnyThreadName != null) {
			buf.append(epnyThreadName);
		} else {
			buf.append(event.getThreadName());
		}

		buf.append("\">\r\n");

		buf.append("<log4j:message epnyCategory=\"");
		buf.append(epnyCategory);
		buf.append("\" messageKey=\"");
		buf.append(messageKey);
		buf.append("\" arg1=\"");
		buf.append(args[1]);
		buf.append("\" arg2=\"");
		buf.append(args[2]);
		buf.append("\" arg3=\"");
		buf.append(args[3]);
		buf.append("\" arg4=\"");
		buf.append(args[4]);
		buf.append("\" arg5=\"");
		buf.append(args[5]);
		buf.append("\" bracketingId=\"");
		buf.append(args[6]);
		buf.append("\"><![CDATA[");
		Transform.appendEscapingCDATA(buf, message);
		buf.append("]]></log4j:message>\r\n");

		// Each stack-trace line is escaped into one shared CDATA section and ends with CRLF.
		String[] s = event.getThrowableStrRep();

		if (s != null) {
			buf.append("<log4j:throwable><![CDATA[");

			for (int i = 0; i < s.length; i++) {
				Transform.appendEscapingCDATA(buf, s[i]);
				buf.append("\r\n");
			}

			buf.append("]]></log4j:throwable>\r\n");
		}

		if (locationInfo) {
			LocationInfo locInfo = event.getLocationInformation();
			buf.append("<log4j:locationInfo class=\"");
			buf.append(locInfo.getClassName());
			buf.append("\" method=\"");
			buf.append(locInfo.getMethodName());
			buf.append("\" file=\"");
			buf.append(locInfo.getFileName());
			buf.append("\" line=\"");
			buf.append(locInfo.getLineNumber());
			buf.append("\"/>\r\n");
		}

		buf.append("</log4j:event>\r\n\r\n");

		return buf.toString();
	}

}

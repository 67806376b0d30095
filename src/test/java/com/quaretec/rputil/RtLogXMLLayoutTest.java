/*
 * Attaches an RtLogXMLLayout appender to a logger and checks the XML events it writes, for the
 * client library's structured messages and for a plain message with an exception.
 */
package com.quaretec.rputil;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

import com.quaretec.rpbean.RPManager;

public class RtLogXMLLayoutTest {

  @Test
  public void writesTheLibrarysOwnMessagesAsXmlEvents() {
    StringWriter out = new StringWriter();
    // The logger is that of RPManager, so the library's own login messages reach this appender.
    WriterAppender appender = new WriterAppender(new RtLogXMLLayout(), out);
    Logger logger = Logger.getLogger(RPManager.class);
    logger.addAppender(appender);
    try {
      RPManager manager = new RPManager();
      manager.setServerName("a<b>&\"c\"");
      // No port is set, so login fails, and the server name with XML special characters tests
      // escaping.
      assertFalse(manager.login());
    } finally {
      // Loggers are shared across the JVM, so the appender is removed even when an assertion
      // fails.
      logger.removeAppender(appender);
    }
    String xml = out.toString();
    // Attribute values are escaped while the CDATA text keeps the raw name; ":0" is the unset
    // port, and unused arguments show as a single space.
    assertTrue(xml, xml.contains("<log4j:message epnyCategory=\"4\" messageKey=\"LOG_RTJCLIENT_LOGIN\""
        + " arg1=\"a&lt;b&gt;&amp;&quot;c&quot;:0\" arg2=\" \" arg3=\"5000\" arg4=\"5000\" arg5=\"5000\""
        + " bracketingId=\" \"><![CDATA[Called login for server a<b>&\"c\":0, backup null,"));
    assertTrue(xml, xml.contains("messageKey=\"LOG_RTJCLIENT_MGR_LOGINSERVER\""));
    assertTrue(xml, xml.contains("category=\"com.quaretec.rpbean.RPManager\""));
  }

  @Test
  public void keepsAnUnstructuredMessageWhole() {
    StringWriter out = new StringWriter();
    Logger logger = Logger.getLogger("plain");
    logger.addAppender(new WriterAppender(new RtLogXMLLayout(), out));
    logger.info("no fields here");
    assertTrue(out.toString(), out.toString().contains(
        "epnyCategory=\"UNKNOWN\" messageKey=\"UNKNOWN\" arg1=\" \""));
    assertTrue(out.toString().contains("<![CDATA[no fields here]]>"));
    logger.error("failed", new Exception("boom"));
    // The stack trace follows the message, its lines joined by CRLF and a tab.
    assertTrue(out.toString(), out.toString().contains("java.lang.Exception: boom\r\n\tat "));
  }
}

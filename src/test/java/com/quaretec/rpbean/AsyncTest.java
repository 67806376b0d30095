/*
 * Checks sendRequestAsync against a local offer server that answers after a 300 ms delay. A queued
 * event is delivered as a SendEvent call before logout returns. Requests past the queue and pool
 * limits are dropped, with one log line each.
 */
package com.quaretec.rpbean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

import offerserver.OfferServer;

public class AsyncTest extends StandInCase {

  @Test
  public void anAsyncEventReachesTheServerAsSendEventBeforeLogoutReturns() throws Exception {
    OfferServer server = start("--delay", "300");
    RPManager manager = manager("localhost", server.port());
    assertTrue(manager.login());
    // The async pool reports -1 until the first async request and 1 after it.
    assertEquals(-1, manager.getCurrentThreadPoolSize("async"));
    RPRequest request = manager.newRequest("Welcome");
    request.setData("Name", "Ann");
    request.sendRequestAsync();
    assertEquals(1, manager.getCurrentThreadPoolSize("async"));
    manager.logout();
    // The server delay keeps the event pending when logout starts, so this count shows that logout
    // waits for it.
    assertEquals(1, count(server, "SendEvent Welcome {Name=Ann}"));
  }

  @Test
  public void requestsPastTheQueueAndPoolLimitsAreDroppedAndLogged() throws Exception {
    OfferServer server = start("--delay", "300");
    RPManager manager = manager("localhost", server.port());
    // With one thread and one queue slot, the first request runs and the second waits, while the
    // other two of the four are dropped; hence two SendEvent calls and two log messages.
    manager.setMaxQueueSize(1);
    manager.setMaxThreadPoolSize(1);
    assertTrue(manager.login());
    StringWriter log = new StringWriter();
    Logger logger = Logger.getLogger(RPManager.class);
    WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
    logger.addAppender(appender);
    try {
      for (int i = 0; i < 4; i++) {
        manager.newRequest("Welcome").sendRequestAsync();
      }
    } finally {
      logger.removeAppender(appender);
    }
    manager.logout();
    assertEquals(2, count(server, "SendEvent"));
    // The -1 limit keeps trailing empty pieces, so pieces minus one counts the occurrences even at
    // the very end of the log.
    assertEquals(2, log.toString().split("LOG_RTJCLIENT_MGR_EXCP1 All connection threads are busy", -1).length - 1);
  }
}

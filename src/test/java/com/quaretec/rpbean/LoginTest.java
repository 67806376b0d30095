/*
 * Checks login and logout against local offer servers. Login sends a Ping and leaves the manager
 * with a particular timeout and backup server. Failures produce given error texts, settings may
 * change only at certain times, and logout clears state so that a later login starts fresh.
 */
package com.quaretec.rpbean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import offerserver.OfferServer;

public class LoginTest extends StandInCase {

  @Test
  public void loginPingsThePrimaryAndTakesItsTimeoutAndBackups() throws Exception {
    // The server sends a 7000 ms timeout and dispatch info naming a backup with separate HTTP and
    // HTTPS ports.
    OfferServer server = start("--timeout", "7000",
        "--dispatch-info", "DispatchGroupVersion=3&Server=backuphost:1&Http=8181&Https=8443");
    RPManager manager = manager("localhost", server.port());
    // This configured backup is replaced by the one in the dispatch info.
    manager.setBackupServerName("configured");
    manager.setBackupServerPort(9999);
    assertTrue(manager.login());
    assertNull(manager.getLastError());
    assertEquals(1, count(server, "Ping"));
    // The server's 7000 ms becomes 7.0 s.
    assertEquals(7.0f, manager.getTimeout(), 0f);
    assertEquals("backuphost", manager.getBackupServerName());
    // A plain connection takes the HTTP port, 8181, not the HTTPS one.
    assertEquals(8181, manager.getBackupServerPort());
  }

  @Test
  public void theClientTimeoutWinsAndNoTimeoutHeaderKeepsIt() throws Exception {
    RPManager set = manager("localhost", start("--timeout", "7000").port());
    // A timeout the client sets before login is kept even though the server sends 7000 ms.
    set.setTimeout(2.5f);
    assertTrue(set.login());
    assertEquals(2.5f, set.getTimeout(), 0f);

    RPManager unset = manager("localhost", start().port());
    assertTrue(unset.login());
    // With neither a Timeout header nor a client setting, the manager keeps its own 5.0 s.
    assertEquals(5.0f, unset.getTimeout(), 0f);
  }

  @Test
  public void loginWithoutServerFails() {
    RPManager manager = new RPManager();
    assertFalse(manager.login());
    assertEquals("no valid server was defined using setServerName and setServerPort", manager.getLastError());
  }

  @Test
  public void wrongPasswordFailsAndTheErrorIsKept() throws Exception {
    RPManager manager = manager("localhost", start().port());
    manager.setPassword("wrong");
    assertFalse(manager.login());
    // The server's status line becomes the error text.
    assertEquals("HTTP/1.0 401 Unauthorized", manager.getLastError());
  }

  @Test
  public void settersRefuseNegativeValuesAndCallsAfterLogin() throws Exception {
    RPManager manager = manager("localhost", start().port());
    // Negative times and queue or pool sizes of 0 are rejected before login.
    assertThrows(RPRuntimeException.class, () -> manager.setTimeout(-1));
    assertThrows(RPRuntimeException.class, () -> manager.setLoginTimeout(-1));
    assertThrows(RPRuntimeException.class, () -> manager.setServerAvailabilityPollingInterval(-1));
    assertThrows(RPRuntimeException.class, () -> manager.setMaxQueueSize(0));
    assertThrows(RPRuntimeException.class, () -> manager.setMaxThreadPoolSize(0));
    assertTrue(manager.login());
    // Once logged in, connection and timeout settings throw instead of changing.
    assertThrows(RPRuntimeException.class, () -> manager.setServerName("other"));
    assertThrows(RPRuntimeException.class, () -> manager.setPassword("other"));
    assertThrows(RPRuntimeException.class, () -> manager.setTimeout(1));
    assertThrows(RPRuntimeException.class, () -> manager.setBackupServerPort(1));
  }

  @Test
  public void loginGoesThroughTheBackupWhenThePrimaryIsDown() throws Exception {
    OfferServer backup = start();
    // Nothing listens on the primary port, so login reaches the backup, which gets the only Ping.
    RPManager manager = manager("localhost", deadPort());
    manager.setBackupServerName("localhost");
    manager.setBackupServerPort(backup.port());
    assertTrue(manager.login());
    assertEquals(1, count(backup, "Ping"));
  }

  @Test
  public void logoutStopsAndForgetsAndAllowsANewLogin() throws Exception {
    OfferServer server = start("--dispatch-info", "Server=learnt:1&Http=8181&Https=8443");
    RPManager manager = manager("localhost", server.port());
    assertTrue(manager.login());
    assertTrue(manager.getDefaultOffer("Spring"));
    // The async request is still queued or running when logout is called.
    manager.newRequest("Welcome").sendRequestAsync();
    assertEquals("learnt", manager.getBackupServerName());

    // Logout ends the async pool, forgets the learnt backup and the defaults, and still delivers
    // the queued SendEvent.
    manager.logout();
    assertEquals(-1, manager.getCurrentThreadPoolSize("async"));
    assertNull(manager.getBackupServerName());
    assertNull(manager.getDefaultAttributeValue("Spring", "Title"));
    assertEquals(1, count(server, "SendEvent"));
    // Settings can change again after logout, and a second login sends a second Ping.
    manager.setTimeout(1);
    assertTrue(manager.login());
    assertEquals(2, count(server, "Ping"));
  }
}

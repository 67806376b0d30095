/*
 * Checks failover between a primary offer server and a backup, whether learnt from the primary's
 * dispatch info or configured. It also checks how the availability polling interval decides when a
 * stopped primary is used again.
 */
package com.quaretec.rpbean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import offerserver.OfferServer;

public class FailoverTest extends StandInCase {

  @Test
  public void aBackupServesWhileThePrimaryIsDownAndThePingThreadBringsItBack() throws Exception {
    OfferServer backup = start();
    // The primary's dispatch info names the backup by its HTTP port, which is the port a plain
    // connection uses.
    OfferServer primary = start("--dispatch-info", "Server=localhost:0&Http=" + backup.port() + "&Https=1");
    int port = primary.port();
    RPManager manager = manager("localhost", port);
    // A short polling interval lets the ping thread find the restarted primary within the loop
    // below.
    manager.setServerAvailabilityPollingInterval(0.2f);
    assertTrue(manager.login());

    primary.stop();
    assertTrue(welcome(manager, "Ann").isSuccess());
    assertEquals(1, count(backup, "ProcessEventSize"));
    assertFalse(manager.getDispatchInfo().getPrimaryInfo().online);

    // Restarting on the same port lets the manager's stored primary address reach it again.
    primary = start("--port", Integer.toString(port));
    long deadline = System.currentTimeMillis() + 10000;
    // Requests keep succeeding through the backup until one reaches the primary, for at most ten
    // seconds.
    while (count(primary, "ProcessEventSize") == 0 && System.currentTimeMillis() < deadline) {
      assertTrue(welcome(manager, "Ann").isSuccess());
      Thread.sleep(100);
    }
    // A single Ping before the first request shows that the ping thread, not a request, brought
    // the primary back.
    assertEquals(1, count(primary, "Ping"));
    assertEquals(1, count(primary, "ProcessEventSize"));
  }

  @Test
  public void withoutPollingThePrimaryIsTriedDirectlyWhenNoBackupIsLeft() throws Exception {
    // Interval 0 turns polling off, while 5 s is longer than the test runs, so no poll happens.
    for (float interval : new float[] {0f, 5f}) {
      OfferServer primary = start();
      OfferServer backup = start();
      RPManager manager = manager("localhost", primary.port());
      manager.setBackupServerName("localhost");
      manager.setBackupServerPort(backup.port());
      manager.setServerAvailabilityPollingInterval(interval);
      assertTrue(manager.login());
      primary.stop();
      assertTrue(welcome(manager, "Ann").isSuccess());
      backup.stop();
      primary = start("--port", Integer.toString(primary.port()));
      RPResponse response = welcome(manager, "Ann");
      // With polling off, the manager tries the primary directly once the backup is down and
      // succeeds. With polling on, the primary stays marked offline and the request fails.
      assertEquals(interval == 0f, response.isSuccess());
      assertEquals(interval == 0f ? 1 : 0, count(primary, "ProcessEventSize"));
    }
  }
}

/*
 * Runs the client as on a 1.3 runtime by setting java.version to "1.3.1" while the manager is
 * built, which selects RPSocketFactory12. It then checks that plain connects run on the sync
 * thread pool and that a hanging connect ends at the login timeout. It also checks that secure
 * connections use the JSSE 1.0 factory together with host name checking.
 */
package com.quaretec.rpbean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;

import offerserver.OfferServer;

public class Java12Test extends StandInCase {

  /**
   * The manager keeps the factory chosen when it is built, as the first test checks right after,
   * so the real version is restored before returning.
   */
  RPManager java13Manager(String host, int port, boolean secure) {
    String version = System.getProperty("java.version");
    System.setProperty("java.version", "1.3.1");
    try {
      RPManager manager = manager(host, port);
      manager.setSecureConnection(secure);
      return manager;
    } finally {
      System.setProperty("java.version", version);
    }
  }

  @Test
  public void thePlainConnectRunsOnTheSyncPool() throws Exception {
    RPManager manager = java13Manager("localhost", start().port(), false);
    assertTrue(manager.socketFactory instanceof RPSocketFactory12);
    // The sync pool reports -1 until a connect has used it.
    assertEquals(-1, manager.getCurrentThreadPoolSize("sync"));
    assertTrue(manager.getLastError(), manager.login());
    RPResponse response = welcome(manager, "Ann");
    assertTrue(response.getErrorMessage(), response.isSuccess());
    assertEquals("Hello Ann", response.getAttributeValue(0, "Title"));
    assertTrue(manager.getCurrentThreadPoolSize("sync") > 0);
  }

  /**
   * The JUnit timeout fails the test instead of letting a connect that never ends block the run.
   */
  @Test(timeout = 5000)
  public void aConnectThatHangsEndsAtTheLoginTimeout() throws Exception {
    // A backlog of 1 lets the accept queue fill after a few connects, since nothing accepts them.
    try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // Fill the accept queue; a further connect then hangs.
      try {
        for (;;) {
          // Each connect waits at most 300 ms, and the first one to time out shows that the queue
          // is full.
          new Socket().connect(full.getLocalSocketAddress(), 300);
        }
      } catch (SocketTimeoutException e) {
        // full
      }
      RPManager manager = java13Manager("localhost", full.getLocalPort(), false);
      // With a 0.5 s login timeout, the hanging connect gives up with the connect-timeout message
      // rather than the read-timeout one.
      manager.setLoginTimeout(0.5f);
      assertFalse(manager.login());
      assertEquals("Timeout expired while trying to connect to server", manager.getLastError());
    }
  }

  @Test
  public void theSecureConnectGoesThroughTheJsse10Factory() throws Exception {
    OfferServer server = start("--tls-port", "0", "--keystore", "stubs/server/server.p12");
    // The host name must match the server certificate; rp.example.test does and other.example.test
    // does not.
    RPManager manager = java13Manager("rp.example.test", server.tlsPort(), true);
    assertTrue(manager.getLastError(), manager.login());
    assertTrue(manager.getDispatchInfo().getPrimaryInfo().getSecureSocketFactory(null) instanceof RPSecureSocketFactory12);
    RPResponse response = welcome(manager, "Ann");
    assertTrue(response.getErrorMessage(), response.isSuccess());
    assertEquals("Second for Ann", response.getAttributeValue(1, "Title"));

    RPManager other = java13Manager("other.example.test", server.tlsPort(), true);
    assertFalse(other.login());
    assertEquals("Host name verification error: unrecognized host name", other.getLastError());
    // The failed verification closes the connection, which the server records exactly once.
    assertEquals(1, countSoon(server, "Closed"));
  }
}

/*
 * Checks TLS connections from the manager to a local offer server started with a TLS port and a
 * keystore. It covers login and requests over TLS, timeouts, and host name checking against the
 * certificate. It also covers refusal of an untrusted certificate and the matching rules of
 * RPServer.matchHostname.
 */
package com.quaretec.rpbean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import offerserver.OfferServer;

public class SecureTest extends StandInCase {

  /**
   * Puts TLS port 0 and the keystore option ahead of the caller's options.
   */
  OfferServer startSecure(String keyStore, String... options) throws Exception {
    String[] args = new String[options.length + 4];
    args[0] = "--tls-port";
    args[1] = "0";
    args[2] = "--keystore";
    args[3] = keyStore;
    System.arraycopy(options, 0, args, 4, options.length);
    return start(args);
  }

  RPManager secureManager(String host, int port) {
    RPManager manager = manager(host, port);
    manager.setSecureConnection(true);
    return manager;
  }

  @Test
  public void aSecureLoginAndRequestTrustTheCasOfRootcerts() throws Exception {
    OfferServer server = startSecure("stubs/server/server.p12",
        "--dispatch-info", "Server=backuphost:1&Http=8181&Https=8443");
    RPManager manager = secureManager("localhost", server.tlsPort());
    assertTrue(manager.getLastError(), manager.login());
    // A secure connection takes the backup's HTTPS port, 8443.
    assertEquals(8443, manager.getBackupServerPort());
    RPResponse response = welcome(manager, "Ann");
    assertTrue(response.getErrorMessage(), response.isSuccess());
    assertEquals("Hello Ann", response.getAttributeValue(0, "Title"));
  }

  @Test
  public void aSlowerSecureServerTimesOut() throws Exception {
    OfferServer server = startSecure("stubs/server/server.p12", "--delay", "1500");
    RPManager manager = secureManager("localhost", server.tlsPort());
    // The TLS path reports the same timeout text as the plain one.
    manager.setTimeout(0.5f);
    assertTrue(manager.login());
    assertEquals("Could not get results for 500 milliseconds", welcome(manager, "Ann").getErrorMessage());
  }

  @Test
  public void theHostNameIsCheckedAgainstTheCertificate() throws Exception {
    OfferServer server = startSecure("stubs/server/server.p12");
    // Only the name the certificate matches logs in. The other fails verification, and the server
    // sees its connection closed once.
    RPManager matching = secureManager("rp.example.test", server.tlsPort());
    assertTrue(matching.getLastError(), matching.login());
    assertTrue(welcome(matching, "Ann").isSuccess());

    RPManager other = secureManager("other.example.test", server.tlsPort());
    assertFalse(other.login());
    assertEquals("Host name verification error: unrecognized host name", other.getLastError());
    assertEquals(1, countSoon(server, "Closed"));
  }

  @Test
  public void anUntrustedServerFails() throws Exception {
    // With a certificate the client does not trust, login fails before any Ping reaches the
    // server.
    OfferServer server = startSecure("src/test/resources/untrusted.p12");
    RPManager manager = secureManager("localhost", server.tlsPort());
    assertFalse(manager.login());
    assertEquals(0, count(server, "Ping"));
  }

  @Test
  public void hostNamesMatchExactlyOrWithAStarForOneLabel() {
    RPServer server = new RPServer();
    // The stored name is mixed case, and matching ignores case.
    server.setServerName("RP.example.test");
    assertTrue(server.matchHostname("rp.example.test"));
    // A star stands for exactly one leftmost label, so "*.Example.test" matches but "*.test" does
    // not.
    assertTrue(server.matchHostname("*.Example.test"));
    assertFalse(server.matchHostname("*.test"));
    // Patterns with fewer or more labels, a different first label, or nothing at all do not match.
    assertFalse(server.matchHostname("rp.example"));
    assertFalse(server.matchHostname("rp.example.test.com"));
    assertFalse(server.matchHostname("rpx.example.test"));
    assertFalse(server.matchHostname("r.example.test"));
    assertFalse(server.matchHostname(""));
  }
}

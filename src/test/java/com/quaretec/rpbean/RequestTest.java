/*
 * Checks sendRequest against local offer servers and raw sockets. An event name and its data reach
 * the server and come back as offers, and caller mistakes give set error texts. It also covers how
 * malformed, empty, slow and silent replies fail, and that a serialized and restored manager still
 * works.
 */
package com.quaretec.rpbean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import offerserver.OfferServer;

public class RequestTest extends StandInCase {

  @Test
  public void sendsAnEventAndReadsTheOffersComputedFromItsInput() throws Exception {
    OfferServer server = start();
    RPManager manager = manager("localhost", server.port());
    // The campaign package name prefixes the event, so the server sees Spring.Welcome.
    manager.setCampaignPackageName("Spring");
    assertTrue(manager.login());
    // A value containing " | " comes back and reaches the server unchanged.
    RPResponse response = welcome(manager, "Ann | Bob");
    assertTrue(response.getErrorMessage(), response.isSuccess());
    assertFalse(response.isDefaultOffer());
    assertEquals(1, response.getOfferCount());
    assertEquals(Arrays.asList("Title"), Arrays.asList(response.getAttributeNames(0)));
    assertEquals("Spring sale for Ann | Bob", response.getAttributeValue(0, "Title"));
    assertEquals(1, count(server, "ProcessEventSize Spring.Welcome {Name=Ann | Bob}"));
  }

  @Test
  public void theRequestsMistakesAreReported() throws Exception {
    RPManager manager = manager("localhost", start().port());
    // A request from a manager that is not logged in fails with this text rather than with an
    // exception.
    assertEquals("the manager is not logged in", welcome(manager, "Ann").getErrorMessage());
    assertTrue(manager.login());
    // An empty event name is reported on the response, not thrown.
    RPResponse noEvent = manager.newRequest("").sendRequest();
    assertFalse(noEvent.isSuccess());
    assertEquals("no event name defined for this request", noEvent.getErrorMessage());
    RPRequest request = manager.newRequest("Welcome");
    // 101 characters is one over the 100 allowed for SessionId.
    char[] id = new char[101];
    Arrays.fill(id, 'x');
    request.setData("SessionId", new String(id));
    assertEquals("The SessionId field is longer than the allowed 100 characters",
        request.sendRequest().getErrorMessage());
  }

  @Test
  public void aMalformedReplyFailsTheRequest() throws Exception {
    // This socket answers the first two connections, the login and then the request, with the same
    // 200 reply. Its 14-byte body "Id|Title|9|abc" lets the login succeed but is rejected as
    // offers.
    try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      Thread peer = new Thread(() -> {
        for (int i = 0; i < 2; i++) {
          try (Socket s = socket.accept()) {
            // Reads the request first, so the reply is not written before the client has sent.
            s.getInputStream().read(new byte[4096]);
            s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 14\r\n\r\nId|Title|9|abc"
                .getBytes(StandardCharsets.US_ASCII));
          } catch (Exception e) {
            // Any failure, such as the test closing the server socket, ends this thread.
            return;
          }
        }
      });
      peer.start();
      RPManager manager = manager("localhost", socket.getLocalPort());
      assertTrue(manager.login());
      RPResponse response = welcome(manager, "Ann");
      assertFalse(response.isSuccess());
      assertEquals("Malformed ProcessEventSize.wpt response", response.getErrorMessage());
    }
  }

  @Test
  public void aServerThatClosesWithoutAnAnswerFailsTheLogin() throws Exception {
    try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      new Thread(() -> {
        // The peer reads the request and closes without a byte of reply; an empty header has no
        // "200" status, so login fails.
        try (Socket s = socket.accept()) {
          s.getInputStream().read(new byte[4096]);
        } catch (Exception e) {
          // the test has ended
        }
      }).start();
      assertFalse(manager("localhost", socket.getLocalPort()).login());
    }
  }

  @Test
  public void aSlowerServerTimesOut() throws Exception {
    // The 1500 ms delay outlasts the 0.5 s timeout, and the message gives the timeout, not the
    // delay.
    RPManager manager = manager("localhost", start("--delay", "1500").port());
    manager.setTimeout(0.5f);
    assertTrue(manager.login());
    RPResponse response = welcome(manager, "Ann");
    assertFalse(response.isSuccess());
    assertEquals("Could not get results for 500 milliseconds", response.getErrorMessage());
  }

  @Test
  public void aSilentServerTimesTheLoginOut() throws Exception {
    // Nothing ever accepts this socket, yet connects still complete through the backlog, so login
    // waits on the read and ends at its 0.3 s login timeout.
    try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      RPManager manager = manager("localhost", socket.getLocalPort());
      manager.setLoginTimeout(0.3f);
      assertFalse(manager.login());
      assertEquals("Could not get results for 300 milliseconds", manager.getLastError());
    }
  }

  @Test
  public void aRestoredManagerStillSendsRequests() throws Exception {
    OfferServer server = start();
    RPManager manager = manager("localhost", server.port());
    assertTrue(manager.login());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The logged-in manager is written and read back with Java serialization. The copy sends
    // requests without a new login and is logged out at the end.
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(manager);
    }
    RPManager restored = (RPManager) new ObjectInputStream(
        new ByteArrayInputStream(bytes.toByteArray())).readObject();
    RPResponse response = welcome(restored, "Ann");
    assertTrue(response.getErrorMessage(), response.isSuccess());
    assertEquals("Hello Ann", response.getAttributeValue(0, "Title"));
    assertEquals("Second for Ann", response.getAttributeValue(1, "Title"));
    restored.logout();
  }
}

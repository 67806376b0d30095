/*
 * Checks default offers. They can be fetched only after login and before any request, they can be
 * edited, and a request returns them once the server cannot be reached.
 */
package com.quaretec.rpbean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import offerserver.OfferServer;

public class DefaultOfferTest extends StandInCase {

  @Test
  public void aFailedRequestReturnsTheDefaultOffers() throws Exception {
    OfferServer server = start();
    RPManager manager = manager("localhost", server.port());
    assertTrue(manager.login());
    assertTrue(manager.getDefaultOffer("Spring"));
    // Fetching the Spring defaults calls ProcessEventSize once, with the event SpringDefault.
    assertEquals(1, count(server, "ProcessEventSize SpringDefault"));
    assertEquals("Spring sale", manager.getDefaultAttributeValue("Spring", "Title"));
    manager.setDefaultAttributeValue("Spring", "Discount", "7%");
    // Offer index 1 exists in the fetched defaults, so writing to it works here, while the second
    // test gets an index error.
    manager.setDefaultOfferAttributeValue("Spring", 1, "Title", "Second");
    assertEquals("Second", manager.getDefaultOfferAttributeValue("Spring", 1, "Title"));
    // Fetching an event that has no defaults returns false.
    assertFalse(manager.getDefaultOffer("Summer"));

    server.stop();
    // With the server stopped, the request still counts as a success, carries the defaults with
    // the edits made above, and keeps the communication error as its message.
    RPResponse response = manager.newRequest("Spring").sendRequest();
    assertTrue(response.isSuccess());
    assertTrue(response.isDefaultOffer());
    assertEquals(2, response.getOfferCount());
    assertEquals("7%", response.getAttributeValue(0, "Discount"));
    assertEquals("cannot communicate with server(s)", response.getErrorMessage());
  }

  @Test
  public void defaultsAreRefusedBeforeLoginAfterRequestsAndWithAGap() throws Exception {
    RPManager manager = manager("localhost", start().port());
    assertThrows(RPRuntimeException.class, () -> manager.getDefaultOffer("Spring"));
    assertThrows(RPRuntimeException.class, () -> manager.setDefaultAttributeValue("Spring", "Title", "x"));
    assertTrue(manager.login());
    // After login but before any fetch, there is no offer at index 1.
    assertThrows(ArrayIndexOutOfBoundsException.class,
        () -> manager.setDefaultOfferAttributeValue("Spring", 1, "Title", "x"));
    // Creating a request, even one never sent, is enough to lock the defaults against fetching and
    // editing.
    manager.newRequest("Welcome");
    assertThrows(RPRuntimeException.class, () -> manager.getDefaultOffer("Spring"));
    assertThrows(RPRuntimeException.class, () -> manager.setDefaultOfferAttributeValue("Spring", 0, "Title", "x"));
  }
}

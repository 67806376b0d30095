/*
 * Checks that the bounded queue hands items out by its comparator, refuses items beyond its
 * capacity and returns null when a timed poll finds it empty.
 */
package com.quaretec.rpbean.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

public class BoundedPriorityQueueTest {

  @Test
  public void handsItemsOutInComparatorOrderWithinItsCapacity() throws InterruptedException {
    // With reverseOrder the greatest string comes out first, so "c" before "b" before "a".
    BoundedPriorityQueue queue = new BoundedPriorityQueue(3, Collections.reverseOrder());
    queue.put("b");
    queue.put("c");
    assertTrue(queue.offer("a", 0));
    // The queue already holds three items, so this offer waits and then fails.
    assertFalse(queue.offer("d", 10));
    assertEquals(3, queue.capacity());
    assertEquals("c", queue.peek());
    assertEquals("c", queue.take());
    assertEquals("b", queue.take());
    assertEquals("a", queue.poll(0));
    // All three items are gone, so the timed poll ends with null.
    assertNull(queue.poll(10));
  }
}

package com.quaretec.rpbean.concurrent;

import EDU.oswego.cs.dl.util.concurrent.Puttable;
import EDU.oswego.cs.dl.util.concurrent.Takable;

/**
 * A channel that holds items placed in it.
 * For example, a queue.
 */
public interface Channel extends Puttable, Takable {

  /**
   * Place item in channel, possibly waiting indefinitely until it can be accepted.

   * @param item the element to be inserted. Should be non-null.
   * @throws InterruptedException if the current thread is interrupted
   * during wait.
  **/
  void put(Object item) throws InterruptedException;

  /**
   * Time-out version of put.
   * @param item the element to be inserted. Should be non-null.
   * @param msecs the number of milliseconds to wait.
   * @return true if accepted, else false
   * @throws InterruptedException if the current thread is interrupted
   * during wait.
  **/
  boolean offer(Object item, long msecs) throws InterruptedException;

  /**
   * Return and remove an item from channel, possibly waiting indefinitely
   * until available.

   * @throws InterruptedException if the current thread is interrupted
   * during wait.
  **/
  Object take() throws InterruptedException;

  /**
   * Time-out version of take.
   * @param msecs the number of milliseconds to wait.
   * @return the item, or null if not present.
   * @throws InterruptedException if the current thread is interrupted
   * during wait.
  **/
  Object poll(long msecs) throws InterruptedException;

  /**
   * Return but do not remove object at head of Channel. Returns null
   * if it is known that there is no head object.
  **/
  Object peek();




}

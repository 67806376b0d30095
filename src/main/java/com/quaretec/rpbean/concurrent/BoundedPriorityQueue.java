/*
 * A bounded channel whose items come out in priority order. The inherited semaphore control blocks
 * put while capacity items are held and blocks take while none are. The insert and extract hooks
 * store items in a heap ordered by the comparator.
 */
package com.quaretec.rpbean.concurrent;

import EDU.oswego.cs.dl.util.concurrent.DefaultChannelCapacity;
import EDU.oswego.cs.dl.util.concurrent.Heap;
import EDU.oswego.cs.dl.util.concurrent.SemaphoreControlledChannel;

import java.lang.reflect.InvocationTargetException;
import java.util.Comparator;

public class BoundedPriorityQueue extends SemaphoreControlledChannel {

  protected final Heap heap_;

  public BoundedPriorityQueue(int capacity, Comparator cmp) throws IllegalArgumentException {
    super(capacity);
    // The heap gets the same capacity as the semaphores, so any insert admitted by the put
    // semaphore has room.
    heap_ = new Heap(capacity, cmp);
  }

  public BoundedPriorityQueue(Comparator cmp) {
    this(DefaultChannelCapacity.get(), cmp);
  }

  public BoundedPriorityQueue(int capacity) { this(capacity, null); }

  public BoundedPriorityQueue() { this(DefaultChannelCapacity.get(), null); }

  public BoundedPriorityQueue(int capacity, Comparator cmp, Class semaphoreClass) throws IllegalArgumentException, NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException {
    super(capacity, semaphoreClass);
    heap_ = new Heap(capacity, cmp);
  }

  protected void insert(Object x) { heap_.insert(x); }

  protected Object extract() { return heap_.extract(); }

  public Object peek() { return heap_.peek(); }
}

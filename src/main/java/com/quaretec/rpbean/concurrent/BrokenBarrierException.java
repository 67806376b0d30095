/*
 * Unchecked exception carrying an index fixed at construction, with an optional message.
 */
package com.quaretec.rpbean.concurrent;

public class BrokenBarrierException extends RuntimeException {

  public final int index;

  public BrokenBarrierException(int idx) { index = idx; }

  public BrokenBarrierException(int idx, String s) {
    super(s);
    index = idx;
  }
}

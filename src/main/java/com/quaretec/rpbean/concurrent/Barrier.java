package com.quaretec.rpbean.concurrent;

/**
 * Base interface for barriers
**/


public interface Barrier {
  /**
   * Number of threads active in this barrier.
   * @return the number of parties required to trip barrier
  **/
  int parties();

  /**
   * Query whether this barrier is currently known to be broken.
   * <p> Barrier classes may have different policies about how
   * long (i.e., in which states) a barrier stays broken.
   * @return true if the barrier is known to have been broken.
  **/

  boolean broken();

}

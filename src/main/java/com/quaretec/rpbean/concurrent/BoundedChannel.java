package com.quaretec.rpbean.concurrent;

/**
 * BoundedChannels are Channels that guarantee some limit on the
 * maximum number of elements they may contain. The limit is called the
 * channel's <em>capacity</em>.
**/

public interface BoundedChannel extends Channel {

  /**
   * The maximum number of elements that can be held in
   * this channel.
   * @return the capacity of this channel.
  **/
  int capacity();
}

package com.quaretec.rpbean;

/*
  RPRequestAsync extends RPRequest to be asynchronous and implements Runnable.

  This class is for internal use by RPRequest (package local).
*/

class RPRequestAsync extends RPRequest implements Runnable {


  private static final String DEFAULT_TARGET_ASYNC = "SendEvent";

  public RPRequestAsync() {
    super();
    // Replaces the inherited ProcessEventSize default. sendRequestAsync keeps this value unless
    // the caller changed the target.
    this.target = DEFAULT_TARGET_ASYNC;
  }

  // Runnable method
  public void run() {
    sendRequest();
  }

}

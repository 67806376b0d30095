package com.quaretec.rpbean;

/**
* <p>
* Runtime exception of this package.
* <p>
*/
public class RPRuntimeException extends RuntimeException {

  /**
  * <p>
  * Constructor.
  * <p>
  */
  public RPRuntimeException() {
    super();
  }
  /**
  * <p>
  * Constructor.
  * <p>
  *
  * @param message error message string.
  */
  public RPRuntimeException(String message) {
    // The message becomes the detail returned by getMessage.
    super(message);
  }

}

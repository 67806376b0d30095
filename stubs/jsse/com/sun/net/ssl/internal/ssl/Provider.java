/*
 * Stand-in for com.sun.net.ssl.internal.ssl.Provider of JSSE 1.0, which JDK 17 no longer has.
 * The JDK's own SunJSSE provider is always installed, so adding this one changes nothing.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {
  /**
   * Registers no services, unlike the JSSE 1.0 provider.
   */
  public Provider() {
    super("SunJSSE", "1.0", "Stand-in for the JSSE 1.0 provider");
  }
}

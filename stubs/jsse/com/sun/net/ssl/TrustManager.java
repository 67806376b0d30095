/*
 * Stand-in for com.sun.net.ssl.TrustManager of the JSSE 1.0 API, which JDK 17 no longer has.
 * It carries a javax.net.ssl trust manager.
 */
package com.sun.net.ssl;

/**
 * A class here, where JSSE 1.0 has an interface.
 */
public class TrustManager {
  final javax.net.ssl.TrustManager manager;

  TrustManager(javax.net.ssl.TrustManager manager) {
    this.manager = manager;
  }
}

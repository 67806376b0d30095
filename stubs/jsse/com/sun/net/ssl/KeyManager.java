/*
 * Stand-in for com.sun.net.ssl.KeyManager of the JSSE 1.0 API, which JDK 17 no longer has.
 * It carries a javax.net.ssl key manager.
 */
package com.sun.net.ssl;

/**
 * A class here, where JSSE 1.0 has an interface.
 */
public class KeyManager {
  final javax.net.ssl.KeyManager manager;

  KeyManager(javax.net.ssl.KeyManager manager) {
    this.manager = manager;
  }
}

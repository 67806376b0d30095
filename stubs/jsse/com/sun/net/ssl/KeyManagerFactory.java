/*
 * Stand-in for com.sun.net.ssl.KeyManagerFactory of the JSSE 1.0 API, which JDK 17 no longer
 * has. It hands on to javax.net.ssl.KeyManagerFactory.
 */
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;

/**
 * JSSE 1.0 also has getInstance(String) and getDefaultAlgorithm; this stub has neither.
 */
public class KeyManagerFactory {
  private final javax.net.ssl.KeyManagerFactory factory;

  private KeyManagerFactory(javax.net.ssl.KeyManagerFactory factory) {
    this.factory = factory;
  }

  public static KeyManagerFactory getInstance(String algorithm, String provider)
      throws NoSuchAlgorithmException, NoSuchProviderException {
    return new KeyManagerFactory(javax.net.ssl.KeyManagerFactory.getInstance(algorithm, provider));
  }

  public void init(KeyStore keyStore, char[] password)
      throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
    factory.init(keyStore, password);
  }

  public KeyManager[] getKeyManagers() {
    javax.net.ssl.KeyManager[] managers = factory.getKeyManagers();
    KeyManager[] result = new KeyManager[managers.length];
    for (int i = 0; i < managers.length; i++) {
      result[i] = new KeyManager(managers[i]);
    }
    return result;
  }
}

/*
 * Stand-in for com.sun.net.ssl.TrustManagerFactory of the JSSE 1.0 API, which JDK 17 no longer
 * has. It hands on to javax.net.ssl.TrustManagerFactory.
 */
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * JSSE 1.0 also offers getInstance(String) and getDefaultAlgorithm; not this stub.
 */
public class TrustManagerFactory {
  private final javax.net.ssl.TrustManagerFactory factory;

  private TrustManagerFactory(javax.net.ssl.TrustManagerFactory factory) {
    this.factory = factory;
  }

  public static TrustManagerFactory getInstance(String algorithm, String provider)
      throws NoSuchAlgorithmException, NoSuchProviderException {
    return new TrustManagerFactory(javax.net.ssl.TrustManagerFactory.getInstance(algorithm, provider));
  }

  public void init(KeyStore keyStore) throws KeyStoreException {
    factory.init(keyStore);
  }

  public TrustManager[] getTrustManagers() {
    javax.net.ssl.TrustManager[] managers = factory.getTrustManagers();
    TrustManager[] result = new TrustManager[managers.length];
    for (int i = 0; i < managers.length; i++) {
      result[i] = new TrustManager(managers[i]);
    }
    return result;
  }
}

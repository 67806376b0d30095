/*
 * Stand-in for com.sun.net.ssl.SSLContext of the JSSE 1.0 API, which JDK 17 no longer has.
 * It hands on to javax.net.ssl.SSLContext.
 */
package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.net.ssl.SSLSocketFactory;

/**
 * Lacks getInstance(String) and getServerSocketFactory, which JSSE 1.0 has.
 */
public class SSLContext {
  private final javax.net.ssl.SSLContext context;

  private SSLContext(javax.net.ssl.SSLContext context) {
    this.context = context;
  }

  public static SSLContext getInstance(String protocol, String provider)
      throws NoSuchAlgorithmException, NoSuchProviderException {
    return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol, provider));
  }

  public void init(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random)
      throws KeyManagementException {
    javax.net.ssl.KeyManager[] km = null;
    if (keyManagers != null) {
      km = new javax.net.ssl.KeyManager[keyManagers.length];
      for (int i = 0; i < km.length; i++) {
        km[i] = keyManagers[i].manager;
      }
    }
    javax.net.ssl.TrustManager[] tm = null;
    if (trustManagers != null) {
      tm = new javax.net.ssl.TrustManager[trustManagers.length];
      for (int i = 0; i < tm.length; i++) {
        tm[i] = trustManagers[i].manager;
      }
    }
    context.init(km, tm, random);
  }

  public SSLSocketFactory getSocketFactory() {
    return context.getSocketFactory();
  }
}

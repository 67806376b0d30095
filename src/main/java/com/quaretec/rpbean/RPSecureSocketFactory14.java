/*
 * Builds a TLS socket factory once, at construction, from a key store fetched through the RPKS
 * provider, and uses that store as both trust and key material. getSocket creates an unconnected
 * TLS socket and connects it through the inherited connectSocket within the request deadline. For
 * a server given by host name, it then checks the certificate's common name with matchHostname. A
 * mismatch closes the socket and throws RPServerOfflineException.
 */
package com.quaretec.rpbean;

import com.quaretec.rpbean.keystore.RPKS;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import sun.security.x509.X500Name;

class RPSecureSocketFactory14 extends RPSocketFactory14 {

  private static final String WRONG_HOSTNAME = "Host name verification error: unrecognized host name";

  private KeyStore rpks;
  private TrustManagerFactory tmf;
  private TrustManager[] tm;
  private KeyManagerFactory kmf;
  private KeyManager[] km;
  private SSLContext context;
  private SSLSocketFactory factory;

  RPSecureSocketFactory14() throws RPServerException {
    try {
      Security.addProvider(new RPKS());

      // Create the SSL context with the RPKS key store for both trust and key managers.
      SecureRandom sr = new SecureRandom();
      // Drawing one value makes the generator seed itself during construction instead of on first
      // use.
      sr.nextInt();
      
      rpks = KeyStore.getInstance("RPKS", "RPKS");
      // Loads the store with no stream and no password; this is required before the trust and key
      // factories can use it.
      rpks.load(null, null);
      tmf = TrustManagerFactory.getInstance("SunX509", "SunJSSE");

      tmf.init(rpks);
      tm = tmf.getTrustManagers();

      kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
      kmf.init(rpks, null);
      km = kmf.getKeyManagers();

      context = SSLContext.getInstance("TLS", "SunJSSE");

      context.init(km, tm, sr);
      factory = context.getSocketFactory();

    }
    catch (GeneralSecurityException e) {
      throw new RPServerOKException(RPServerException.describe(e));
    }
    catch (IOException e) {
      throw new RPServerOKException(RPServerException.describe(e));
    }
  }

  // Connects a new SSL socket to the server and checks the server's
  // host name against the certificate's common name.

  Socket getSocket(RPServer server, long deadline) throws IOException, RPServerException {

    // Creating the socket without arguments leaves it unconnected, so the connection step below
    // can apply the deadline.
    SSLSocket result = (SSLSocket) factory.createSocket();

    connectSocket(result, server, deadline);
    
    // IP addresses skip the common-name check; only host names are verified.
    if (server.isIPAddress() == false) {
      try {
        // The session is read from the peer, and its first certificate belongs to the server
        // itself.
        java.security.cert.Certificate[] certs = result.getSession().getPeerCertificates();

        if (!server.matchHostname(((X500Name) ((java.security.cert.X509Certificate) certs[0]).getSubjectDN()).getCommonName()))
          throw new RPServerOfflineException(WRONG_HOSTNAME);
      }
      catch (Exception e) {
        // Closing first keeps a rejected connection from staying open while the original exception
        // propagates.
        try {
          result.close();
        }
        catch (IOException ioe) {
          // ignore exception on close; the original one is rethrown
        }
        throw e;
      }
    }
    return result;
  }

  public RPSocketFactory getSecureSocketFactory() {
    return this;
  }

}

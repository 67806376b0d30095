/*
 * Registers the RPKS provider and checks that its key store lists one CA certificate and finds it
 * by alias and by certificate.
 */
package com.quaretec.rpbean.keystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.junit.Test;

public class RPKSTest {

  @Test
  public void listsTheCertificatesOfRootcerts() throws Exception {
    Security.addProvider(new RPKS());
    KeyStore store = KeyStore.getInstance("RPKS");
    // Loading with no stream and no password is enough to fill the store.
    store.load(null, null);
    assertEquals(Collections.singletonList("cert0ca"), Collections.list(store.aliases()));
    assertTrue(store.isCertificateEntry("cert0ca"));
    // The upper-case alias still finds the entry listed in lower case, so alias lookup ignores
    // case.
    X509Certificate ca = (X509Certificate) store.getCertificate("CERT0CA");
    assertEquals("CN=RP Test CA", ca.getSubjectX500Principal().getName());
    assertEquals("cert0ca", store.getCertificateAlias(ca));
  }
}

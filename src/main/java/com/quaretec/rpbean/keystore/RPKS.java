package com.quaretec.rpbean.keystore;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

/**
 *  Security provider registering a read-only keystore type named "RPKS".
 *  The keystore exposes the trusted CA certificates contained in the
 *  "rootcerts.pem" resource found on the class path.
 *
 *  It can be selected as the trust store type, for example:
 *
 *  java -Djavax.net.ssl.trustStoreType=RPKS ProgramName
 *
 *  or obtained directly:
 *
 *  KeyStore storeLoader = KeyStore.getInstance("RPKS");
 *  storeLoader.load(null, null);
 */

public final class RPKS extends Provider {
  final private static String INFO = "RPKS (RPKS keystore)";

  public RPKS() {
    super("RPKS", 1.0, INFO);
    // Registration runs privileged so the provider can still be built when the calling code lacks
    // permission to change provider properties.
    AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        // Maps the "RPKS" keystore type to the class the framework instantiates when
        // KeyStore.getInstance("RPKS") is called.
        put("KeyStore.RPKS", "com.quaretec.rpbean.keystore.RPKeyStore");
        return null;
      }
    });
  }
}

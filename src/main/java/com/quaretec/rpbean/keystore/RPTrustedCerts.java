/*
 * Reads the PEM resource "rootcerts.pem" from the class path and parses each certificate block
 * into three parallel lists. Position i in the certificate, trust-flag and alias lists describes
 * one entry. The lists are static, so every construction replaces the entries that all callers
 * see, including the keystore wrapper. Lookups map an alias to a position or a certificate back to
 * its alias, and no chains are kept.
 */
package com.quaretec.rpbean.keystore;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.Vector;

class RPTrustedCerts {
  private static int MAX_BUFFER_BYTES = 2048;
  private static final String certFile = "rootcerts.pem";
  private static final String beginCert = "-----BEGIN CERTIFICATE-----";
  private static final String endCert = "-----END CERTIFICATE-----";

  /**
   * The same index addresses a certificate, its "true" flag and its alias.
   */
  static Vector certList;
  static Vector isTrustedCert;
  static Vector aliasList;

  public RPTrustedCerts() throws CertificateException, IOException {
    int index = 0;
    CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
    certList = new Vector();
    isTrustedCert = new Vector();
    aliasList = new Vector();

    InputStream inputStream = (this.getClass().getClassLoader()).getResourceAsStream(RPTrustedCerts.certFile);
    // Thrown outside the try block, so a missing resource reaches the caller unwrapped.
    if (inputStream == null) throw new FileNotFoundException("Unable to locate root certificate file " + certFile + ".");

    try {
      InputStreamReader inputReader = new InputStreamReader(inputStream, "UTF8");
      BufferedReader bufferedReader = new BufferedReader(inputReader);
      String fullCert = "";
      String aLine = bufferedReader.readLine();

      // Collect the lines of each PEM block and parse it once the end marker is reached;
      // lines starting with "//" and empty lines are skipped.
      while (aLine != null) {
        // The begin line is cleared here and then added back by the check below, so the parsed
        // block keeps its header.
        if (aLine.equalsIgnoreCase(beginCert)) fullCert = "";

        else if (aLine.equalsIgnoreCase(endCert)) {
          fullCert = (fullCert.concat(aLine)).concat("\n");
          byte[] certMem = fullCert.getBytes("UTF8");
          ByteArrayInputStream bais = new ByteArrayInputStream(certMem);

          // Each generateCertificate call consumes one certificate from the stream. The index
          // counts up across the whole file, so the third parsed certificate gets the alias
          // "cert2ca".
          while (bais.available() > 0) {
            Certificate certificate = certFactory.generateCertificate(bais);
            certList.addElement(certificate);
            isTrustedCert.addElement("true");
            aliasList.addElement("cert" + (index) + "ca");
            ++index;
          }
          fullCert = "";
          bais.close();
        }
        if (!aLine.startsWith("//") && !aLine.equals("")) fullCert = (fullCert.concat(aLine)).concat("\n");
        aLine = bufferedReader.readLine();
      }
      inputStream.close();
      // Thrown inside the try, so it reaches the caller as the cause of the generic read error
      // below.
      if (index == 0) throw new CertificateException("File " + certFile + " doesn't contain any certificates");
    }
    catch (Exception err) {
      throw (CertificateException) (new CertificateException("Error reading root certificate file")).initCause(err);
    }
  }

  public Enumeration getAliases() {
    return aliasList.elements();
  }

  public Certificate getCert(String alias) {
    // Aliases are generated in lower case, so lowering the argument lets "CERT0CA" find "cert0ca".
    int index = aliasList.indexOf(alias.toLowerCase());
    if (index < 0) return null;
    return (Certificate) certList.get(index);
  }

  public String getAlias(Certificate certToCheck) {
    // Matches by the certificate's equals and returns the alias of the first equal entry.
    if (certList.indexOf(certToCheck) < 0) return null;
    return (String) aliasList.get(certList.indexOf(certToCheck));
  }

  public Certificate[] getCertChain(String alias) {
    return null;
  }

  public boolean hasAlias() {
    return !aliasList.isEmpty();
  }

  public boolean hasAlias(String alias) {
    for (int i = 0; i < aliasList.size(); i++) {
      // Compared exactly, without lowering the argument.
      if (aliasList.get(i).equals(alias)) return true;
    }
    return false;
  }

  public boolean isCertEntry(String alias) {
    int index = aliasList.indexOf(alias);
    if (index < 0) return false;
    return ((String) isTrustedCert.elementAt(index)).equalsIgnoreCase("true");
  }

  public int size() {
    return certList.size();
  }
}

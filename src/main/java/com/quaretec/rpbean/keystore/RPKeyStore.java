package com.quaretec.rpbean.keystore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * Read-only keystore backed by the certificates parsed in RPTrustedCerts; all write operations are
 * accepted and ignored.
 */
public class RPKeyStore extends KeyStoreSpi implements Key {
  public final static long serialVersionUID = -1L;
  /**
   * Shared by every instance, so constructing another RPKeyStore replaces the certificates seen by
   * all existing ones.
   */
  static RPTrustedCerts certs;

  /**
   * The certificate resource is parsed here rather than in engineLoad, so a missing or empty
   * resource fails at getInstance time.
   */
  public RPKeyStore() throws CertificateException, IOException {
    certs = new RPTrustedCerts();
  }

  /** Returns a cert chain corresponding to the alias.
   ** Since only certificate entries are held, no chain is ever available.
   *
   *  @param alias The alias name.
   *  @return always null.
   **/

  public Certificate[] engineGetCertificateChain(String alias) {
    // Always null, since the store holds only trusted certificate entries.
    return certs.getCertChain(alias);
  }

  /**  Returns the certificate corresponding to the alias.
   **  The alias is matched in lower case.
   **
   **  @param alias The alias name
   **
   **  @return The certificate, or null if the given alias does not exist.
   **/

  public Certificate engineGetCertificate(String alias) {
    // The alias is lower-cased before lookup, so "CERT0CA" finds "cert0ca".
    return certs.getCert(alias);
  }

  /** Lists all the alias names of this keystore.
   *
   * @return enumeration of the alias names
   **/

  public Enumeration engineAliases() {
    return certs.getAliases();
  }

  /**
   ** Checks to see if an entry exists with a given alias.
   **
   **  @param alias The alias name
   **
   **  @return true is returned if the  alias name exists in
   **     this keystore, false otherwise
   **/
  public boolean engineContainsAlias(String alias) {
    // Unlike engineGetCertificate, this match is exact and does not lower-case the alias.
    return certs.hasAlias(alias);
  }

  /**  Returns the number of entries in this keystore.
   **
   **  @return the number of entries in this keystore
   **/

  public int engineSize() {
    // Counts parsed certificates; each has exactly one alias, so this also equals the alias count.
    return certs.size();
  }

  /** Returns true if the entry specified by the given alias
   **  is a trusted certificate entry.
   **
   **@param alias The alias name
   **@return true if the entry is a certificate entry, false otherwise
   **/

  public boolean engineIsCertificateEntry(String alias) {
    // Exact, case-sensitive match; every parsed entry is recorded as trusted.
    return certs.isCertEntry(alias);
  }

  /**  Returns the (first) alias name of the first keystore entry
   **  whose certificate matches the given certificate.
   **
   **  @param cert The Certificate
   **  @return the first alias name that corresponds to the given certificate
   **/

  public String engineGetCertificateAlias(Certificate cert) {
    // Matches by Certificate.equals, so an equal certificate from another source yields the stored
    // alias.
    return certs.getAlias(cert);
  }

  /**
   **  Returns the creation date of the entry identified by the given alias.
   **
   **  Note that this always returns null in this implementation.
   **
   **  @param alias The alias name
   **  @return null
   **/

  public Date engineGetCreationDate(String alias) {
    // No creation date is recorded for entries parsed from the resource.
    return null;
  }

  /** Assigns the given private key to the given alias,
   **  protecting it with the given password.
   **
   **  This command is a no-op as the keystore does not contain any keys.
   **
   **  @param alias The alias name
   **  @param key The key to be associated with the alias
   **  @param password The password to protect the key
   **  @param chain The certificate chain for the corresponding public key
   **/

  public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
  }

  /** Assigns the given key (that has already been
   **  protected) to the given alias.
   **
   **  This command is a no-op as the keystore does not contain any keys.
   **
   **  @param alias The alias name
   **  @param key The key (in protected format) to be associated
   **         with the alias
   **  @param cert The certificate chain for the corresponding public
   **                  key only if the given key is a private key.
   **/

  public void engineSetKeyEntry(String alias, byte[] key, Certificate[] cert) throws KeyStoreException {
  }

  /*
   **  Assigns the given trusted certificate to the given alias.
   **
   **  Note: this command does nothing as the keystore is read-only.
   **
   **  @param alias The alias name
   **  @param cert The trusted certificate to be associated with the alias
   **/

  public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
  }

  /*
   **  Deletes the entry identified by the given alias from this keystore.
   **
   **  Note: this command does nothing on this implementation.
   **
   **  @param alias The alias name
   **/

  public void engineDeleteEntry(String alias) throws KeyStoreException {
  }

  /*
   **  Returns the key associated with the given alias, using the given password
   **  to recover it.
   **
   **  This method will always return null as this compatible KeyStore does
   **  not contain any keys.
   **
   **  @param alias The alias name
   **  @param password The password for recovering the key
   **
   **  @return null
   **/

  public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
    // No private or secret keys are ever held, whatever the alias or password.
    return null;
  }

  /** Returns true if the entry identified by the given alias is a private key or secret key.
   *  Since this keystore holds no keys, this always returns false.
   *
   * @param alias The alias name
   * @return false
   */

  public boolean engineIsKeyEntry(String alias) {
    // Consistent with engineGetKey, which never returns a key.
    return false;
  }

  /*
   **  Stores this keystore to the given output stream, and protects its
   **  integrity with the given password.
   **
   **  Note this command is a no-op as the KeyStore is read-only.
   **
   **  @param stream The output stream to which this keystore is written.
   **  @param knownPassword the password to be used for checking the integrity of the keystore.
   **/

  public void engineStore(OutputStream stream, char[] knownPassword) throws IOException, NoSuchAlgorithmException, CertificateException {
  }

  /**  Loads this keystore from the given input stream.
   **
   **   This method does nothing; the certificates are read when the keystore is constructed.
   **
   **  @param certificateInputStream the input stream from which the keystore is loaded.
   **  @param apassword the password used to check the integrity of the keystore.
   **/

  public void engineLoad(InputStream certificateInputStream, char[] apassword) throws IOException, NoSuchAlgorithmException, CertificateException {
  }

  /**
   * The Key methods below all return null, since this class holds no key material of its own.
   */
  public String getAlgorithm() {
    return null;
  }


  public String getFormat() {
    return null;
  }

  public byte[] getEncoded() {
    return null;
  }

}

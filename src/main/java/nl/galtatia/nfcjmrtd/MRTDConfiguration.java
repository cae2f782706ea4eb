package nl.galtatia.nfcjmrtd;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.cert.CertUtil;
import nl.galtatia.cert.TrustedCertStore;
import nl.galtatia.mrtd.JMRTDSecurityProvider;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.util.ValueOrDefault;

/**
 * Configure MRTD reading.
 *
 * @deprecated Will be removed in the near future, please switch to using
 * nl.galtatia.mrtd.model.MRTDConfiguration instead.
 */
@Deprecated
public class MRTDConfiguration implements Serializable {

  private static final Logger logger = Logger.getLogger("nl.galtatia.nfcjmrtd");
  /**
   * Most settings are delegated to this base configuration; only the key store, trusted stores and
   * sound flag live here.
   */
  private final nl.galtatia.mrtd.model.MRTDConfiguration baseConfiguration;

  private KeyStore cscaKeyStore;

  private Collection<TrustedCertStore> trustedCertStores;
  private boolean noPlatformSounds;
  public MRTDConfiguration() {
    noPlatformSounds = false;

    baseConfiguration = nl.galtatia.mrtd.model.MRTDConfiguration.createMRTDConfiguration();

    trustedCertStores = new ArrayList<>();
  }

  public nl.galtatia.mrtd.model.MRTDConfiguration getBaseConfiguration() {
    return baseConfiguration;
  }

  public MRTDConfiguration setNFCReaderModeNoPlatformSounds(boolean value) {
    this.noPlatformSounds = value;
    return this;
  }

  /**
   * @return whether to disable sounds from the platform (true for disable, false for enable)
   */
  public boolean isNFCReaderModeNoPlatformSounds() {
    return noPlatformSounds;
  }

  /**
   * Sets the CSCA key store.
   *
   * @param keyStore the key store
   *
   * @return this configuration
   */
  public MRTDConfiguration setCSCAKeyStore(KeyStore keyStore) {
    this.cscaKeyStore = keyStore;
    try {
      // Replaces every trusted store with this one; on failure the old stores remain, while the
      // key store field is still updated.
      setTrustedCertStores(Collections.singleton(CertUtil.getAsTrustedCertStore("csca", keyStore))); /* First we try to set it. If it fails, we catch and don't add it. */
    } catch (GeneralSecurityException gse) {
      logger.log(Level.WARNING, "Could not set keystore as trusted certificate store", gse);
    }
    return this;
  }

  public MRTDConfiguration setCSCAKeyStoreFromRawResource(Context context, int rawResourceId) {
    InputStream cscaInputStream = null;
    try {
      cscaInputStream = context.getResources().openRawResource(rawResourceId);
      KeyStore keyStore = KeyStore.getInstance("BKS");
      // The raw BKS resource is loaded with an empty password.
      keyStore.load(cscaInputStream, "".toCharArray());
      setCSCAKeyStore(keyStore);
    } catch (Exception e) {
      logger.log(Level.WARNING, "Exception during CSCA keystore loading, continuing with null keystore.", e);
      // Any load failure clears the CSCA key store instead of propagating, so this call never
      // throws.
      setCSCAKeyStore(null);
    } finally {
      if (cscaInputStream != null) {
        try { cscaInputStream.close(); } catch (IOException ioe) { /* NOTE: ignore */ }
      }
    }
    return this;
  }

  public MRTDConfiguration setCSCAMasterList(InputStream mlIn, InputStream mlSigIn) throws SignatureException {
    return setCSCAMasterList("csca", mlIn, mlSigIn);
  }

  public MRTDConfiguration setCSCAMasterList(String alias, InputStream mlIn, InputStream mlSigIn) throws SignatureException {
    // Provider order is changed for master list parsing and restored in finally, even when parsing
    // fails.
    Provider[] originalProviderOrder = JMRTDSecurityProvider.beginPreferBouncyCastleProviderAndGetOriginalList();
    try {
      // Replaces, rather than extends, the existing trusted stores.
      setTrustedCertStores(Collections.singleton(CertUtil.getTrustedCertStoreFromMasterList(alias, mlIn, mlSigIn)));
      return this;
    } catch (SignatureException se) {
      throw se;
    } catch (Exception e) {
      // Every non-signature failure is reported as a SignatureException, so callers handle a
      // single exception type.
      throw new SignatureException("Rejecting master list because of exception", e);
    } finally {
      JMRTDSecurityProvider.endPreferBouncyCastleProviderAndRestoreOriginalList(originalProviderOrder);
    }
  }

  public MRTDConfiguration addCSCAMasterList(InputStream mlIn, InputStream mlSigIn) throws SignatureException {
    return addCSCAMasterList("csca", mlIn, mlSigIn);
  }

  /**
   * Unlike setCSCAMasterList, this appends and leaves the provider order unchanged.
   */
  public MRTDConfiguration addCSCAMasterList(String keyStoreName, InputStream mlIn, InputStream mlSigIn) throws SignatureException {
    try {
      addTrustedCertStore(CertUtil.getTrustedCertStoreFromMasterList(keyStoreName, mlIn, mlSigIn));
      return this;
    } catch (SignatureException se) {
      throw se;
    } catch (Exception e) {
      throw new SignatureException("Rejecting master list because of exception", e);
    }
  }

  public MRTDConfiguration setTrustedCertStoresFromRawZipResource(Context context, int rawResourceId) {
    // The opened resource stream is closed by setTrustedCertStoresFromZip.
    return setTrustedCertStoresFromZip(context.getResources().openRawResource(rawResourceId));
  }

  /**
   * Takes ownership of the stream and always closes it; on a read error the current stores are
   * kept.
   */
  public MRTDConfiguration setTrustedCertStoresFromZip(InputStream in) {
    try {
      return setTrustedCertStores(CertUtil.getTrustedCertStoresFromZip(in));
    } catch (IOException ioe) {
      logger.log(Level.WARNING, "Error reading keystore", ioe);
      return this;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ioe) {
          logger.log(Level.WARNING, "Error closing stream", ioe);
        }
      }
    }
  }

  /**
   * Gets the CSCA key store.
   *
   * @return the CSCA key store
   *
   * @see #setCSCAKeyStore(KeyStore)
   *
   * @deprecated Will be removed, use {@link #getTrustedCertStores()} instead
   */
  @Deprecated
  public KeyStore getCSCAKeyStore() {
    return cscaKeyStore;
  }

  public Collection<TrustedCertStore> getTrustedCertStores() {
    // Read-only view; changes go through the setters and addTrustedCertStore.
    return Collections.unmodifiableCollection(trustedCertStores);
  }

  public List<Short> getAllowedFIDs() { return baseConfiguration.getAllowedFIDs(); }

  public DocumentType getDocumentType() { return baseConfiguration.getDocumentType(); }

  /**
   * Null values in the base configuration are read back as 0 or false through ValueOrDefault.
   */
  public int getExtendedLengthMaxBufferBlockSize() {
    return ValueOrDefault.valueOrDefault(baseConfiguration.getExtendedLengthMaxBufferBlockSize());
  }

  @Deprecated
  public int getNFCForegroundDispatchMuteTime() {
    return ValueOrDefault.valueOrDefault(baseConfiguration.getNFCForegroundDispatchMuteTime());
  }

  public int getNFCMinimalIsoDepTimeout() {
    return ValueOrDefault.valueOrDefault(baseConfiguration.getNFCMinimalIsoDepTimeout());
  }

  public int getNFCReaderModePresenceCheckDelay() {
    return ValueOrDefault.valueOrDefault(baseConfiguration.getNFCReaderModePresenceCheckDelay());
  }

  public boolean isAAEnabled() {
    return ValueOrDefault.valueOrDefault(baseConfiguration.getAAEnabled());
  }

  public boolean isBACByDefaultEnabled() {
    return ValueOrDefault.valueOrDefault(baseConfiguration.getBACByDefaultEnabled());
  }

  public boolean isDebugModeEnabled() {
    return ValueOrDefault.valueOrDefault(baseConfiguration.getDebugModeEnabled());
  }

  public boolean isDSCSEnabled() {
    return ValueOrDefault.valueOrDefault(baseConfiguration.getDSCSEnabled());
  }

  public boolean isEACCAEnabled() {
    return ValueOrDefault.valueOrDefault(baseConfiguration.getEACCAEnabled());
  }

  public boolean isExtendedLengthAPDUEnabled() {
    return ValueOrDefault.valueOrDefault(baseConfiguration.getExtendedLengthAPDUEnabled());
  }

  public boolean isPACEEnabled() {
    return ValueOrDefault.valueOrDefault(baseConfiguration.getPACEEnabled());
  }

  /**
   * Set a flag indicating whether active authentication should be performed.
   * Active authentication counteracts passport cloning, but it has a performance drawback
   * and is not possible on some documents. Only enable if necessary.
   *
   * @param value <code>true</code> if active authentication should be performed.
   *
   * @return this configuration
   */
  public MRTDConfiguration setAAEnabled(boolean value) {
    baseConfiguration.setAAEnabled(value);
    return this;
  }

  public MRTDConfiguration setAllowedFIDs(List<Short> allowedFIDs) {
    baseConfiguration.setAllowedFIDs(allowedFIDs);
    return this;
  }

  public MRTDConfiguration setBACByDefaultEnabled(boolean value) {
    baseConfiguration.setBACByDefaultEnabled(value);
    return this;
  }

  public MRTDConfiguration setDebugModeEnabled(boolean value) {
    baseConfiguration.setDebugModeEnabled(value);
    return this;
  }

  public MRTDConfiguration setDocumentType(DocumentType documentType) {
    baseConfiguration.setDocumentType(documentType);
    return this;
  }

  /**
   * @param value {@code true} if Document Security Object verification should be performed.
   *
   * @return this configuration
   */
  public MRTDConfiguration setDSCSEnabled(boolean value) {
    baseConfiguration.setDSCSEnabled(value);
    return this;
  }

  /**
   * Set a flag indicating whether Chip Authentication should be performed.
   * Chip Authentication prevents passport cloning, but it has a performance drawback
   * and it works only on EAC documents. Only enable when necessary.
   *
   * @param value {@code true} if CA should be performed.
   *
   * @return this configuration
   */
  public MRTDConfiguration setEACCAEnabled(boolean value) {
    baseConfiguration.setEACCAEnabled(value);
    return this;
  }

  public MRTDConfiguration setExtendedLengthAPDUEnabled(boolean extendedLengthAPDUEnabled) {
    baseConfiguration.setExtendedLengthAPDUEnabled(extendedLengthAPDUEnabled);
    return this;
  }

  public MRTDConfiguration setExtendedLengthMaxBufferBlockSize(int extendedLengthMaxBufferBlockSize) {
    baseConfiguration.setExtendedLengthMaxBufferBlockSize(extendedLengthMaxBufferBlockSize);
    return this;
  }

  /**
   * @param value the time (in milliseconds) after an ISO-DEP tag has been disabled
   *              when you do not want the foreground dispatcher to immediately pick
   *              the same tag up again.
   *
   * @return this configuration
   *
   * @deprecated Will be removed
   */
  @Deprecated
  public MRTDConfiguration setNFCForegroundDispatchMuteTime(int value) {
    baseConfiguration.setNFCForegroundDispatchMuteTime(value);
    return this;
  }

  /**
   * @param value the minimal ISO-DEP timeout (in milliseconds) used when reading.
   *
   * @return this configuration
   */
  public MRTDConfiguration setNFCMinimalIsoDepTimeout(int value) {
    baseConfiguration.setNFCMinimalIsoDepTimeout(value);
    return this;
  }

  /**
   * @param value the delay between NFC reader mode isPresent checks in milliseconds.
   *
   * @return this configuration
   */
  public MRTDConfiguration setNFCReaderModePresenceCheckDelay(int value) {
    baseConfiguration.setNFCReaderModePresenceCheckDelay(value);
    return this;
  }

  /**
   * Set a flag indicating whether PACE should be performed.
   * PACE improves security.

   * @param value <code>true</code> if PACE should be performed.
   *
   * @return this configuration
   */
  public MRTDConfiguration setPACEEnabled(boolean value) {
    baseConfiguration.setPACEEnabled(value);
    return this;
  }

  public MRTDConfiguration addAllowedFID(final short allowedFID) {
    baseConfiguration.addAllowedFID(allowedFID);
    return this;
  }

  public MRTDConfiguration setTrustedCertStores(Collection<TrustedCertStore> trustedCertStores) {
    // Null clears the stores instead of storing null, keeping the field non-null.
    if (trustedCertStores == null) {
      this.trustedCertStores = new ArrayList<>();
      return this;
    }
    // Copies the collection, so later changes to the caller's collection do not affect this
    // configuration.
    this.trustedCertStores = new ArrayList<>(trustedCertStores);
    return this;
  }

  public MRTDConfiguration addTrustedCertStore(TrustedCertStore trustedCertStore) {
    // Guards against a null field, which the constructor and setter otherwise never leave.
    if (trustedCertStores == null) {
      this.trustedCertStores = new ArrayList<>();
    }
    this.trustedCertStores.add(trustedCertStore);
    return this;
  }
}

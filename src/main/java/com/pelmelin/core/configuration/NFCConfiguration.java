package com.pelmelin.core.configuration;

import com.pelmelin.core.results.NFCAccessKey;
import com.pelmelin.core.utils.ReflectionUtils;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Serializable NFC session settings. Stores are held as Object because their class is loaded
 * reflectively.
 */
public class NFCConfiguration implements Serializable {

    // The accessControlOption.
    private AccessControlOption accessControlOption;
    // The document info.
    private DocumentInfo documentInfo;
    // The extendedLengthAPDUPreference.
    private ExtendedLengthAPDUPreference extendedLengthAPDUPreference;
    // The NFC access key.
    private NFCAccessKey nfcAccessKey;
    // NFC result mode.
    private NFCResultMode nfcResultMode;
    private boolean readImagesEnabled;
    private boolean showFaceImageEnabled;
    private boolean showVerificationResultEnabled;
    private boolean showSecurityResultEnabled;
    private int skipButtonAttempts;
    /**
     * Holds TrustedCertStore instances. It is final, so only add and clear change it.
     */
    private final Collection<Object> trustedCertStores = new ArrayList<>();

    /**
     * Constructor of session NFC configuration.
     */
    public NFCConfiguration() {
        accessControlOption = AccessControlOption.AUTO;
        // Extended length APDUs are off unless the caller selects AUTO.
        extendedLengthAPDUPreference = ExtendedLengthAPDUPreference.DISABLED;
        nfcResultMode = NFCResultMode.SIMPLE;
        readImagesEnabled = true;
        showFaceImageEnabled = true;
        showVerificationResultEnabled = true;
        showSecurityResultEnabled = false;
        skipButtonAttempts = 2;
    }

    /**
     * Set the access control option.
     * @param accessControlOption Access control method.
     */
    public NFCConfiguration setAccessControlOption(AccessControlOption accessControlOption) {
        this.accessControlOption = accessControlOption;
        return this;
    }

    /**
     * Add master list file which will be used for certificate validation, using the store name
     * "csca".
     *
     * @throws SignatureException when invalid certificate or invalid certificate chain is found.
     *
     * @param masterListStream stream containing the master list
     * @param pubKeysStream stream containing signer public keys
     *
     * @return this
     */
    public NFCConfiguration addCSCAMasterList(InputStream masterListStream,
            InputStream pubKeysStream) throws SignatureException {
        // Delegates with the fixed store name "csca", appending to the existing stores.
        return addCSCAMasterList("csca", masterListStream, pubKeysStream);
    }

    public AccessControlOption getAccessControlOption() {
        return accessControlOption;
    }

    /**
     * @return The document info for this NFC document. May be {@code null}.
     */
    public DocumentInfo getDocumentInfo() {
        return this.documentInfo;
    }

    public ExtendedLengthAPDUPreference getExtendedLengthAPDUPreference() {
        return extendedLengthAPDUPreference;
    }

    /**
     * @return The NFC access key.
     */
    public NFCAccessKey getNFCAccessKey() {
        return this.nfcAccessKey;
    }

    public NFCResultMode getNFCResultMode() {
        return nfcResultMode;
    }

    public int getSkipButtonAttempts() {
        return skipButtonAttempts;
    }

    /**
     * Returns an unmodifiable view of the set of certificate stores that can be set for an NFC
     * read session
     *
     * @return An unmodifiable view of the set of certificate stores
     */
    public Collection<Object> getTrustedCertStores() {
        // The view is read-only but live, so later add and set calls show through it.
        return Collections.unmodifiableCollection(trustedCertStores);
    }

    public boolean isReadImagesEnabled() {
        return readImagesEnabled;
    }

    public boolean isShowFaceImageEnabled() {
        return showFaceImageEnabled;
    }

    public boolean isShowSecurityResultEnabled() {
        return showSecurityResultEnabled;
    }

    public boolean isShowVerificationResultEnabled() {
        return showVerificationResultEnabled;
    }

    public NFCConfiguration setExtendedLengthAPDUPreference(
            ExtendedLengthAPDUPreference extendedLengthAPDUPreference) {
        this.extendedLengthAPDUPreference = extendedLengthAPDUPreference;
        return this;
    }

    public NFCConfiguration setNFCResultMode(NFCResultMode nfcResultMode) {
        this.nfcResultMode = nfcResultMode;
        return this;
    }

    public NFCConfiguration setReadImagesEnabled(boolean readImagesEnabled) {
        this.readImagesEnabled = readImagesEnabled;
        return this;
    }

    public NFCConfiguration setShowFaceImageEnabled(boolean showFaceImageEnabled) {
        this.showFaceImageEnabled = showFaceImageEnabled;
        return this;
    }

    public NFCConfiguration setShowSecurityResultEnabled(boolean showSecurityResultEnabled) {
        this.showSecurityResultEnabled = showSecurityResultEnabled;
        return this;
    }

    public NFCConfiguration setShowVerificationResultEnabled(boolean showVerificationResultEnabled) {
        this.showVerificationResultEnabled = showVerificationResultEnabled;
        return this;
    }

    public NFCConfiguration setSkipButtonAttempts(int skipButtonAttempts) {
        this.skipButtonAttempts = skipButtonAttempts;
        return this;
    }

    /**
     * Set the DocumentInfo for this session.
     *
     * @param documentInfo The DocumentInfo.
     * @return this
     */
    public NFCConfiguration setDocumentInfo(DocumentInfo documentInfo) {
        this.documentInfo = documentInfo;
        return this;
    }

    /**
     * Set the NFC access key.
     * @param nfcAccessKey The key to use for NFC.
     * @return this
     */
    public NFCConfiguration setNFCAccessKey(NFCAccessKey nfcAccessKey) {
        this.nfcAccessKey = nfcAccessKey;
        return this;
    }

    /**
     * Set master list file which will be used for certificate validation, replacing any
     * previously added master lists. Uses the store name "csca".
     *
     * @throws SignatureException when invalid certificate or invalid certificate chain is found.
     *
     * @param masterListStream stream containing the master list
     * @param pubKeysStream stream containing signer public keys
     *
     * @return this
     */
    public NFCConfiguration setCSCAMasterList(InputStream masterListStream,
            InputStream pubKeysStream) throws SignatureException {
        return setCSCAMasterList("csca", masterListStream, pubKeysStream);
    }

    /**
     * Add master list file which will be used for certificate validation.
     *
     * @see #addCSCAMasterList(InputStream, InputStream) for more info
     */
    public NFCConfiguration addCSCAMasterList(String storeName, InputStream masterListStream,
            InputStream pubKeysStream) throws SignatureException {
        // Use reflection to see if the nl.galtatia.cert.TrustedCertStore class is available on the classpath
        Class<?> trustedCertStoreClass =
                ReflectionUtils.getClassByName("nl.galtatia.cert.TrustedCertStore", true);
        if (trustedCertStoreClass != null) {
            try {
                // Invoke the static method CertUtil.getTrustedCertStoreFromMasterList
                Object masterList = ReflectionUtils.invokeStaticMethod("nl.galtatia.cert.CertUtil",
                        "getTrustedCertStoreFromMasterList", trustedCertStoreClass,
                        new Class[] {
                                String.class, InputStream.class, InputStream.class
                        }, new Object[] {
                                storeName, masterListStream, pubKeysStream
                        }, true);
                // A null result also ends in IllegalStateException below, not in a silent no-op.
                if (masterList != null) {
                    trustedCertStores.add(masterList);
                    return this;
                }
            } catch (InvocationTargetException e) {
                // Unwraps the reflective wrapper so callers receive the declared
                // SignatureException.
                if (e.getCause() instanceof SignatureException) {
                    throw (SignatureException) e.getCause();
                }
                if (e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) e.getCause();
                }
            }
        }
        // Also reached when the invocation fails with a checked cause other than
        // SignatureException.
        throw new IllegalStateException(
                "Unable to set CSCA master list! Add dependency: " + "nl.galtatia.android"
                        + ":ReadID-NFC-high-level");
    }

    /**
     * Set master list file which will be used for certificate validation, replacing any
     * previously added master lists.
     *
     * @throws SignatureException when invalid certificate or invalid certificate chain is found.
     *
     * @param storeName name of the certificate store
     * @param masterListStream stream containing the master list
     * @param pubKeysStream stream containing signer public keys
     *
     * @return this
     */
    public NFCConfiguration setCSCAMasterList(String storeName, InputStream masterListStream,
            InputStream pubKeysStream) throws SignatureException {
        // The stores are cleared before the add. If the add throws, the configuration is left with
        // no stores.
        trustedCertStores.clear();
        return addCSCAMasterList(storeName, masterListStream, pubKeysStream);
    }
}

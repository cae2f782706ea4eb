/*
 * Security provider registering one service: CertStore type BKS, implemented by the named class.
 */
package nl.galtatia.nfcjmrtd.utils;

import java.security.Provider;

public class CertStoreProvider extends Provider {

    public CertStoreProvider() {
        super("ReadID-NFC", 0.1, "ReadID-NFC Security Provider");
        put("CertStore.BKS", "nl.galtatia.cert.KeyStoreCertStoreSpi");
    }

}

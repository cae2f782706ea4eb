/*
 * Stand-in for a document's issuer (there is no real chip here): a country signing CA and the
 * document signer it certifies, made when a run creates it, with which DocumentChip signs its
 * EF.SOD and against which the connector stand-in checks a chip's files.
 */
package nl.galtatia.standin;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import okhttp3.tls.HeldCertificate;

public final class DocumentSigner {

    private final HeldCertificate countrySigner;
    private final HeldCertificate documentSigner;

    public DocumentSigner(String country) {
        countrySigner = new HeldCertificate.Builder()
            .commonName("CSCA " + country)
            .organizationalUnit(country)
            .certificateAuthority(0)
            .rsa2048()
            .duration(3650, TimeUnit.DAYS)
            .build();
        documentSigner = new HeldCertificate.Builder()
            .commonName("Document Signer " + country)
            .organizationalUnit(country)
            .rsa2048()
            .duration(3650, TimeUnit.DAYS)
            .signedBy(countrySigner)
            .build();
    }

    public X509Certificate countrySigningCertificate() {
        return countrySigner.certificate();
    }

    public X509Certificate certificate() {
        return documentSigner.certificate();
    }

    PrivateKey privateKey() {
        return documentSigner.keyPair().getPrivate();
    }
}

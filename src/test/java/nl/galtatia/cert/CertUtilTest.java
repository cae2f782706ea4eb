/*
 * Tests how master lists are read into trusted certificate stores. A shared setup, built once
 * before all tests, holds a self-signed root, a link certificate issued by the root for a new key,
 * and a signer issued by the root. It also holds two CMS-signed encodings of the same content: one
 * signed directly over the content and one whose signer signs attributes. Tests read each list
 * with and without a certificate to check the signature against, and flip one byte of the signed
 * content to show the change is caught. A byte search finds that byte by locating the link
 * certificate's signature inside the encoded list.
 */
package nl.galtatia.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.SignatureException;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;

import nl.galtatia.mrtd.LdsFixtures;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CertUtilTest {
    private static X509Certificate root;
    private static X509Certificate link;
    private static X509Certificate mlSigner;
    private static byte[] masterList;
    private static byte[] masterListWithSignedAttributes;

    /** A master list of a root and a link certificate, signed by a signer under the root. */
    @BeforeClass
    public static void makeMasterList() throws Exception {
        KeyPair rootKeys = LdsFixtures.rsaKeyPair();
        KeyPair newRootKeys = LdsFixtures.rsaKeyPair();
        KeyPair signerKeys = LdsFixtures.rsaKeyPair();
        // Subject equals issuer and the root's own key signs it, making the root self-signed; the
        // link and the signer are both signed with the root's private key, not the new root key.
        root = LdsFixtures.certificate("C=UT,CN=CSCA", rootKeys, "C=UT,CN=CSCA", rootKeys.getPrivate(), true);
        link = LdsFixtures.certificate("C=UT,CN=CSCA 2", newRootKeys, "C=UT,CN=CSCA", rootKeys.getPrivate(), true);
        mlSigner = LdsFixtures.certificate("C=UT,CN=Master List Signer", signerKeys, "C=UT,CN=CSCA", rootKeys.getPrivate(), false);

        ASN1EncodableVector certificates = new ASN1EncodableVector();
        certificates.add(org.bouncycastle.asn1.x509.Certificate.getInstance(root.getEncoded()));
        certificates.add(org.bouncycastle.asn1.x509.Certificate.getInstance(link.getEncoded()));
        // The content is a DER SEQUENCE of INTEGER 0 followed by a SET holding the root and link
        // certificates, so both end up in the signed bytes.
        byte[] content = new DERSequence(new ASN1EncodableVector() {{
            add(new ASN1Integer(0));
            add(new DERSet(certificates));
        }}).getEncoded();

        // The same content is signed twice: directly, with no signed attributes, so the signature
        // covers the content itself; and with signed attributes, where the signature covers
        // attributes that include the content's digest.
        masterList = sign(content, signerKeys, true);
        masterListWithSignedAttributes = sign(content, signerKeys, false);
    }

    /**
     * Builds CMS SignedData with one SHA256withRSA signer identified by mlSigner, embeds mlSigner
     * as the only certificate, and wraps the content under the given content type.
     */
    private static byte[] sign(byte[] content, KeyPair signerKeys, boolean direct) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setDirectSignature(direct)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(signerKeys.getPrivate()), mlSigner));
        generator.addCertificates(new JcaCertStore(java.util.Collections.singletonList(mlSigner)));
        // The true argument encapsulates the content in the output instead of producing a detached
        // signature.
        return generator.generate(new CMSProcessableByteArray(new ASN1ObjectIdentifier("2.23.136.1.1.2"), content), true)
                .getEncoded();
    }

    @Test
    public void readsAMasterListIntoATrustedCertStore() throws Exception {
        TrustedCertStore store = CertUtil.getTrustedCertStoreFromMasterList("csca", new ByteArrayInputStream(masterList));

        assertEquals("csca", store.getName());
        // Both certificates from the content land in the store; the signer certificate carried by
        // the CMS wrapper is not among them.
        assertEquals(2, store.getCertStore().getCertificates(new X509CertSelector()).size());
        // Only the self-signed root is a trust anchor, not the link certificate.
        assertEquals(1, store.getTrustAnchors().size());
        assertEquals(root, store.getTrustAnchors().iterator().next().getTrustedCert());
    }

    @Test
    public void checksTheMasterListSignatureAgainstTheGivenCertificate() throws Exception {
        // The signer was issued with the root key, so checking against the root certificate
        // succeeds.
        assertEquals(2, CertUtil.getTrustedCertStoreFromMasterList("csca", new ByteArrayInputStream(masterList),
                new ByteArrayInputStream(root.getEncoded())).getCertStore().getCertificates(null).size());

        try {
            // The link certificate holds the new root key, which did not sign the signer
            // certificate, so the check must throw SignatureException.
            CertUtil.getTrustedCertStoreFromMasterList("csca", new ByteArrayInputStream(masterList),
                    new ByteArrayInputStream(link.getEncoded()));
            fail("The signer is not under the link certificate");
        } catch (SignatureException expected) {
        }

        byte[] tampered = masterList.clone();
        // The link certificate's signature lies inside the signed content, so flipping the lowest
        // bit of its eleventh byte changes the content without touching the CMS signature.
        int index = indexOf(tampered, link.getSignature());
        tampered[index + 10] ^= 1;
        try {
            CertUtil.getTrustedCertStoreFromMasterList("csca", new ByteArrayInputStream(tampered),
                    new ByteArrayInputStream(root.getEncoded()));
            fail("The content was changed after signing");
        } catch (SignatureException expected) {
        }
    }

    @Test
    public void checksAMasterListWhoseSignerSignedAttributes() throws Exception {
        assertEquals(2, CertUtil.getTrustedCertStoreFromMasterList("csca", new ByteArrayInputStream(masterListWithSignedAttributes),
                new ByteArrayInputStream(root.getEncoded())).getCertStore().getCertificates(null).size());

        byte[] tampered = masterListWithSignedAttributes.clone();
        // Here the changed content no longer matches the message digest in the signed attributes,
        // while the signature over those attributes stays intact.
        tampered[indexOf(tampered, link.getSignature()) + 10] ^= 1;
        try {
            CertUtil.getTrustedCertStoreFromMasterList("csca", new ByteArrayInputStream(tampered),
                    new ByteArrayInputStream(root.getEncoded()));
            fail("The content no longer has the signed message digest");
        } catch (SignatureException expected) {
        }
    }

    @Test
    public void leavesOutWhatIsNoMasterList() throws Exception {
        // A bare certificate is not a signed master list, so the reader returns null rather than a
        // store or an exception.
        assertNull(CertUtil.getTrustedCertStoreFromMasterList("csca", new ByteArrayInputStream(root.getEncoded())));
    }

    /**
     * Plain search that returns the first index where part occurs in data; the inner loop stops at
     * the first mismatch, and a part that is absent fails the test with an AssertionError.
     */
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            boolean found = true;
            for (int j = 0; j < part.length && found; j++) {
                found = data[i + j] == part[j];
            }
            if (found) {
                return i;
            }
        }
        throw new AssertionError("not found");
    }
}

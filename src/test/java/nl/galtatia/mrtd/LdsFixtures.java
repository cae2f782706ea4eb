/*
 * Builds the COM, DG1, DG2 and SOD bytes of one passport with jmrtd's own encoders, and offers
 * helpers for digests, RSA key pairs and X.509 certificates that tests can reuse. The SOD is
 * signed by a self-signed document signer certificate and holds hashes for DG1 and DG2 only. The
 * DG2 hash is taken over other bytes, so a hash check on DG2 fails while DG1 passes. Each
 * constructor call makes a new key pair, so two instances carry different signers.
 */
package nl.galtatia.mrtd;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.scuba.data.Gender;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

/**
 * Test data: the LDS files of a passport as jmrtd writes them, and certificates to sign with.
 */
public final class LdsFixtures {
    public static final String MRZ = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<"
            + "L898902C36UTO7408122F1204159ZE184226B<<<<<10";

    public final byte[] com;
    public final byte[] dg1;
    public final byte[] dg2;
    public final byte[] sod;
    /**
     * Seven bytes given to DG2 as its JPEG image data; the length passed below is taken from this
     * array.
     */
    public final byte[] faceImage = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };

    public LdsFixtures() throws Exception {
        // The COM lists exactly the two data groups built here.
        com = new COMFile("1.7", "4.0.0", new int[] { COMFile.EF_DG1_TAG, COMFile.EF_DG2_TAG }).getEncoded();
        dg1 = new DG1File(new MRZInfo(MRZ)).getEncoded();
        FaceImageInfo faceImageInfo = new FaceImageInfo(Gender.FEMALE, FaceImageInfo.EyeColor.BLUE, 0, 0, 0,
                new int[3], new int[3], FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL,
                FaceImageInfo.IMAGE_COLOR_SPACE_RGB24, 0, 0, 0, new FaceImageInfo.FeaturePoint[0], 480, 640,
                new java.io.ByteArrayInputStream(faceImage), faceImage.length, FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        dg2 = new DG2File(Collections.singletonList(new FaceInfo(Collections.singletonList(faceImageInfo)))).getEncoded();

        KeyPair keyPair = rsaKeyPair();
        // Subject and issuer are the same name and the certificate is signed with its own key, so
        // the signer is self-signed and not marked as a CA.
        X509Certificate signer = certificate("C=UT,CN=Document Signer", keyPair, "C=UT,CN=Document Signer", keyPair.getPrivate(), false);
        // Keys are data group numbers; COM and SOD are not hashed. DG2's entry is the digest of
        // DG2 without its last byte, so it differs from the digest of the stored file.
        Map<Integer, byte[]> hashes = new HashMap<>();
        hashes.put(1, sha256(dg1));
        // The stored hash of DG2 does not match the file.
        hashes.put(2, sha256(Arrays.copyOf(dg2, dg2.length - 1)));
        sod = new SODFile("SHA-256", "SHA256withRSA", hashes, keyPair.getPrivate(), signer).getEncoded();
    }

    public static byte[] sha256(byte[] bytes) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(bytes);
    }

    public static KeyPair rsaKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public static X509Certificate certificate(String subject, KeyPair subjectKeys, String issuer, PrivateKey issuerKey,
                                              boolean ca) throws Exception {
        Date now = new Date();
        // The serial is the current time in milliseconds, and the validity runs from 86,400,000 ms
        // (one day) before now to one day after.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(now.getTime()), new Date(now.getTime() - 86_400_000L),
                new Date(now.getTime() + 86_400_000L), new X500Name(subject), subjectKeys.getPublic());
        // Basic constraints are marked critical and carry the ca flag; the issuer key must suit
        // SHA256withRSA.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    /**
     * Joins the parts in order; no parts give an empty array, and a null part throws.
     */
    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}

/*
 * Builds HMAC-SHA256 and AES-CBC objects whose keys come from one derivation: the SHA-256 of a
 * fixed prefix, the seed and the counter joined by hyphens. The same seed and counter therefore
 * always yield the same 32-byte key.
 */
package nl.galtatia.nfcjmrtd.utils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jmrtd.Util;

public class CryptoUtil {

    private static final Provider provider = Util.getBouncyCastleProvider();

    public static Mac createMac(String seed, int counter) throws GeneralSecurityException {
        byte[] k = deriveKey(seed, counter);
        SecretKeySpec key = new SecretKeySpec(k, "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(key);
        return mac;
    }

    public static Cipher createCipher(int mode, String seed, int counter)
            throws GeneralSecurityException {
        byte[] k = deriveKey(seed, counter);
        SecretKeySpec key = new SecretKeySpec(k, "AES");
        // The cipher comes from the Bouncy Castle provider, which supplies this PKCS7 padding
        // name; the Mac uses the default provider.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", provider);
        // The IV is 16 zero bytes, so decryption needs only the seed and counter.
        IvParameterSpec params = new IvParameterSpec(new byte[16]);
        cipher.init(mode, key, params);
        return cipher;
    }

    private static final byte[] deriveKey(String seed, int counter) throws GeneralSecurityException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return digest.digest((
                    "wIFREqUSrEEfmOLlseGBhCgsBqEPjwdk" + "-" + seed + "-"
                            + Integer.toString(counter)).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("No UTF-8!", e);
        }
    }

}

/*
 * Stand-in for the NFC chip of an identity document (there is no chip here): an electronic
 * passport, an ID card or an EU driving licence that answers, one APDU at a time, what a reader
 * sends through a card service (the ISO/IEC 7816-4 commands of ICAO Doc 9303 and ISO/IEC 18013-3).
 * It has no EF.CardAccess (so PACE is not offered) and answers: SELECT of the MF, of its applet and
 * of its files; GET CHALLENGE and MUTUAL AUTHENTICATE for BAC (passport, ID card: key seed from
 * document number, birth date and expiry date) or BAP (licence: key seed from the BAP string);
 * then, only under 3DES secure messaging, READ BINARY of EF.COM, EF.SOD and the data groups (by
 * file or short file identifier). Its files are made with jmrtd (the licence's DG1 in the layout
 * of ISO/IEC 18013-2) from the MRZ fields and face image the run gives, and EF.SOD is signed by the
 * run's DocumentSigner. A run reaches it through the IsoDep of a Tag (see the README).
 */
package nl.galtatia.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.imageio.ImageIO;

import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.util.Hex;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.jmrtd.Util;
import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

public final class DocumentChip {

    public static final byte[] ICAO_AID = { (byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01 };
    public static final byte[] EDL_AID = { (byte) 0xA0, 0x00, 0x00, 0x02, 0x48, 0x02, 0x00 };

    private static final int SW_OK = 0x9000;
    private static final int SW_WRONG_LENGTH = 0x6700;
    private static final int SW_SECURITY_STATUS_NOT_SATISFIED = 0x6982;
    private static final int SW_AUTHENTICATION_FAILED = 0x6300;
    private static final int SW_SM_DATA_OBJECTS_INCORRECT = 0x6988;
    private static final int SW_FILE_NOT_FOUND = 0x6A82;
    private static final int SW_WRONG_OFFSET = 0x6B00;
    private static final int SW_INS_NOT_SUPPORTED = 0x6D00;

    private final byte[] aid;
    private final byte[] keySeed;
    /** Files by file identifier; short file identifiers are the low five bits. */
    private final Map<Short, byte[]> files;
    private final SecureRandom random = new SecureRandom();

    private boolean appletSelected;
    private byte[] file;
    private byte[] rndIC;
    private SecretKey ksEnc;
    private SecretKey ksMac;
    private long ssc;
    private int commands;

    private DocumentChip(byte[] aid, byte[] keySeed, Map<Short, byte[]> files) {
        this.aid = aid;
        this.keySeed = keySeed;
        this.files = files;
    }

    /**
     * A passport (TD3 MRZ) or ID card (TD1 MRZ) holding EF.COM, DG1 (the MRZ), DG2 (the face) and
     * EF.SOD, with the BAC key of its MRZ.
     */
    public static DocumentChip icao(MRZInfo mrz, byte[] faceJpeg, DocumentSigner signer) {
        try {
            Map<Integer, byte[]> dataGroups = new TreeMap<>();
            dataGroups.put(1, new DG1File(mrz).getEncoded());
            dataGroups.put(2, new DG2File(Collections.singletonList(faceInfo(faceJpeg))).getEncoded());
            byte[] com = new COMFile("1.7", "4.0.0", new int[] { LDSFile.EF_DG1_TAG, LDSFile.EF_DG2_TAG }).getEncoded();
            Map<Short, byte[]> files = new HashMap<>();
            files.put((short) 0x011E, com);
            for (Map.Entry<Integer, byte[]> dataGroup : dataGroups.entrySet()) {
                files.put((short) (0x0100 | dataGroup.getKey()), dataGroup.getValue());
            }
            files.put((short) 0x011D, sod(dataGroups, signer));
            byte[] seed = Util.computeKeySeed(mrz.getDocumentNumber(), mrz.getDateOfBirth(), mrz.getDateOfExpiry(), "SHA-1", true);
            return new DocumentChip(ICAO_AID, seed, files);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Could not make the chip's files", e);
        }
    }

    /**
     * An EU driving licence holding EF.COM, DG1 (holder, licence and categories, dates ddMMyyyy,
     * categories as "category;dateOfIssue;dateOfExpiry;;;"), DG6 (the face) and EF.SOD, with the
     * BAP key of the given string.
     */
    public static DocumentChip drivingLicence(String bapString, String country, String documentNumber,
            String lastName, String givenNames, String dateOfBirth, String placeOfBirth, String dateOfIssue,
            String dateOfExpiry, String issuingAuthority, List<String> categories, byte[] faceJpeg,
            DocumentSigner signer) {
        try {
            ByteArrayOutputStream demographic = new ByteArrayOutputStream();
            demographic.write(tlv(0x5F03, text(country)));
            demographic.write(tlv(0x5F04, text(lastName)));
            demographic.write(tlv(0x5F05, text(givenNames)));
            demographic.write(tlv(0x5F06, Hex.hexStringToBytes(dateOfBirth)));
            demographic.write(tlv(0x5F07, text(placeOfBirth)));
            demographic.write(tlv(0x5F0A, Hex.hexStringToBytes(dateOfIssue)));
            demographic.write(tlv(0x5F0B, Hex.hexStringToBytes(dateOfExpiry)));
            demographic.write(tlv(0x5F0C, text(issuingAuthority)));
            demographic.write(tlv(0x5F0E, text(documentNumber)));
            ByteArrayOutputStream categoryList = new ByteArrayOutputStream();
            for (String category : categories) {
                categoryList.write(tlv(0x87, text(category)));
            }
            ByteArrayOutputStream dg1 = new ByteArrayOutputStream();
            dg1.write(tlv(0x5F01, text(country + "-" + documentNumber)));
            dg1.write(tlv(0x5F02, demographic.toByteArray()));
            dg1.write(tlv(0x7F63, categoryList.toByteArray()));

            Map<Integer, byte[]> dataGroups = new TreeMap<>();
            dataGroups.put(1, tlv(0x61, dg1.toByteArray()));
            dataGroups.put(6, new DG2File(Collections.singletonList(faceInfo(faceJpeg))).getEncoded());
            byte[] com = tlv(0x60, concat(tlv(0x5F01, text("0100")), tlv(0x5C, new byte[] { 0x61, 0x75 })));
            Map<Short, byte[]> files = new HashMap<>();
            files.put((short) 0x001E, com);
            for (Map.Entry<Integer, byte[]> dataGroup : dataGroups.entrySet()) {
                files.put((short) (int) dataGroup.getKey(), dataGroup.getValue());
            }
            files.put((short) 0x001D, sod(dataGroups, signer));
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(bapString.getBytes(StandardCharsets.UTF_8));
            return new DocumentChip(EDL_AID, Arrays.copyOf(hash, 16), files);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Could not make the chip's files", e);
        }
    }

    /** Overwrites a byte of a data group after EF.SOD was signed, so that its hash no longer matches. */
    public void tamperWithDataGroup(int number) {
        short fid = aid == ICAO_AID ? (short) (0x0100 | number) : (short) number;
        byte[] content = files.get(fid);
        content[content.length - 1] ^= 0x01;
    }

    /** The number of APDUs answered so far. */
    public synchronized int commandCount() {
        return commands;
    }

    /**
     * Answers one command APDU with a response APDU (data and status word).
     */
    public synchronized byte[] transceive(byte[] apdu) {
        commands++;
        CommandAPDU command = new CommandAPDU(apdu);
        try {
            if ((command.getCLA() & 0x0C) == 0x0C) {
                return secureMessaging(command);
            }
            // Any plain command ends the secure messaging session.
            ksEnc = null;
            ksMac = null;
            Response response = process(command, false);
            return concat(response.data, sw(response.sw));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Response process(CommandAPDU command, boolean secured) throws GeneralSecurityException {
        switch (command.getINS()) {
        case 0xA4:
            return select(command, secured);
        case 0x84:
            if (!appletSelected) {
                return new Response(SW_SECURITY_STATUS_NOT_SATISFIED);
            }
            rndIC = new byte[8];
            random.nextBytes(rndIC);
            return new Response(rndIC.clone(), SW_OK);
        case 0x82:
            return mutualAuthenticate(command.getData());
        case 0xB0:
            return readBinary(command, secured);
        default:
            return new Response(SW_INS_NOT_SUPPORTED);
        }
    }

    private Response select(CommandAPDU command, boolean secured) {
        byte[] data = command.getData();
        switch (command.getP1()) {
        case 0x04:
            appletSelected = Arrays.equals(aid, data);
            file = null;
            return new Response(appletSelected ? SW_OK : SW_FILE_NOT_FOUND);
        case 0x00:
            if (data.length == 0 || (data.length == 2 && data[0] == 0x3F && data[1] == 0x00)) {
                appletSelected = false;
                file = null;
                return new Response(SW_OK);
            }
            // fall through: a file by its identifier
        case 0x02:
            if (data.length != 2) {
                return new Response(SW_WRONG_LENGTH);
            }
            return selectFile((short) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF)), secured);
        default:
            return new Response(SW_FILE_NOT_FOUND);
        }
    }

    private Response selectFile(short fid, boolean secured) {
        byte[] content = appletSelected ? files.get(fid) : null;
        if (content == null) {
            return new Response(SW_FILE_NOT_FOUND);
        }
        if (!secured) {
            return new Response(SW_SECURITY_STATUS_NOT_SATISFIED);
        }
        file = content;
        return new Response(SW_OK);
    }

    private Response readBinary(CommandAPDU command, boolean secured) {
        int offset;
        if ((command.getP1() & 0x80) != 0) {
            int sfi = command.getP1() & 0x1F;
            Response selected = selectFile((short) (aid == ICAO_AID ? 0x0100 | sfi : sfi), secured);
            if (selected.sw != SW_OK) {
                return selected;
            }
            offset = command.getP2();
        } else {
            if (file == null) {
                return new Response(secured ? SW_FILE_NOT_FOUND : SW_SECURITY_STATUS_NOT_SATISFIED);
            }
            offset = ((command.getP1() & 0x7F) << 8) | command.getP2();
        }
        if (offset > file.length) {
            return new Response(SW_WRONG_OFFSET);
        }
        // A READ BINARY with no Le field has an Ne of 0 and still gets up to 256 bytes here. Under
        // ISO/IEC 7816-4, a missing Le means no response data is expected, so a real chip sends
        // none.
        int length = Math.min(command.getNe() == 0 ? 256 : command.getNe(), file.length - offset);
        return new Response(Arrays.copyOfRange(file, offset, offset + length), SW_OK);
    }

    /** BAC or BAP: the terminal proves it knows the key, and both sides derive session keys. */
    private Response mutualAuthenticate(byte[] data) throws GeneralSecurityException {
        if (rndIC == null || data.length != 40) {
            return new Response(SW_SECURITY_STATUS_NOT_SATISFIED);
        }
        SecretKey kEnc = Util.deriveKey(keySeed, Util.ENC_MODE);
        SecretKey kMac = Util.deriveKey(keySeed, Util.MAC_MODE);
        byte[] eIFD = Arrays.copyOf(data, 32);
        if (!Arrays.equals(mac(kMac, Util.pad(eIFD, 8)), Arrays.copyOfRange(data, 32, 40))) {
            rndIC = null;
            return new Response(SW_AUTHENTICATION_FAILED);
        }
        byte[] s = cipher(Cipher.DECRYPT_MODE, kEnc, eIFD);
        byte[] rndIFD = Arrays.copyOf(s, 8);
        if (!Arrays.equals(rndIC, Arrays.copyOfRange(s, 8, 16))) {
            rndIC = null;
            return new Response(SW_AUTHENTICATION_FAILED);
        }
        byte[] kIFD = Arrays.copyOfRange(s, 16, 32);
        byte[] kIC = new byte[16];
        random.nextBytes(kIC);
        byte[] eIC = cipher(Cipher.ENCRYPT_MODE, kEnc, concat(rndIC, rndIFD, kIC));
        byte[] sessionSeed = new byte[16];
        for (int i = 0; i < 16; i++) {
            sessionSeed[i] = (byte) (kIFD[i] ^ kIC[i]);
        }
        ksEnc = Util.deriveKey(sessionSeed, Util.ENC_MODE);
        ksMac = Util.deriveKey(sessionSeed, Util.MAC_MODE);
        ssc = 0;
        for (int i = 4; i < 8; i++) {
            ssc = (ssc << 8) | (rndIC[i] & 0xFF);
        }
        for (int i = 4; i < 8; i++) {
            ssc = (ssc << 8) | (rndIFD[i] & 0xFF);
        }
        rndIC = null;
        return new Response(concat(eIC, mac(kMac, Util.pad(eIC, 8))), SW_OK);
    }

    /** Unwraps a secure messaging command, runs it and wraps its response. */
    private byte[] secureMessaging(CommandAPDU command) throws GeneralSecurityException {
        if (ksEnc == null) {
            return sw(SW_SECURITY_STATUS_NOT_SATISFIED);
        }
        byte[] data = command.getData();
        byte[] do87 = new byte[0];
        byte[] do97 = new byte[0];
        byte[] do8E = null;
        int i = 0;
        while (i < data.length) {
            int tag = data[i] & 0xFF;
            int lengthBytes = (data[i + 1] & 0x80) != 0 ? 1 + (data[i + 1] & 0x7F) : 1;
            int length = lengthBytes == 1 ? data[i + 1] & 0xFF : new java.math.BigInteger(1, Arrays.copyOfRange(data, i + 2, i + 1 + lengthBytes)).intValue();
            int end = i + 1 + lengthBytes + length;
            byte[] object = Arrays.copyOfRange(data, i, end);
            if (tag == 0x87) {
                do87 = object;
            } else if (tag == 0x97) {
                do97 = object;
            } else if (tag == 0x8E) {
                do8E = Arrays.copyOfRange(data, end - length, end);
            }
            i = end;
        }
        ssc++;
        byte[] header = { (byte) command.getCLA(), (byte) command.getINS(), (byte) command.getP1(), (byte) command.getP2() };
        byte[] macInput = Util.pad(concat(sscBytes(), Util.pad(header, 8), do87, do97), 8);
        if (do8E == null || !Arrays.equals(do8E, mac(ksMac, macInput))) {
            ksEnc = null;
            ksMac = null;
            return sw(SW_SM_DATA_OBJECTS_INCORRECT);
        }
        byte[] plainData = new byte[0];
        if (do87.length > 0) {
            int valueStart = do87.length - lengthOfValue(do87) + 1;
            try {
                plainData = Util.unpad(cipher(Cipher.DECRYPT_MODE, ksEnc, Arrays.copyOfRange(do87, valueStart, do87.length)));
            } catch (javax.crypto.BadPaddingException e) {
                return sw(SW_SM_DATA_OBJECTS_INCORRECT);
            }
        }
        int ne = do97.length == 0 ? 0 : do97.length == 3 ? (do97[2] & 0xFF) : ((do97[2] & 0xFF) << 8) | (do97[3] & 0xFF);
        if (do97.length == 3 && ne == 0) {
            ne = 256;
        }
        byte[] inner = ne > 0
            ? new CommandAPDU(0x00, command.getINS(), command.getP1(), command.getP2(), plainData, ne).getBytes()
            : new CommandAPDU(0x00, command.getINS(), command.getP1(), command.getP2(), plainData).getBytes();
        Response response = process(new CommandAPDU(inner), true);

        ssc++;
        byte[] responseDo87 = new byte[0];
        if (response.data.length > 0) {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, ksEnc, Util.pad(response.data, 8));
            responseDo87 = tlv(0x87, concat(new byte[] { 0x01 }, encrypted));
        }
        byte[] do99 = tlv(0x99, sw(response.sw));
        byte[] responseMac = mac(ksMac, Util.pad(concat(sscBytes(), responseDo87, do99), 8));
        // The command's own status word travels only inside DO'99'. The status word at the very
        // end is always 9000, even when DO'99' holds an error. A Doc 9303 chip repeats the
        // command's status word there instead.
        return concat(responseDo87, do99, tlv(0x8E, responseMac), sw(SW_OK));
    }

    private static int lengthOfValue(byte[] object) {
        int first = object[1] & 0xFF;
        if ((first & 0x80) == 0) {
            return first;
        }
        int length = 0;
        for (int i = 0; i < (first & 0x7F); i++) {
            length = (length << 8) | (object[2 + i] & 0xFF);
        }
        return length;
    }

    private byte[] sscBytes() {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (ssc >>> (56 - 8 * i));
        }
        return bytes;
    }

    private static byte[] cipher(int mode, SecretKey key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, key, new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    /** The retail MAC (ISO/IEC 9797-1 algorithm 3 with DES) of data already padded. */
    private static byte[] mac(SecretKey key, byte[] paddedData) {
        ISO9797Alg3Mac mac = new ISO9797Alg3Mac(new DESEngine());
        mac.init(new KeyParameter(Arrays.copyOf(key.getEncoded(), 16)));
        mac.update(paddedData, 0, paddedData.length);
        byte[] result = new byte[8];
        mac.doFinal(result, 0);
        return result;
    }

    private static FaceInfo faceInfo(byte[] jpeg) throws IOException {
        java.awt.image.BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        if (image == null) {
            throw new IOException("The face image is not a readable image");
        }
        FaceImageInfo imageInfo = new FaceImageInfo(net.sf.scuba.data.Gender.UNSPECIFIED, FaceImageInfo.EyeColor.UNSPECIFIED,
            0, FaceImageInfo.HAIR_COLOR_UNSPECIFIED, FaceImageInfo.EXPRESSION_UNSPECIFIED, new int[3], new int[3],
            FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24,
            FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0, new FaceImageInfo.FeaturePoint[0],
            image.getWidth(), image.getHeight(), new ByteArrayInputStream(jpeg), jpeg.length,
            FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        return new FaceInfo(Collections.singletonList(imageInfo));
    }

    private static byte[] sod(Map<Integer, byte[]> dataGroups, DocumentSigner signer) throws GeneralSecurityException {
        Map<Integer, byte[]> hashes = new TreeMap<>();
        for (Map.Entry<Integer, byte[]> dataGroup : dataGroups.entrySet()) {
            hashes.put(dataGroup.getKey(), MessageDigest.getInstance("SHA-256").digest(dataGroup.getValue()));
        }
        return new SODFile("SHA-256", "SHA256withRSA", hashes, signer.privateKey(), signer.certificate()).getEncoded();
    }

    private static byte[] text(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xFF) {
            out.write(tag >>> 8);
        }
        out.write(tag & 0xFF);
        if (value.length < 0x80) {
            out.write(value.length);
        } else if (value.length <= 0xFF) {
            out.write(0x81);
            out.write(value.length);
        } else {
            out.write(0x82);
            out.write(value.length >>> 8);
            out.write(value.length & 0xFF);
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private static byte[] sw(int sw) {
        return new byte[] { (byte) (sw >>> 8), (byte) sw };
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static final class Response {
        final byte[] data;
        final int sw;

        Response(int sw) {
            this(new byte[0], sw);
        }

        Response(byte[] data, int sw) {
            this.data = data;
            this.sw = sw;
        }
    }
}

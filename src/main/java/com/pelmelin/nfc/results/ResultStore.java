package com.pelmelin.nfc.results;

import android.graphics.Bitmap;

import com.pelmelin.core.ReadIDData;

import nl.galtatia.mrtd.model.ReadIDSession;

/**
 * Puts the outcome of a chip reading into the store, replacing an earlier NFC result.
 */
public class ResultStore {

    /**
     * Either image may be null and is stored exactly as passed.
     */
    public static void store(ReadIDSession session, Bitmap faceImage, Bitmap signatureImage) {
        ReadIDData.setResult(new NFCResult(session, faceImage, signatureImage));
    }
}

package com.pelmelin.nfc.results;

import android.graphics.Bitmap;

import com.pelmelin.core.results.BaseResult;

import nl.galtatia.mrtd.model.ReadIDSession;

/**
 * Result of a chip reading: the session with its document content, and the face and signature
 * images decoded from it (null when the chip holds none or images are not read).
 */
public class NFCResult extends BaseResult {

    private final Bitmap faceImage;
    private final Bitmap signatureImage;

    /**
     * Package-private, so results can only be built inside this package, as ResultStore.store
     * does.
     */
    NFCResult(ReadIDSession readIDSession, Bitmap faceImage, Bitmap signatureImage) {
        super(readIDSession);

        this.faceImage = faceImage;
        this.signatureImage = signatureImage;
    }

    /**
     * Null when the chip holds no face image or images are not read; check before drawing.
     */
    public Bitmap getFaceImage() {
        return faceImage;
    }

    public Bitmap getSignatureImage() {
        return signatureImage;
    }
}

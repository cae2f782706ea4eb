/*
 * Handles the retry button after a failed image download. It clears the fragment's errorHandled
 * flag so a later failure can prompt again, then reloads both the face and the signature image
 * from the same session.
 */
package com.pelmelin.nfc.fragments;

import android.content.DialogInterface;

class ImageRetryListener implements DialogInterface.OnClickListener {
    final ImageErrorHandler errorHandler;

    ImageRetryListener(ImageErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        errorHandler.fragment.errorHandled = false;
        errorHandler.fragment.loadImage(errorHandler.session, NfcReadFragment.ImageType2.FACE);
        errorHandler.fragment.loadImage(errorHandler.session, NfcReadFragment.ImageType2.SIGNATURE);
    }
}

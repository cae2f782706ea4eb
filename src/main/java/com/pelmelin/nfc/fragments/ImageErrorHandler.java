/*
 * Handles a failed face or signature image download for NfcReadFragment. It logs the failure. Only
 * while the fragment's shared errorHandled flag is still clear, it sets that flag and asks the
 * fragment to show the error with a retry listener, so two failing downloads lead to one prompt.
 */
package com.pelmelin.nfc.fragments;

import com.pelmelin.core.utils.LogUtils;

import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.util.ErrorHandler;

class ImageErrorHandler implements ErrorHandler {
    final NfcReadFragment fragment;
    final NfcReadFragment.ImageType2 imageType;
    final ReadIDSession session;

    ImageErrorHandler(
            NfcReadFragment fragment,
            NfcReadFragment.ImageType2 imageType,
            ReadIDSession session
    ) {
        this.fragment = fragment;
        this.imageType = imageType;
        this.session = session;
    }

    @Override
    public void onError(Throwable e) {
        LogUtils.w("nfc_read", "Requesting " + imageType + " image failed.", e);

        if (!fragment.errorHandled) {
            fragment.errorHandled = true;

            final ImageRetryListener listener = new ImageRetryListener(this);
            fragment.handleError(e, listener, true);
        }
    }
}

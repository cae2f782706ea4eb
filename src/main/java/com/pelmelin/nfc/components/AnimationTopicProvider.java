/*
 * A lazily created, process-wide AnimationTopic for the NFC reading step. It shows a
 * TouchToReadInstruction as its instruction view and forwards to NfcReadFragment. It has no back
 * page and returns 0 for image and text resources. It builds preference keys per document type.
 */
package com.pelmelin.nfc.components;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.pelmelin.core.animations.InstructionView;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.core.interfaces.AnimationTopic;
import com.pelmelin.nfc.fragments.NfcReadFragment;
import com.pelmelin.nfc.instruction.TouchToReadInstruction;

import java.io.Serializable;

public class AnimationTopicProvider implements AnimationTopic, Serializable {
    private static AnimationTopic mInstance = null;

    private AnimationTopicProvider() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance, which every
     * later call returns.
     */
    public static synchronized AnimationTopic getTopic() {
        if (mInstance == null)
            mInstance = new AnimationTopicProvider();

        return mInstance;
    }

    @Override
    public int getImageId(InternalDocumentType documentType) {
        return 0;
    }

    @Override
    public int getTextId(InternalDocumentType documentType) {
        return 0;
    }

    @Override
    public InstructionView getInstructionView(Context context) {
        // A new instruction view is built on each call and bound to the caller's context.
        return new TouchToReadInstruction(context);
    }

    @Override
    public Class<? extends Fragment> goBackToPage() {
        return null;
    }

    @Override
    public Class<? extends Fragment> goToPage() {
        return NfcReadFragment.class;
    }

    @Override
    public String getPreferencesKey(InternalDocumentType documentType) {
        // The document type's string form is appended, so a type printing as PASSPORT gives
        // "preferences_nfc_key_PASSPORT"; a null type gives "preferences_nfc_key_null".
        return "preferences_nfc_key_" + documentType;
    }
}

package com.pelmelin.core.interfaces;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.pelmelin.core.animations.InstructionView;
import com.pelmelin.core.configuration.InternalDocumentType;

/**
 * Supplies per-document-type resources and navigation targets for one instruction animation;
 * implementations are looked up in InstructionsUtils by their preferences key.
 */
public interface AnimationTopic {

    /**
     * Get image id by document type.
     *
     * @param documentType InternalDocumentType.
     * @return Image id.
     */
    int getImageId(InternalDocumentType documentType);

    /**
     * Get instruction view for the animation.
     *
     * @param context Context for view creation.
     * @return InstructionView.
     */
    InstructionView getInstructionView(Context context);

    /**
     * Get preferences key by document type.
     *
     * @param documentType InternalDocumentType.
     * @return Preferences key.
     */
    String getPreferencesKey(InternalDocumentType documentType);

    /**
     * Get text id by document type.
     *
     * @param documentType InternalDocumentType.
     * @return Text id.
     */
    int getTextId(InternalDocumentType documentType);

    /**
     * Get fragment class to go back to.
     *
     * @return Fragment class.
     */
    Class<? extends Fragment> goBackToPage();

    /**
     * Get next fragment class.
     *
     * @return Fragment class.
     */
    Class<? extends Fragment> goToPage();
}

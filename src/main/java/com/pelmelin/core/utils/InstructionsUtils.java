package com.pelmelin.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelmelin.core.configuration.Configuration;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.core.interfaces.AnimationTopic;

/**
 * Tracks which instruction topics the user has already acknowledged, per document type, in shared
 * preferences.
 */
public class InstructionsUtils {

    private static final String PREFERENCES_NAME = "high_level_preferences";

    /**
     * Check if the user has understood instructions topic
     * for passed document type.
     *
     * @param context Context
     * @param topic Passed instruction topic.
     * @param documentType Passed document type.
     * @return True if the user has understood instructions topic; False otherwise
     */
    private static boolean hasUserUnderstoodInstructions(
            Context context,
            AnimationTopic topic,
            InternalDocumentType documentType
    ) {
        // Null input counts as "not understood", so the instructions would still be shown.
        if (context == null || topic == null || documentType == null){
            return false;
        }

        SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE
        );

        return preferences.getBoolean(topic.getPreferencesKey(documentType), false);
    }

    /**
     * Check if the instructions should be shown
     * by passed topic, for passed document type.
     *
     * @param context Context
     * @param config Configuration
     * @param topic Passed instruction topic.
     * @param documentType Passed document type.
     * @return True if the instruction topic should be shown; False otherwise.
     */
    public static boolean shouldShowInstructions(
            Context context,
            Configuration config,
            AnimationTopic topic,
            InternalDocumentType documentType
    ) {
        // Null input disables showing, unlike the helper above.
        if (context == null || config == null || topic == null || documentType == null){
            return false;
        }

        // The master switch wins; if instructions always show, the stored acknowledgement is
        // ignored.
        return config.isShowInstructionsEnabled() &&
                (config.isShowInstructionsAlwaysEnabled() ||
                !hasUserUnderstoodInstructions(context, topic, documentType));
    }

    /**
     * Store boolean for user understood instructions for passed topic
     * and document type.
     *
     * @param context Context
     * @param topic Passed instruction topic.
     * @param documentType Passed document type.
     */
    public static void storeUserUnderstoodInstructions(
            Context context,
            AnimationTopic topic,
            InternalDocumentType documentType
    ) {
        if (context == null || topic == null || documentType == null){
            return;
        }

        // Uses the same preference file and key as hasUserUnderstoodInstructions, so the two must
        // stay in step.
        SharedPreferences.Editor editor = context.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE
        ).edit();

        editor.putBoolean(topic.getPreferencesKey(documentType), true);
        // apply() writes asynchronously; the in-memory value is visible at once to later reads.
        editor.apply();
    }
}

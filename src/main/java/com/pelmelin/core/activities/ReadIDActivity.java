/*
 * Decides, when the activity is first created, whether the flow opens with the MRZ scanning step
 * or the NFC reading step, based on the configurations and access key held in ReadIDData. onCreate
 * picks the branch. startMrzProcess then chooses between the document selection screen, the
 * instruction animation or the scanner. startNfcProcess fills in the access key and document info
 * before opening the NFC fragment. Both start methods store the internal document type in
 * ReadIDData when they go straight to a document step, and throw IllegalStateException on missing
 * configuration or key, which onCreate turns into a SESSION_EXPIRED error and a cancel.
 */
package com.pelmelin.core.activities;

import android.os.Bundle;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.configuration.Configuration;
import com.pelmelin.core.configuration.DocumentType;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.core.configuration.MRZConfiguration;
import com.pelmelin.core.configuration.NFCConfiguration;
import com.pelmelin.core.events.MRZProcessStarted;
import com.pelmelin.core.events.NFCProcessStarted;
import com.pelmelin.core.interfaces.AnimationTopic;
import com.pelmelin.core.results.ErrorCode;
import com.pelmelin.core.results.NFCAccessKey;
import com.pelmelin.core.utils.DocumentTypeUtils;
import com.pelmelin.core.utils.InstructionsUtils;
import com.pelmelin.core.utils.LogUtils;
import com.pelmelin.core.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * ReadIDActivity that extends {@link BaseActivity}.
 * It takes care if we need to start with MRZProcess or with NFCProcess.
 */
public class ReadIDActivity extends BaseActivity {

    private static final String TAG = "ReadIDActivity";

    private void startMrzProcess() {
        // The start event is tracked before the null check, so it is recorded even when the method
        // then throws.
        trackEvent(new MRZProcessStarted());

        MRZConfiguration mrzConfiguration = ReadIDData.getMRZConfiguration();

        if (mrzConfiguration == null) {
            throw new IllegalStateException("MRZConfiguration should not be null!");
        }

        Class fragmentClass;

        List<DocumentType> shownDocumentTypeButtons = mrzConfiguration.getShownDocumentTypeButtons();
        List<DocumentType> allowedDocumentTypes = mrzConfiguration.getAllowedDocumentTypes();

        // For example, one shown button goes straight on whatever the allowed list holds; no shown
        // buttons with allowed [A, B] goes straight on with A; two shown buttons, or both lists
        // empty, fall to the selection screen.
        if (shownDocumentTypeButtons.size() == 1 ||
                (shownDocumentTypeButtons.isEmpty() && !allowedDocumentTypes.isEmpty())) {
            // go straight to the MRZFragment
            // only one visible document type, or none shown while allowed document types exist

            InternalDocumentType documentType;
            if (shownDocumentTypeButtons.size() == 1) {
                documentType = DocumentTypeUtils.parse(shownDocumentTypeButtons.get(0));
            } else {
                // shownDocumentTypeButtons is empty
                // -> take the first allowed document type
                documentType = DocumentTypeUtils.parse(allowedDocumentTypes.get(0));
            }

            // Only the direct branch stores a document type here; the selection branch leaves it
            // unset.
            ReadIDData.setInternalDocumentType(documentType);

            Configuration configuration = ReadIDData.getConfiguration();

            try {
                // The topic is looked up by class name through reflection; a failure inside the
                // invoked method arrives as InvocationTargetException and is rethrown as
                // IllegalStateException so onCreate cancels the flow.
                AnimationTopic animationTopic = ReflectionUtils.invokeStaticMethod("com.pelmelin.mrz.components.MRZAnimationTopic", "getInstance", AnimationTopic.class, null, null, true);
                // Without a Configuration the instructions are skipped and the scanner opens
                // directly.
                if (configuration != null && InstructionsUtils.shouldShowInstructions(this, configuration, animationTopic, documentType)) {
                    fragmentClass = ReflectionUtils.getFragmentClass(ReflectionUtils.MRZFragment.MRZ_ANIMATION);
                } else {
                    fragmentClass = ReflectionUtils.getFragmentClass(ReflectionUtils.MRZFragment.MRZ);
                }
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Unable to get MRZ animation topic!");
            }

        } else {
            // display MRZDocumentSelection
            // more than one visible document type, or no document types at all

            fragmentClass = ReflectionUtils.getFragmentClass(ReflectionUtils.MRZFragment.DOCUMENT_SELECTION);
        }

        goTo(fragmentClass, true, null, false);
    }

    private void startNfcProcess() {
        NFCConfiguration nfcConfiguration = ReadIDData.getNFCConfiguration();

        if (nfcConfiguration == null) {
            throw new IllegalStateException("NFCConfiguration should not be null!");
        }

        // Unlike the MRZ path, the start event is tracked only once the configuration is known to
        // be present.
        trackEvent(new NFCProcessStarted());

        // A key in the configuration replaces any key already stored; otherwise the stored key is
        // kept.
        if (nfcConfiguration.getNFCAccessKey() != null) {
            ReadIDData.setNFCAccessKey(nfcConfiguration.getNFCAccessKey());
        }

        // Document info from the configuration is used only when none is stored yet, so existing
        // info takes precedence.
        if (ReadIDData.getDocumentInfo() == null) {
            ReadIDData.setDocumentInfo(nfcConfiguration.getDocumentInfo());
        }

        NFCAccessKey nfcKey = ReadIDData.getNFCAccessKey();

        // Reached when neither the configuration nor an earlier step supplied a key.
        if (nfcKey == null) {
            throw new IllegalStateException("NFC access key is not set!");
        }
        // The document type comes from the access key, not from the configuration.
        ReadIDData.setInternalDocumentType(DocumentTypeUtils.parse(nfcKey.getDocumentType()));

        Class nfcFragmentClass = ReflectionUtils.getFragmentClass(ReflectionUtils.NFCFragment.NFC);
        goTo(nfcFragmentClass, true, null, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation from saved state the flow is not started again, so navigation does not
        // start over.
        if (savedInstanceState == null) {

            try {
                MRZConfiguration mrzConfiguration = ReadIDData.getMRZConfiguration();
                NFCConfiguration nfcConfiguration = ReadIDData.getNFCConfiguration();

                // For example, MRZ configuration plus NFC configuration without any key goes to
                // MRZ; with a key in either place it goes to NFC. No MRZ configuration but an NFC
                // one also goes to NFC, which throws there if no key exists.
                if (mrzConfiguration != null &&
                        (nfcConfiguration == null || (nfcConfiguration.getNFCAccessKey() == null && ReadIDData.getNFCAccessKey() == null))) {
                    // start MRZProcess since NFCConfiguration does not contain NFCAccessKey and there is no saved one
                    startMrzProcess();
                } else if (nfcConfiguration != null) {
                    // start NFCProcess
                    startNfcProcess();
                } else {
                    // Neither configuration exists, reported with the same error code as a failed
                    // start.
                    LogUtils.e(TAG, "MRZConfiguration or NFCConfiguration should not be null!");
                    ReadIDData.setError(ErrorCode.SESSION_EXPIRED);
                    cancel();
                }
            } catch (IllegalStateException e) {
                // Exception thrown in one of the "start" methods, cancelling flow
                LogUtils.e(TAG, "IllegalStateException with message - " + e.getMessage());
                ReadIDData.setError(ErrorCode.SESSION_EXPIRED);
                cancel();
            }
        }
    }
}

/*
 * Collects the options for the MRZ scanning step: result and correctness modes, which images and
 * texts are shown, the OCR timeout, diligence, and the document types offered and allowed. The
 * constructor sets defaults, each setter stores its argument and returns this for chaining, and
 * getters read the values back. The two document-type lists share one rule: a null list, or one
 * holding a null element, is stored as null, and the matching getter turns that into a new empty
 * list, so callers never receive null from them.
 */
package com.pelmelin.core.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MRZConfiguration implements Serializable {

    private MRZResultMode mrzResultMode;
    private MRZCorrectnessMode mrzCorrectnessMode;
    private boolean showMRZFieldImagesEnabled;
    private boolean showMRZTextEnabled;
    private boolean showMRZImageEnabled;
    private boolean showVIZImageEnabled;
    private boolean showOCRScanTimeEnabled;
    private boolean touchToFocusEnabled;
    private boolean manualInputEnabled;
    private long ocrTimeout;
    /**
     * The document types shown as buttons, which default to passport and ID card.
     */
    private List<DocumentType> documentTypeButtons;
    /**
     * Starts empty. An empty result from getAllowedDocumentTypes looks the same whether the list
     * was set empty or reset to null.
     */
    private List<DocumentType> allowedDocumentTypes;
    private boolean checkMRZFieldScoresEnabled;
    private boolean checkMRZCheckDigitsEnabled;
    private boolean checkMRZAssumptionsEnabled;
    private Diligence diligence;
    private boolean commitSessionEnabled;

    public MRZConfiguration() {
        mrzResultMode = MRZResultMode.ALL;
        mrzCorrectnessMode = MRZCorrectnessMode.ALL;
        showMRZFieldImagesEnabled = false;
        showMRZTextEnabled = false;
        showMRZImageEnabled = false;
        showVIZImageEnabled = false;
        showOCRScanTimeEnabled = false;
        touchToFocusEnabled = true;
        manualInputEnabled = false;
        // The OCR timeout defaults to 0, and its setter takes any long without a check.
        ocrTimeout = 0;
        checkMRZFieldScoresEnabled = true;
        checkMRZCheckDigitsEnabled = true;
        checkMRZAssumptionsEnabled = true;
        diligence = Diligence.MEDIUM;
        commitSessionEnabled = false;
        // The default is a mutable ArrayList, so the default button list can be changed through
        // the reference the getter returns.
        documentTypeButtons = new ArrayList<>();
        documentTypeButtons.add(DocumentType.PASSPORT);
        documentTypeButtons.add(DocumentType.ID_CARD);
        allowedDocumentTypes = new ArrayList<>();
    }

    public MRZConfiguration setAllowedDocumentTypes(List<DocumentType> allowedDocumentTypes) {
        // A single null element discards the whole list rather than filtering it out: [PASSPORT,
        // null] is stored as null and reads back as an empty list.
        if (allowedDocumentTypes == null || allowedDocumentTypes.contains(null)) {
            this.allowedDocumentTypes = null;
        }
        else {
            // The caller's list is kept by reference, not copied, so later changes the caller
            // makes to it show through the getter.
            this.allowedDocumentTypes = allowedDocumentTypes;
        }
        return this;
    }

    public MRZConfiguration setAllowedDocumentTypes(DocumentType... documentTypes) {
        List<DocumentType> documentTypesList = null;
        if (documentTypes != null) {
            // Arrays.asList wraps the array in a fixed-size list, so add or remove on the list the
            // getter later returns throws UnsupportedOperationException. Calling with no arguments
            // gives an empty list, and an explicit null array gives null.
            documentTypesList = Arrays.asList(documentTypes);
        }
        return setAllowedDocumentTypes(documentTypesList);
    }

    public MRZConfiguration setCheckMRZAssumptionsEnabled(boolean checkMrzAssumptionsEnabled) {
        checkMRZAssumptionsEnabled = checkMrzAssumptionsEnabled;
        return this;
    }

    public MRZConfiguration setCheckMRZCheckDigitsEnabled(boolean checkMrzCheckDigitsEnabled) {
        checkMRZCheckDigitsEnabled = checkMrzCheckDigitsEnabled;
        return this;
    }

    public MRZConfiguration setCheckMRZFieldScoresEnabled(boolean checkMrzFieldScoresEnabled) {
        checkMRZFieldScoresEnabled = checkMrzFieldScoresEnabled;
        return this;
    }

    public MRZConfiguration setCommitSessionEnabled(boolean commitSessionEnabled) {
        this.commitSessionEnabled = commitSessionEnabled;
        return this;
    }

    public MRZConfiguration setDiligence(Diligence diligence) {
        this.diligence = diligence;
        return this;
    }

    public MRZConfiguration setMRZCorrectnessMode(MRZCorrectnessMode mrzCorrectnessMode) {
        this.mrzCorrectnessMode = mrzCorrectnessMode;
        return this;
    }

    public MRZConfiguration setMRZResultMode(MRZResultMode mrzResultMode) {
        this.mrzResultMode = mrzResultMode;
        return this;
    }

    public MRZConfiguration setManualInputEnabled(boolean manualInputEnabled) {
        this.manualInputEnabled = manualInputEnabled;
        return this;
    }

    public MRZConfiguration setOCRTimeout(long ocrTimeout) {
        this.ocrTimeout = ocrTimeout;
        return this;
    }

    public MRZConfiguration setShowMRZFieldImagesEnabled(boolean showMRZFieldImagesEnabled) {
        this.showMRZFieldImagesEnabled = showMRZFieldImagesEnabled;
        return this;
    }

    public MRZConfiguration setShowMRZImageEnabled(boolean showMRZImageEnabled) {
        this.showMRZImageEnabled = showMRZImageEnabled;
        return this;
    }

    public MRZConfiguration setShowMRZTextEnabled(boolean showMRZTextEnabled) {
        this.showMRZTextEnabled = showMRZTextEnabled;
        return this;
    }

    public MRZConfiguration setShowOCRScanTimeEnabled(boolean showOCRScanTimeEnabled) {
        this.showOCRScanTimeEnabled = showOCRScanTimeEnabled;
        return this;
    }

    public MRZConfiguration setShowVIZImageEnabled(boolean showVIZImageEnabled) {
        this.showVIZImageEnabled = showVIZImageEnabled;
        return this;
    }

    public MRZConfiguration setShownDocumentTypeButtons(List<DocumentType> documentTypeButtons) {
        // Same rule as setAllowedDocumentTypes: a null list or any null element stores null, which
        // getShownDocumentTypeButtons returns as an empty list.
        if (documentTypeButtons == null || documentTypeButtons.contains(null)) {
            this.documentTypeButtons = null;
        }
        else {
            this.documentTypeButtons = documentTypeButtons;
        }
        return this;
    }

    /**
     * The varargs form wraps the array with Arrays.asList and reuses the list setter, so the null
     * checks live in one place.
     */
    public MRZConfiguration setShownDocumentTypeButtons(DocumentType... documentType) {
        List<DocumentType> documentTypesList = null;
        if (documentType != null) {
            documentTypesList = Arrays.asList(documentType);
        }
        return setShownDocumentTypeButtons(documentTypesList);
    }

    public MRZConfiguration setTouchToFocusEnabled(boolean touchToFocusEnabled) {
        this.touchToFocusEnabled = touchToFocusEnabled;
        return this;
    }

    public List<DocumentType> getAllowedDocumentTypes() {
        if (allowedDocumentTypes == null) {
            // A fresh list is made on each call, so additions to it are not stored in the
            // configuration.
            return new ArrayList<>();
        }
        // Otherwise the stored list itself is returned, so changes made through it alter this
        // configuration.
        return allowedDocumentTypes;
    }

    public Diligence getDiligence() {
        return diligence;
    }

    public MRZCorrectnessMode getMRZCorrectnessMode() {
        return mrzCorrectnessMode;
    }

    public MRZResultMode getMRZResultMode() {
        return mrzResultMode;
    }

    public long getOCRTimeout() {
        return ocrTimeout;
    }

    public List<DocumentType> getShownDocumentTypeButtons() {
        if (documentTypeButtons == null) {
            // As with the allowed types, a null field yields a new empty list and never null.
            return new ArrayList<>();
        }
        return documentTypeButtons;
    }

    public boolean isCheckMRZAssumptionsEnabled() {
        return checkMRZAssumptionsEnabled;
    }

    public boolean isCheckMRZCheckDigitsEnabled() {
        return checkMRZCheckDigitsEnabled;
    }

    public boolean isCheckMRZFieldScoresEnabled() {
        return checkMRZFieldScoresEnabled;
    }

    public boolean isCommitSessionEnabled() {
        return commitSessionEnabled;
    }

    public boolean isManualInputEnabled() {
        return manualInputEnabled;
    }

    public boolean isShowMRZFieldImagesEnabled() {
        return showMRZFieldImagesEnabled;
    }

    public boolean isShowMRZImageEnabled() {
        return showMRZImageEnabled;
    }

    public boolean isShowMRZTextEnabled() {
        return showMRZTextEnabled;
    }

    public boolean isShowOCRScanTimeEnabled() {
        return showOCRScanTimeEnabled;
    }

    public boolean isShowVIZImageEnabled() {
        return showVIZImageEnabled;
    }

    public boolean isTouchToFocusEnabled() {
        return touchToFocusEnabled;
    }
}

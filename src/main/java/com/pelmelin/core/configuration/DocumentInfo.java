package com.pelmelin.core.configuration;

import android.content.Context;

import com.pelmelin.core.results.NFCChipSupport;
import com.pelmelin.core.utils.ChipUtils;

/**
 * Class containing information about a document.
 */
public class DocumentInfo {
    /**
     * Only one constructor's fields are filled. The other fields stay null.
     */
    private final String dateOfBirth;
    private final String dateOfExpiry;
    private final String documentCode;
    private final String edlVersion;
    private final String issuingCountry;

    /**
     * Create information holder for standard IDs.
     *
     * @param documentCode The document code.
     * @param issuingCountry The country that issued the document.
     * @param dateOfBirth The date of birth stored on the document.
     * @param dateOfExpiry The date of expiry stored on the document.
     */
    public DocumentInfo(String documentCode, String issuingCountry, String dateOfBirth,
            String dateOfExpiry) {
        this.documentCode = documentCode;
        this.issuingCountry = issuingCountry;
        this.dateOfBirth = dateOfBirth;
        this.dateOfExpiry = dateOfExpiry;
        // Standard IDs carry dates and no EDL version.
        this.edlVersion = null;
    }

    public String getDateOfBirth() {
        return this.dateOfBirth;
    }

    public String getDateOfExpiry() {
        return this.dateOfExpiry;
    }

    public String getDocumentCode() {
        return this.documentCode;
    }

    /** @return EDL version if relevant, else null */
    public String getEDLVersion() {
        return this.edlVersion;
    }

    public String getIssuingCountry() {
        return this.issuingCountry;
    }

    /**
     * @param ctx The context.
     * @return The NFC chip support for this document.
     */
    public NFCChipSupport getNFCChipSupport(Context ctx) {
        // The result comes from ChipUtils for this holder.
        return ChipUtils.getNFCChipSupport(ctx, this);
    }

    /**
     * Create information holder for Electronic Drivers License.
     *
     * @param documentCode The document code.
     * @param issuingCountry The country that issued the document.
     * @param edlVersion The EDL version.
     */
    public DocumentInfo(String documentCode, String issuingCountry, String edlVersion) {
        this.documentCode = documentCode;
        this.issuingCountry = issuingCountry;
        // EDL holders carry no dates, so getDateOfBirth and getDateOfExpiry return null.
        this.dateOfBirth = null;
        this.dateOfExpiry = null;
        this.edlVersion = edlVersion;
    }
}

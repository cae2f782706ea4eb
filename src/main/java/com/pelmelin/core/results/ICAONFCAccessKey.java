package com.pelmelin.core.results;

import com.pelmelin.core.configuration.DocumentType;

import java.io.Serializable;

/**
 * Access key built from document number, date of birth and date of expiry; only passports and ID
 * cards are accepted.
 */
public class ICAONFCAccessKey extends NFCAccessKey implements Serializable {

    private final String documentNumber;
    private final String dateOfBirth;
    private final String dateOfExpiry;

    /**
     * Constructor that sets document number, date of birth, date of expiry and {@link DocumentType}.
     *
     * @param documentNumber Document number string.
     * @param dateOfBirth Date of birth string.
     * @param dateOfExpiry Date of expiry string.
     * @param documentType DocumentType.
     * @throws IllegalArgumentException if passed document type is out of allowed types.
     */
    public ICAONFCAccessKey(String documentNumber,
                            String dateOfBirth,
                            String dateOfExpiry,
                            DocumentType documentType){
        super(documentType);

        // Driver's licenses are rejected here, unlike in CANNFCAccessKey; they use EDLNFCAccessKey
        // instead.
        if (documentType != DocumentType.PASSPORT && documentType != DocumentType.ID_CARD) {
            throw new IllegalArgumentException("Not allowed document type: " + documentType);
        }

        this.documentNumber = documentNumber;
        this.dateOfBirth = dateOfBirth;
        this.dateOfExpiry = dateOfExpiry;
    }

    /**
     * Getter for date of birth string.
     *
     * @return Date of birth string.
     */
    public String getDateOfBirth() {
        return dateOfBirth;
    }

    /**
     * Getter for date of expiry string.
     *
     * @return Date of expiry string.
     */
    public String getDateOfExpiry() {
        return dateOfExpiry;
    }

    /**
     * Getter for document number.
     *
     * @return Document number string.
     */
    public String getDocumentNumber() {
        return documentNumber;
    }
}

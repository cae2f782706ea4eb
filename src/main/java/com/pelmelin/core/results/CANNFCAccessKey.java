package com.pelmelin.core.results;

import com.pelmelin.core.configuration.DocumentType;

import java.io.Serializable;

/**
 * Access key built from a CAN; only passports, ID cards and driver's licenses are accepted.
 */
public class CANNFCAccessKey extends NFCAccessKey implements Serializable {

    private final String can;

    /**
     * Constructor that sets CAN and {@link DocumentType}.
     *
     * @param can CAN string.
     * @param documentType DocumentType.
     * @throws IllegalArgumentException if passed document type is out of allowed types.
     */
    public CANNFCAccessKey(String can, DocumentType documentType){
        // The super call must come first in Java, so the type is stored before it is validated; an
        // invalid type still throws before the object escapes.
        super(documentType);

        if (documentType != DocumentType.PASSPORT
                && documentType != DocumentType.ID_CARD
                && documentType != DocumentType.DRIVERS_LICENSE) {
            throw new IllegalArgumentException("Not allowed document type: " + documentType);
        }

        this.can = can;
    }

    /**
     * Getter for CAN number.
     *
     * @return CAN string.
     */
    public String getCAN() {
        return can;
    }
}

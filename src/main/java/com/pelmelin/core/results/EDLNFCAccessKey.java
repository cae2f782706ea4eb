package com.pelmelin.core.results;

import com.pelmelin.core.configuration.DocumentType;

import java.io.Serializable;

/**
 * Access key for driver's licenses, keyed by the MRZ string; the document type is fixed.
 */
public class EDLNFCAccessKey extends NFCAccessKey implements Serializable {

    private final String mrz;

    /**
     * Constructor for eDL document.
     *
     * @param mrz MRZ string.
     */
    public EDLNFCAccessKey(String mrz){
        super(DocumentType.DRIVERS_LICENSE);

        this.mrz = mrz;
    }

    /**
     * Getter for MRZ string.
     *
     * @return MRZ string.
     */
    public String getMRZ(){
        return mrz;
    }
}

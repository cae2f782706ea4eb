/*
 * Holds the verification settings: a document type plus on/off switches for DS/CS verification,
 * EAC chip authentication and active authentication. The setters are package-private, so code
 * outside this package can change a config only through VerifierConfigBuilder.
 */
package nl.galtatia.mrtd;

import java.io.Serializable;

import nl.galtatia.mrtd.model.DocumentType;

/**
 * Configuration structure for verification: algorithm and defaults. Use {@link VerifierConfigBuilder}
 * to create its instances.
 * 
 */
public class VerifierConfig implements Serializable {
    /**
     * Used by the no-argument constructor, which also turns all three checks on.
     */
    private final static DocumentType DEFAULT_DOCUMENT_TYPE = DocumentType.ICAO_MRTD;
    
    private DocumentType documentType;
    private boolean aaEnabled;
    private boolean eaccaEnabled;
    private boolean dscsVerificationEnabled;
    
    public VerifierConfig() {
        this(DEFAULT_DOCUMENT_TYPE, true, true, true);
    }
    
    /*
     * Copy constructor
     */
    VerifierConfig(VerifierConfig other) {
        // The arguments are reordered to match the four-argument constructor's order of dscs,
        // eacca, aa, so each flag lands in its own field.
        this(other.documentType, other.dscsVerificationEnabled, other.eaccaEnabled, other.aaEnabled);
    }
    
    public VerifierConfig(DocumentType type, boolean dscs, boolean eacca, boolean aa)  {
        documentType = type;
        dscsVerificationEnabled = dscs;
        eaccaEnabled = eacca;
        aaEnabled = aa;
    }
    
    public DocumentType getDocumentType() {
        return documentType;
    }
    public boolean isDSCSVerificationEnabled() {
        return dscsVerificationEnabled;
    }
    public boolean isEACCAEnabled() {
        return eaccaEnabled;
    }
    public boolean isAAEnabled() {
        return aaEnabled;
    }
    
    /**
     * Package-private, so only callers in this package, such as the builder, can change the
     * document type.
     */
    void setDocumentType(DocumentType type) {
        documentType = type;
    }    
    void setEACCAEnabled(boolean enabled) {
        eaccaEnabled = enabled;
    }
    void setDSCSVerificationEnabled(boolean enabled) {
        dscsVerificationEnabled = enabled;
    }
    void setAAEnabled(boolean enabled) {
        aaEnabled = enabled;
    }
}

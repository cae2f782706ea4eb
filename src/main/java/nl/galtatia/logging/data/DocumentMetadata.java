/*
 * Holds text about a document's NFC chip support, NFC read location and access control limitation,
 * plus a nullable flag for extended-length APDU fallback support; Lombok generates setters,
 * equals, hashCode and toString.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * Data structure to store document metadata.
 */
@Setter
@EqualsAndHashCode
@ToString
public class DocumentMetadata implements Serializable {

    private static final long serialVersionUID = 132452L;

    private String nfcChipSupport;
    private String nfcReadLocation;
    private String accessControlLimitation;
    private Boolean extendedLengthAPDUFallbackSupport;
}

/*
 * Holds NFC reading properties of a document, all nullable and set one at a time through setters,
 * with value equality over five fields including sessionId. It is serializable with a fixed
 * version number, and hashCode uses the same fields as equals, so equal objects hash alike.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

public class DocumentMetadata implements Serializable {

    /**
     * Fixed so that serialized forms stay readable; changing it makes older streams fail to
     * deserialize.
     */
    private static final long serialVersionUID = 132452L;

    private NFCChipSupport nfcChipSupport;
    private NFCReadLocation nfcReadLocation;
    private AccessControlLimitation accessControlLimitation;
    /**
     * A Boolean rather than boolean, so null can mean not set, as distinct from false.
     */
    private Boolean extendedLengthAPDUFallbackSupport;
    private String sessionId;


    public void setNfcChipSupport(NFCChipSupport nfcChipSupport) {
        this.nfcChipSupport = nfcChipSupport;
    }

    public void setNfcReadLocation(NFCReadLocation nfcReadLocation) {
        this.nfcReadLocation = nfcReadLocation;
    }

    public void setAccessControlLimitation(AccessControlLimitation accessControlLimitation) {
        this.accessControlLimitation = accessControlLimitation;
    }

    public void setExtendedLengthAPDUFallbackSupport(Boolean extendedLengthAPDUFallbackSupport) {
        this.extendedLengthAPDUFallbackSupport = extendedLengthAPDUFallbackSupport;
    }

    public NFCChipSupport getNfcChipSupport() {
        return nfcChipSupport;
    }

    public NFCReadLocation getNfcReadLocation() {
        return nfcReadLocation;
    }

    public AccessControlLimitation getAccessControlLimitation() {
        return accessControlLimitation;
    }

    public Boolean getExtendedLengthAPDUFallbackSupport() {
        return extendedLengthAPDUFallbackSupport;
    }

    @Override
    public int hashCode() {
        // With every field null each step adds 0, giving 31 to the fifth power, 28629151.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((accessControlLimitation == null) ? 0 : accessControlLimitation.hashCode());
        result = prime * result + ((extendedLengthAPDUFallbackSupport == null) ? 0 : extendedLengthAPDUFallbackSupport.hashCode());
        result = prime * result + ((nfcChipSupport == null) ? 0 : nfcChipSupport.hashCode());
        result = prime * result + ((nfcReadLocation == null) ? 0 : nfcReadLocation.hashCode());
        result = prime * result + ((sessionId == null) ? 0 : sessionId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DocumentMetadata other = (DocumentMetadata) obj;
        // These three fields are compared with !=, so they match only when both refer to the same
        // instance or both are null.
        if (accessControlLimitation != other.accessControlLimitation)
            return false;
        // Null-safe comparison by equals: two nulls match, while null against a value does not.
        if (extendedLengthAPDUFallbackSupport == null) {
            if (other.extendedLengthAPDUFallbackSupport != null)
                return false;
        } else if (!extendedLengthAPDUFallbackSupport.equals(other.extendedLengthAPDUFallbackSupport))
            return false;
        if (nfcChipSupport != other.nfcChipSupport)
            return false;
        if (nfcReadLocation != other.nfcReadLocation)
            return false;
        if (sessionId == null) {
            if (other.sessionId != null)
                return false;
        } else if (!sessionId.equals(other.sessionId))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Lists the five fields that equals compares, in alphabetical order.
        return "DocumentMetadata [accessControlLimitation=" + accessControlLimitation + ", extendedLengthAPDUFallbackSupport=" + extendedLengthAPDUFallbackSupport + ", nfcChipSupport=" + nfcChipSupport + ", nfcReadLocation=" + nfcReadLocation + ", sessionId=" + sessionId + "]";
    }

    /**
     * Exposes the serialization version number fixed above; it is static and does not depend on
     * any instance.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }
}

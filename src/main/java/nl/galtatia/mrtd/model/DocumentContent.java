package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Abstract base for the data read from an identity document, with one concrete subclass per
 * DocumentType. Fields are set only through package-private setters, normally from a
 * DocumentContentBuilder, so code outside the package sees a read-only view.
 */
public abstract class DocumentContent implements Serializable {

    /**
     * Changing this value makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = -506331254945120478L;

    /**
     * The document type.
     */
    private DocumentType documentType;

    /**
     * Name of the holder.
     */
    private String nameOfHolder;

    /**
     * Primary identifier of the holder.
     */
    private String primaryIdentifier;

    /**
     * Secondary identifier(s) of the holder.
     */
    private String secondaryIdentifier;

    /**
     * Date of birth of the holder.
     */
    private String dateOfBirth;

    /**
     * Full date of birth of the holder.
     */
    private Date fullDateOfBirth;

    /**
     * Interpreted date of birth of the holder.
     */
    private String interpretedDateOfBirth;

    /**
     * Date of issue of the document.
     */
    private String dateOfIssue;

    /**
     * Date of expiry of the document.
     */
    private String dateOfExpiry;

    /**
     * Interpreted date of expiry of the document.
     */
    private String interpretedDateOfExpiry;

    /**
     * Document Number.
     */
    private String documentNumber;

    /**
     * Personal Number.
     */
    private String personalNumber;

    /**
     * Issuing country.
     */
    private String issuingCountry;

    /**
     * Interpreted issuing country.
     */
    private String interpretedIssuingCountry;

    /**
     * Issuing authority
     */
    private String issuingAuthority;

    /**
     * Data group numbers.
     */
    private List<Integer> dataGroupNumbers = new ArrayList<Integer>();

    /**
     * List of facial images.
     */
    private List<FaceImage> faceImages = new LinkedList<FaceImage>();

    /**
     * List of signature images.
     */
    private List<Image> signatureImages = new LinkedList<Image>();

    /**
     * Version of the Logical Data Structure.
     */
    private String ldsVersion;

    /**
     * Kept private so every instance is created through the typed constructor and carries a
     * document type.
     */
    private DocumentContent() {
    }

    /**
     * Constructor.
     *
     * @param documentType
     * the document type.
     *
     */
    protected DocumentContent(DocumentType documentType) {
        // The no-argument constructor does nothing extra; the list fields are already initialised
        // empty by their declarations.
        this();
        this.documentType = documentType;
    }

    /**
     * @return the document type.
     */
    public DocumentType getDocumentType() {
        return documentType;
    }

    /**
     * @return the name of the holder, or else the primary and secondary identifiers joined by a comma.
     */
    public String getNameOfHolder() {
        // An explicit name always takes priority, even an empty one, and the identifiers are then
        // ignored.
        if (nameOfHolder != null) {
            return nameOfHolder;
        }
        // Example: primary "SMITH" and secondary "JOHN" give "SMITH, JOHN". With only one of them,
        // that one is returned without a comma. With neither, the result is null.
        if (primaryIdentifier != null || secondaryIdentifier != null) {
            final StringBuilder sb = new StringBuilder();
            if (primaryIdentifier != null) {
                sb.append(primaryIdentifier);
            }
            if (secondaryIdentifier != null) {
                // The separator is added only when the primary identifier wrote something, so an
                // empty primary does not leave a leading ", ".
                if (sb.length() != 0) {
                    sb.append(", ");
                }
                sb.append(secondaryIdentifier);
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * @return the primary identifier of the holder.
     */
    public String getPrimaryIdentifier() {
        return primaryIdentifier;
    }

    /**
     * @return the secondary identifier(s) of the holder.
     */
    public String getSecondaryIdentifier() {
        return secondaryIdentifier;
    }

    /**
     * @return the date of birth of the holder.
     */
    public String getDateOfBirth() {
        return dateOfBirth;
    }

    /**
     * @return the full date of birth of the holder.
     */
    public Date getFullDateOfBirth() {
        return fullDateOfBirth;
    }

    /**
     *
     * @return the interpreted date of birth of the holder.
     */
    public String getInterpretedDateOfBirth() {
        return interpretedDateOfBirth;
    }

    /**
     * @return the date of expiry of the document.
     */
    public String getDateOfExpiry() {
        return dateOfExpiry;
    }

    public String getDateOfIssue() {
		return dateOfIssue;
	}

	/**
     * @return the LDS version.
     */
    public String getLDSVersion() {
        return ldsVersion;
    }

    /**
     *
     * @return the interpreted date of expiry of the document.
     */
    public String getInterpretedDateOfExpiry() {
        return interpretedDateOfExpiry;
    }

    /**
     * @return the document number.
     */
    public String getDocumentNumber() {
        return documentNumber;
    }

    /**
     * @return the document's personal number.
     */
    public String getPersonalNumber() {
        return personalNumber;
    }

    /**
     * @return the document's issuing country.
     */
    public String getIssuingCountry() {
        return issuingCountry;
    }

    /**
     * @return an unmodifiable list of the document's signature images.
     */
    public List<Image> getSignatureImages() {
        // This is a read-only view of the live list, so faces or signatures added later through
        // the builder show up in it. Calling add on it throws UnsupportedOperationException.
        return Collections.unmodifiableList(signatureImages);
    }

    /**
     * @return the document's interpreted issuing country.
     */
    public String getInterpretedIssuingCountry() {
        return interpretedIssuingCountry;
    }

    /**
     * @return an unmodifiable list of the face images.
     */
    public List<FaceImage> getFaceImages() {
        return Collections.unmodifiableList(faceImages);
    }

    /**
     * @return a copy of the data group numbers.
     */
    public List<Integer> getDataGroupNumbers() {
        // A fresh copy is returned on every call, so callers may change it without touching this
        // object.
        return new ArrayList<Integer>(dataGroupNumbers);
    }

    /**
     * Leaves out document type, issue date, LDS version, issuing authority and the images.
     */
    @Override
    public String toString() {
        return "DocumentContent [" +
                "nameOfHolder: " + nameOfHolder + ", " +
                "primaryIdentifier: " + primaryIdentifier + ", " +
                "secondaryIdentifier: " + secondaryIdentifier + ", " +
                "dateOfBirth: " + dateOfBirth + ", " +
                "fullDateOfBirth: " + fullDateOfBirth + ", " +
                "interpretedDateOfBirth: " + interpretedDateOfBirth + ", " +
                "dateOfExpiry: " + dateOfExpiry + ", " +
                "interpretedDateOfExpiry: " + interpretedDateOfExpiry + ", " +
                "documentNumber: " + documentNumber + ", " +
                "personalNumber: " + personalNumber + ", " +
                "issuingCountry: " + issuingCountry + ", " +
                "interpretedIssuingCountry: " + interpretedIssuingCountry + "]";
    }

    /**
     * Must use the same fields as equals. Document type, interpreted values, issue date, LDS
     * version, issuing authority, data group numbers and images are all excluded. Adding a field
     * to one method without the other breaks hash-based collections.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dateOfBirth == null) ? 0 : dateOfBirth.hashCode());
        result = prime * result + ((dateOfExpiry == null) ? 0 : dateOfExpiry.hashCode());
        result = prime * result + ((documentNumber == null) ? 0 : documentNumber.hashCode());
        result = prime * result + ((fullDateOfBirth == null) ? 0 : fullDateOfBirth.hashCode());
        result = prime * result + ((issuingCountry == null) ? 0 : issuingCountry.hashCode());
        result = prime * result + ((nameOfHolder == null) ? 0 : nameOfHolder.hashCode());
        result = prime * result + ((personalNumber == null) ? 0 : personalNumber.hashCode());
        result = prime * result + ((primaryIdentifier == null) ? 0 : primaryIdentifier.hashCode());
        result = prime * result + ((secondaryIdentifier == null) ? 0 : secondaryIdentifier.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // An exact class match is required, so instances of two different subclasses are never
        // equal even when every field matches.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DocumentContent other = (DocumentContent) obj;
        if (dateOfBirth == null) {
            if (other.dateOfBirth != null) {
                return false;
            }
        } else if (!dateOfBirth.equals(other.dateOfBirth)) {
            return false;
        }
        if (dateOfExpiry == null) {
            if (other.dateOfExpiry != null) {
                return false;
            }
        } else if (!dateOfExpiry.equals(other.dateOfExpiry)) {
            return false;
        }
        if (documentNumber == null) {
            if (other.documentNumber != null) {
                return false;
            }
        } else if (!documentNumber.equals(other.documentNumber)) {
            return false;
        }
        if (fullDateOfBirth == null) {
            if (other.fullDateOfBirth != null) {
                return false;
            }
        } else if (!fullDateOfBirth.equals(other.fullDateOfBirth)) {
            return false;
        }
        if (issuingCountry == null) {
            if (other.issuingCountry != null) {
                return false;
            }
        } else if (!issuingCountry.equals(other.issuingCountry)) {
            return false;
        }
        // This compares the stored field, not getNameOfHolder(). Two objects with a null name but
        // equal identifiers are equal here, and so are their primary and secondary identifier
        // fields.
        if (nameOfHolder == null) {
            if (other.nameOfHolder != null) {
                return false;
            }
        } else if (!nameOfHolder.equals(other.nameOfHolder)) {
            return false;
        }
        if (personalNumber == null) {
            if (other.personalNumber != null) {
                return false;
            }
        } else if (!personalNumber.equals(other.personalNumber)) {
            return false;
        }
        if (primaryIdentifier == null) {
            if (other.primaryIdentifier != null) {
                return false;
            }
        } else if (!primaryIdentifier.equals(other.primaryIdentifier)) {
            return false;
        }
        if (secondaryIdentifier == null) {
            if (other.secondaryIdentifier != null) {
                return false;
            }
        } else if (!secondaryIdentifier.equals(other.secondaryIdentifier)) {
            return false;
        }
        return true;
    }

    void setNameOfHolder(String nameOfHolder) {
        this.nameOfHolder = nameOfHolder;
    }

    void setPrimaryIdentifier(String primaryIdentifier) {
        this.primaryIdentifier = primaryIdentifier;
    }

    void setSecondaryIdentifier(String secondaryIdentifier) {
        this.secondaryIdentifier = secondaryIdentifier;
    }

    void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    void setFullDateOfBirth(Date fullDateOfBirth) {
        this.fullDateOfBirth = fullDateOfBirth;
    }

    void setInterpretedDateOfBirth(String interpretedDateOfBirth) {
        this.interpretedDateOfBirth = interpretedDateOfBirth;
    }

    void setDateOfIssue(String dbtString) {
    	this.dateOfIssue = dbtString;
    }

    void setDateOfExpiry(String dateOfExpiry) {
        this.dateOfExpiry = dateOfExpiry;
    }

    void setInterpretedDateOfExpiry(String interpretedDateOfExpiry) {
        this.interpretedDateOfExpiry = interpretedDateOfExpiry;
    }

    void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    void setPersonalNumber(String personalNumber) {
        this.personalNumber = personalNumber;
    }

    void setIssuingCountry(String issuingCountry) {
        this.issuingCountry = issuingCountry;
    }

    void setInterpretedIssuingCountry(String interpretedIssuingCountry) {
        this.interpretedIssuingCountry = interpretedIssuingCountry;
    }

    void addSignatureImage(Image image) {
        signatureImages.add(image);
    }

    void clearSignatureImages() {
        signatureImages.clear();
    }

    void addFaceImage(FaceImage faceImage) {
        faceImages.add(faceImage);
    }

    void clearFaceImages() {
        faceImages.clear();
    }

    /**
     * @param dataGroupNumbers the data group numbers; a copy is stored.
     */
    void setDataGroupNumbers(Collection<Integer> dataGroupNumbers) {
        // A defensive copy is taken, so later changes to the caller's collection do not leak in. A
        // null argument throws NullPointerException.
        this.dataGroupNumbers = new ArrayList<Integer>(dataGroupNumbers);
    }

    void setLDSVersion(String ldsVersion) {
        this.ldsVersion = ldsVersion;
    }

    /**
     * Each subclass supplies its own copy implementation.
     */
    abstract DocumentContent copy();

    /**
     * @return issuing authority
     */
    public String getIssuingAuthority() {
        return issuingAuthority;
    }

    void setIssuingAuthority(String issuingAuthority) {
        this.issuingAuthority = issuingAuthority;
    }
}

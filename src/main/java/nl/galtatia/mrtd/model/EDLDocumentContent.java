/*
 * Stores the driving-licence-specific fields on top of the shared DocumentContent data, and tags
 * every instance as DocumentType.EU_EDL. Values go in only through package-private setters, which
 * EDLDocumentContentBuilder in the same package calls from its with... methods, so outside code
 * reads through getters and writes through the builder. Categories live in a mutable list that is
 * handed out only as a read-only view. equals and hashCode extend the superclass versions with the
 * eleven instance fields declared here, and copy() makes a new instance by feeding the getters
 * into a fresh builder.
 */
package nl.galtatia.mrtd.model;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds the contents read from an EU Electronic Driving License.
 */
public class EDLDocumentContent extends DocumentContent {

    /** For serialization. */
    private static final long serialVersionUID = -6490786078462961331L;

    private String countryOfBirth;
    /**
     * Kept in insertion order; LinkedList equals and hashCode depend on order, so the same
     * categories added in a different order make two contents unequal.
     */
    private List<CategoryInfo> categories;
    /**
     * Dates are stored by reference: the setter keeps the caller's Date object and copy() passes
     * that same object to the new instance, so mutating it later affects both.
     */
    private Date fullDateOfExpiry;
    private Date fullDateOfIssue;

    private String interpretedDateOfIssue;
    private String nameOfHolderAlt1;
    private String nameOfHolderAlt2;
    private String placeOfBirth;
    private String placeOfBirthAlt;
    private String saiString;

    private String saiType;

    /**
     * Creates empty EU EDL content.
     */
    public EDLDocumentContent() {
        // Fixes the document type for every instance; no constructor here accepts any other type.
        super(DocumentType.EU_EDL);

        // Starts with an empty list, so getCategories returns an empty view before any category is
        // added rather than failing on a null list.
        categories = new LinkedList<>();
    }

    public String getPlaceOfBirth() {
        return placeOfBirth;
    }

    public Date getFullDateOfIssue() {
        return fullDateOfIssue;
    }

    public String getInterpretedDateOfIssue() {
        return interpretedDateOfIssue;
    }

    public Date getFullDateOfExpiry() {
        return fullDateOfExpiry;
    }

    public String getSAIString() {
        return saiString;
    }

    public String getSAIType() {
        return saiType;
    }

    public String getCountryOfBirth() {
        return countryOfBirth;
    }

    public String getPlaceOfBirthAlt() {
        return placeOfBirthAlt;
    }

    public String getNameOfHolderAlt1() {
        return nameOfHolderAlt1;
    }

    public String getNameOfHolderAlt2() {
        return nameOfHolderAlt2;
    }

    /**
     * 
     * @return An unmodifiable view of the categories.
     */
    public List<CategoryInfo> getCategories() {
        // Wraps the live list, so the view is read-only but still shows later addCategory or
        // clearCategories calls; a caller that needs a snapshot must copy it.
        return Collections.unmodifiableList(categories);
    }

    /**
     * Starts from the superclass hash and folds in each field in a fixed order with multiplier 31,
     * where a null counts as 0 and int overflow wraps silently. For example, if every field
     * declared here is null, the result is super.hashCode() × 31^11, wrapped. A field added to
     * equals must also be added here, so that equal objects keep equal hashes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result
                + ((categories == null) ? 0 : categories.hashCode());
        result = prime * result
                + ((countryOfBirth == null) ? 0 : countryOfBirth.hashCode());
        result = prime
                * result
                + ((fullDateOfExpiry == null) ? 0 : fullDateOfExpiry.hashCode());
        result = prime
                * result
                + ((fullDateOfIssue == null) ? 0 : fullDateOfIssue.hashCode());
        result = prime
                * result
                + ((interpretedDateOfIssue == null) ? 0
                        : interpretedDateOfIssue.hashCode());
        result = prime
                * result
                + ((nameOfHolderAlt1 == null) ? 0 : nameOfHolderAlt1.hashCode());
        result = prime
                * result
                + ((nameOfHolderAlt2 == null) ? 0 : nameOfHolderAlt2.hashCode());
        result = prime * result
                + ((placeOfBirth == null) ? 0 : placeOfBirth.hashCode());
        result = prime
                * result
                + ((placeOfBirthAlt == null) ? 0 : placeOfBirthAlt.hashCode());
        result = prime * result
                + ((saiString == null) ? 0 : saiString.hashCode());
        result = prime * result
                + ((saiType == null) ? 0 : saiType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The superclass comparison runs before the cast, so shared DocumentContent fields decide
        // first.
        if (!super.equals(obj)) {
            return false;
        }
        // Requires the exact same runtime class, so a subclass instance never equals an
        // EDLDocumentContent, even with identical fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        EDLDocumentContent other = (EDLDocumentContent) obj;
        // Each field is compared null-safely: two nulls match, a null and a value don't, and
        // otherwise the field's own equals decides (for the Dates, their millisecond values).
        if (categories == null) {
            if (other.categories != null) {
                return false;
            }
        } else if (!categories.equals(other.categories)) {
            return false;
        }
        if (countryOfBirth == null) {
            if (other.countryOfBirth != null) {
                return false;
            }
        } else if (!countryOfBirth.equals(other.countryOfBirth)) {
            return false;
        }
        if (fullDateOfExpiry == null) {
            if (other.fullDateOfExpiry != null) {
                return false;
            }
        } else if (!fullDateOfExpiry.equals(other.fullDateOfExpiry)) {
            return false;
        }
        if (fullDateOfIssue == null) {
            if (other.fullDateOfIssue != null) {
                return false;
            }
        } else if (!fullDateOfIssue.equals(other.fullDateOfIssue)) {
            return false;
        }
        if (interpretedDateOfIssue == null) {
            if (other.interpretedDateOfIssue != null) {
                return false;
            }
        } else if (!interpretedDateOfIssue.equals(other.interpretedDateOfIssue)) {
            return false;
        }
        if (nameOfHolderAlt1 == null) {
            if (other.nameOfHolderAlt1 != null) {
                return false;
            }
        } else if (!nameOfHolderAlt1.equals(other.nameOfHolderAlt1)) {
            return false;
        }
        if (nameOfHolderAlt2 == null) {
            if (other.nameOfHolderAlt2 != null) {
                return false;
            }
        } else if (!nameOfHolderAlt2.equals(other.nameOfHolderAlt2)) {
            return false;
        }
        if (placeOfBirth == null) {
            if (other.placeOfBirth != null) {
                return false;
            }
        } else if (!placeOfBirth.equals(other.placeOfBirth)) {
            return false;
        }
        if (placeOfBirthAlt == null) {
            if (other.placeOfBirthAlt != null) {
                return false;
            }
        } else if (!placeOfBirthAlt.equals(other.placeOfBirthAlt)) {
            return false;
        }
        if (saiString == null) {
            if (other.saiString != null) {
                return false;
            }
        } else if (!saiString.equals(other.saiString)) {
            return false;
        }
        if (saiType == null) {
            if (other.saiType != null) {
                return false;
            }
        } else if (!saiType.equals(other.saiType)) {
            return false;
        }
        return true;
    }

    /**
     * The setters are package-private, so only classes in this package, such as
     * EDLDocumentContentBuilder, can change content after construction. Each setter simply
     * overwrites its field, including with null.
     */
    void setPlaceOfBirth(String pob) {
        this.placeOfBirth = pob;
    }

    void setFullDateOfIssue(Date date) {
        this.fullDateOfIssue = date;
    }

    void setInterpretedDateOfIssue(String date) {
        this.interpretedDateOfIssue = date;
    }

    void setFullDateOfExpiry(Date date) {
        this.fullDateOfExpiry = date;
    }

    void setSAIString(String str) {
        this.saiString = str;
    }

    void setSAIType(String str) {
        this.saiType = str;
    }

    void setCountryOfBirth(String cob) {
        this.countryOfBirth = cob;
    }

    void setPlaceOfBirthAlt(String pob) {
        this.placeOfBirthAlt = pob;
    }

    void setNameOfHolderAlt1(String name) {
        this.nameOfHolderAlt1 = name;
    }

    void setNameOfHolderAlt2(String name) {
        this.nameOfHolderAlt2 = name;
    }

    /**
     * Appends without checking for null or duplicates, so the same CategoryInfo can appear twice.
     * The null check creates the list lazily if the field is null.
     */
    void addCategory(CategoryInfo catInfo) {
        if (categories == null) {
            categories = new LinkedList<>();
        }
        categories.add(catInfo);
    }

    /**
     * Empties the list in place instead of replacing it, so any view returned earlier by
     * getCategories becomes empty as well.
     */
    void clearCategories() {
        if (categories != null) {
            categories.clear();
        }
    }

    @Override
    DocumentContent copy() {
        EDLDocumentContentBuilder builder = new EDLDocumentContentBuilder();
        // This local name shadows the field and holds the unmodifiable view, so iterating it
        // cannot alter this object's list.
        List<CategoryInfo> categories = getCategories();

        if (categories != null) {
            for (CategoryInfo ci : categories) {
                 builder.withCategory(ci);
            }
        }

        // Face and signature images come from the superclass getters and are handed to the builder
        // one at a time, in list order.
        List<FaceImage> images = getFaceImages();
        if (images != null) {
            for (FaceImage image : images) {
                builder.withFaceImage(image);
            }
        }

        List<Image> signs = getSignatureImages();
        if (signs != null) {
            for (Image image : signs) {
                builder.withSignatureImage(image);
            }
        }

        // @formatter:off
        return builder
                .withCountryOfBirth(getCountryOfBirth())
                .withDataGroupNumbers(getDataGroupNumbers())
                .withDateOfBirth(getDateOfBirth())
                .withDateOfExpiry(getDateOfExpiry())
                .withDateOfIssue(getDateOfIssue())
                .withDocumentNumber(getDocumentNumber())
                .withFullDateOfBirth(getFullDateOfBirth())
                .withFullDateOfExpiry(getFullDateOfExpiry())
                .withFullDateOfIssue(getFullDateOfIssue())
                .withInterpretedDateOfBirth(getInterpretedDateOfBirth())
                .withInterpretedDateOfExpiry(getInterpretedDateOfExpiry())
                .withInterpretedDateOfIssue(getInterpretedDateOfIssue())
                .withInterpretedIssuingCountry(getInterpretedIssuingCountry())
                .withIssuingAuthority(getIssuingAuthority())
                .withIssuingCountry(getIssuingCountry())
                .withLDSVersion(getLDSVersion())
                .withNameOfHolder(getNameOfHolder())
                .withNameOfHolderAlt1(getNameOfHolderAlt1())
                .withNameOfHolderAlt2(getNameOfHolderAlt2())
                .withPersonalNumber(getPersonalNumber())
                .withPlaceOfBirth(getPlaceOfBirth())
                .withPlaceOfBirthAlt(getPlaceOfBirthAlt())
                .withPrimaryIdentifier(getPrimaryIdentifier())
                .withSAIString(getSAIString())
                .withSAIType(getSAIType())
                .withSecondaryIdentifier(getSecondaryIdentifier())
                .build();
        // @formatter:on
    }

}

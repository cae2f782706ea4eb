/*
 * Holds one driving category of a document together with its issue and expiry dates, each kept in
 * three forms: the raw string, a Date and an interpreted string. The object is filled once through
 * the constructor and then only read, since it has no setters. Equality, hashing and the text form
 * look only at the category and the two raw date strings.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.Date;

public class CategoryInfo implements Serializable {

    /** UID */
    private static final long serialVersionUID = 1902723249617253003L;
    /** Driving category */
    private String drivingCategory;
    /** Date of issue */
    private String dateOfIssuance;
    /**
     * Date form of the issue date, stored exactly as passed to the constructor and possibly null.
     */
    private Date fullDateOfIssuance;
    /**
     * Kept alongside the raw string and the Date, but it takes no part in equals, hashCode or
     * toString.
     */
    private String interpretedDateOfIssuance;
    /** Date of expiry */
    private String dateOfExpiry;
    private Date fullDateOfExpiry;
    private String interpretedDateOfExpiry;

    /**
     * Instantiates a new category info.
     *
     * @param drivingCategory
     *            the driving category
     * @param dateOfIssuance
     *            the date of issuance
     * @param dateOfExpiry
     *            the date of expiry
     */
    public CategoryInfo(String drivingCategory, String dateOfIssuance, Date fullDateOfIssuance, String interpretedDateOfIssuance,
            String dateOfExpiry, Date fullDateOfExpiry, String interpretedDateOfExpiry) {
        // Values are stored without checks or parsing, so the three forms of each date agree only
        // as far as the caller makes them agree.
        this.drivingCategory = drivingCategory;
        this.dateOfIssuance = dateOfIssuance;
        this.fullDateOfIssuance = fullDateOfIssuance;
        this.interpretedDateOfIssuance = interpretedDateOfIssuance;
        this.dateOfExpiry = dateOfExpiry;
        this.fullDateOfExpiry = fullDateOfExpiry;
        this.interpretedDateOfExpiry = interpretedDateOfExpiry;
    }

    /**
     * Gets the driving category.
     *
     * @return the driving category
     */
    public String getDrivingCategory() {
        return drivingCategory;
    }

    /**
     * Gets the date of issuance.
     *
     * @return the date of issuance
     */
    public String getDateOfIssuance() {
        return dateOfIssuance;
    }

    /**
     * Returns the stored Date reference itself, so changing the returned Date also changes this
     * object's field.
     */
    public Date getFullDateOfIssuance() {
        return fullDateOfIssuance;
    }

    public String getInterpretedDateOfIssuance() {
        return interpretedDateOfIssuance;
    }

    /**
     * Gets the date of expiry.
     *
     * @return the date of expiry
     */
    public String getDateOfExpiry() {
        return dateOfExpiry;
    }

    public Date getFullDateOfExpiry() {
        return fullDateOfExpiry;
    }

    public String getInterpretedDateOfExpiry() {
        return interpretedDateOfExpiry;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CategoryInfo [");
        // Each field is written only when it is non-null, so no "name=null" entries appear; e.g.
        // category "B" with dates "X" and "Y" gives "CategoryInfo [drivingCategory=B,
        // dateOfIssuance=X, dateOfExpiry=Y]".
        if (drivingCategory != null) {
            builder.append("drivingCategory=").append(drivingCategory).append(", ");
        }
        if (dateOfIssuance != null) {
            builder.append("dateOfIssuance=").append(dateOfIssuance).append(", ");
        }
        if (dateOfExpiry != null) {
            builder.append("dateOfExpiry=").append(dateOfExpiry);
        }
        builder.append("]");
        return builder.toString();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Combines the same three strings that equals compares, in the order expiry, issuance,
        // category, with null counting as 0. Leaving out the Date and interpreted fields keeps
        // equal objects at equal hashes.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dateOfExpiry == null) ? 0 : dateOfExpiry.hashCode());
        result = prime * result + ((dateOfIssuance == null) ? 0 : dateOfIssuance.hashCode());
        result = prime * result + ((drivingCategory == null) ? 0 : drivingCategory.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so a subclass instance never equals a CategoryInfo even
        // when its fields match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        CategoryInfo other = (CategoryInfo) obj;
        // Each string is compared null-safely: two nulls match, while a null and a non-null do
        // not.
        if (dateOfExpiry == null) {
            if (other.dateOfExpiry != null) {
                return false;
            }
        } else if (!dateOfExpiry.equals(other.dateOfExpiry)) {
            return false;
        }
        if (dateOfIssuance == null) {
            if (other.dateOfIssuance != null) {
                return false;
            }
        } else if (!dateOfIssuance.equals(other.dateOfIssuance)) {
            return false;
        }
        if (drivingCategory == null) {
            if (other.drivingCategory != null) {
                return false;
            }
        } else if (!drivingCategory.equals(other.drivingCategory)) {
            return false;
        }
        return true;
    }
}

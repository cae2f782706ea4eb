package nl.galtatia.mrtd.model;

import java.util.Date;

/**
 * Builder for {@link EDLDocumentContent}.
 */
public class EDLDocumentContentBuilder
        extends
        DocumentContentBuilder<EDLDocumentContentBuilder, EDLDocumentContent> {

    /**
     * The builder edits this instance in place, so every with-call is visible at once to anyone
     * else holding the same content object.
     */
    private final EDLDocumentContent edlDocumentContent;

    /**
     * Construct a new builder with a new {@link EDLDocumentContent} object.
     */
    public EDLDocumentContentBuilder() {
        this(new EDLDocumentContent());
    }

    /**
     * Construct a new builder that will use the supplied
     * {@link EDLDocumentContent} instance.
     * 
     * @param content
     *            the contents
     */
    public EDLDocumentContentBuilder(EDLDocumentContent content) {
        // super runs before the null check, because Java requires it to come first, so a null
        // argument reaches the parent constructor before being rejected here.
        super(content);
        if (content == null) {
            throw new IllegalArgumentException("Null argoment not allowed");
        }
        this.edlDocumentContent = content;
    }

    /**
     * Set the place of birth
     * 
     * @param pob
     *            place of birth
     * @return the builder
     */
    public EDLDocumentContentBuilder withPlaceOfBirth(String pob) {
        edlDocumentContent.setPlaceOfBirth(pob);
        return this;
    }

    /**
     * Set the date of issue
     * 
     * @param date
     *            date of issue
     * @return the builder
     */
    public EDLDocumentContentBuilder withDateOfIssue(String date) {
        // Calls a setter from the parent class, unlike the EDL-specific setters below.
        edlDocumentContent.setDateOfIssue(date);
        return this;
    }

    /**
     * Set the full date of issue
     * 
     * @param doi
     *            full date of issue
     * @return the builder
     */
    public EDLDocumentContentBuilder withFullDateOfIssue(Date doi) {
        edlDocumentContent.setFullDateOfIssue(doi);
        return this;
    }

    /**
     * Set the interpreted date of issue
     * 
     * @param date
     *            interpreted date of issue
     * @return the builder
     */
    public EDLDocumentContentBuilder withInterpretedDateOfIssue(String date) {
        edlDocumentContent.setInterpretedDateOfIssue(date);
        return this;
    }

    /**
     * Set the full date of expiry
     * 
     * @param doe
     *            full date of expiry
     * @return the builder
     */
    public EDLDocumentContentBuilder withFullDateOfExpiry(Date doe) {
        edlDocumentContent.setFullDateOfExpiry(doe);
        return this;
    }

    /**
     * Set the SAI string
     * 
     * @param str
     *            the SAI string
     * @return the builder
     */
    public EDLDocumentContentBuilder withSAIString(String str) {
        edlDocumentContent.setSAIString(str);
        return this;
    }

    /**
     * Set the SAI Type
     * 
     * @param str
     *            the SAI type
     * @return the builder
     */
    public EDLDocumentContentBuilder withSAIType(String str) {
        edlDocumentContent.setSAIType(str);
        return this;
    }

    /**
     * Set the country of birth
     * 
     * @param cob
     *            country of birth
     * @return the builder
     */
    public EDLDocumentContentBuilder withCountryOfBirth(String cob) {
        edlDocumentContent.setCountryOfBirth(cob);
        return this;
    }

    /**
     * Set the alternative place of birth.
     * 
     * @param pob
     *            alternative place of birth
     * @return the builder
     */
    public EDLDocumentContentBuilder withPlaceOfBirthAlt(String pob) {
        edlDocumentContent.setPlaceOfBirthAlt(pob);
        return this;
    }

    /**
     * Set the first alternative name of the holder
     * 
     * @param name
     *            first alternative name of holder
     * @return the builder
     */
    public EDLDocumentContentBuilder withNameOfHolderAlt1(String name) {
        edlDocumentContent.setNameOfHolderAlt1(name);
        return this;
    }

    /**
     * Set the second alternative name of the holder
     * 
     * @param name
     *            second alternative name of holder
     * @return the builder
     */
    public EDLDocumentContentBuilder withNameOfHolderAlt2(String name) {
        edlDocumentContent.setNameOfHolderAlt2(name);
        return this;
    }

    /**
     * Add a category to the list.
     * 
     * @param catInfo
     *            the information about the category
     * @return the builder.
     */
    public EDLDocumentContentBuilder withCategory(CategoryInfo catInfo) {
        edlDocumentContent.addCategory(catInfo);
        return this;
    }

    /**
     * Clear the category list.
     * @return the builder.
     */
    public EDLDocumentContentBuilder clearCategories() {
        edlDocumentContent.clearCategories();
        return this;
    }

}

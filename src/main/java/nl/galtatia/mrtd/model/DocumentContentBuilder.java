/*
 * Builds a DocumentContent by writing straight into an instance supplied by a subclass. Each with
 * or clear method calls the matching package-private setter on that one object and returns the
 * builder for chaining, and build hands back the same object. Nothing is copied at build time, so
 * later builder calls still change a result already returned.
 */
package nl.galtatia.mrtd.model;

import java.util.Collection;
import java.util.Date;

/**
 * Subclasses pass their own type as T so that chained calls keep returning the subclass; the casts
 * of this to T are unchecked.
 */
public abstract class DocumentContentBuilder<T extends DocumentContentBuilder, D extends DocumentContent> {


    /**
     * Shared with whoever calls build; every builder method changes this instance in place.
     */
    private final DocumentContent documentContent;

    public DocumentContentBuilder(DocumentContent doc) {
        documentContent = doc;
    }

    /**
     * The setter copies the collection into a new ArrayList, so later edits to the argument do not
     * show through; a null argument throws NullPointerException.
     */
    public T withDataGroupNumbers(Collection<Integer> dataGroupNumbers) {
        documentContent.setDataGroupNumbers(dataGroupNumbers);
        return (T) this;
    }

    public T withNameOfHolder(String nameOfHolder) {
        documentContent.setNameOfHolder(nameOfHolder);
        return (T) this;
    }

    public T withPrimaryIdentifier(String primaryId) {
        documentContent.setPrimaryIdentifier(primaryId);
        return (T) this;
    }

    public T withSecondaryIdentifier(String secondaryId) {
        documentContent.setSecondaryIdentifier(secondaryId);
        return (T) this;
    }

    public T withDateOfBirth(String dateOfBirth) {
        documentContent.setDateOfBirth(dateOfBirth);
        return (T) this;
    }

    public T withFullDateOfBirth(Date fullDateOfBirth) {
        documentContent.setFullDateOfBirth(fullDateOfBirth);
        return (T) this;
    }

    public T withInterpretedDateOfBirth(String interpretedDateOfBirth) {
        documentContent.setInterpretedDateOfBirth(interpretedDateOfBirth);
        return (T) this;
    }

    public T withDateOfExpiry(String dateOfExpiry) {
        documentContent.setDateOfExpiry(dateOfExpiry);
        return (T) this;
    }

    public T withInterpretedDateOfExpiry(String interpretedDateOfExpiry) {
        documentContent.setInterpretedDateOfExpiry(interpretedDateOfExpiry);
        return (T) this;
    }

    public T withDocumentNumber(String documentNumber) {
        documentContent.setDocumentNumber(documentNumber);
        return (T) this;
    }

    public T withPersonalNumber(String personalNumber) {
        documentContent.setPersonalNumber(personalNumber);
        return (T) this;
    }

    public T withIssuingCountry(String issuingCountry) {
        documentContent.setIssuingCountry(issuingCountry);
        return (T) this;
    }

    public T withInterpretedIssuingCountry(String interpretedIssuingCountry) {
        documentContent.setInterpretedIssuingCountry(interpretedIssuingCountry);
        return (T) this;
    }

    /**
     * Appends rather than replaces: two calls leave two face images, in call order, and
     * clearFaceImages empties the list to start over.
     */
    public T withFaceImage(FaceImage faceImage) {
        documentContent.addFaceImage(faceImage);
        return (T) this;
    }

    public T clearFaceImages() {
        documentContent.clearFaceImages();
        return (T) this;
    }

    public T withSignatureImage(Image signatureImage) {
        documentContent.addSignatureImage(signatureImage);
        return (T) this;
    }

    public T clearSignatureImages() {
        documentContent.clearSignatureImages();
        return (T) this;
    }

    public T withLDSVersion(String ldsVersion) {
        documentContent.setLDSVersion(ldsVersion);
        return (T) this;
    }

    public T withIssuingAuthority(String issuingAuthority) {
        documentContent.setIssuingAuthority(issuingAuthority);
        return (T) this;
    }

    /**
     * Returns the held instance itself, so calling build twice gives the same object.
     */
    public D build() {
        return (D) documentContent;
    }
}

package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * Identity data consolidated from values that multiple sources contribute,
 * each with a level of confidence.
 */
public class ConsolidatedIdentityData implements Serializable {

	/**
	 * This enum is used for {@link ConsolidatedIdentityData#visualVerification}.
	 */
	public static enum ApprovalStatus {
		/**
		 * Whether the approval or disapproval was made automatically or by hand.
		 */
		DISAPPROVED_AUTOMATIC, DISAPPROVED_MANUAL, APPROVED_AUTOMATIC, APPROVED_MANUAL
	}

	/**
	 * This enum is used for {@link ConsolidatedIdentityData#selfieVerificationStatus}
	 */
	public static enum MandatoryStatus {
		/**
		 * Unlike Status there is no "not checked": the selfie result is always one of these, with
		 * PENDING until decided.
		 */
		SUCCEEDED, FAILED, PENDING
	}

	/**
	 * This enum is used for chip verification.
	 */
	public static enum Status {
		SUCCEEDED, FAILED, NOT_CHECKED
	}

	/**
	 * This enum is used for Chip Clone detection. Its difference with {@link Status} is that it allows to distinguish
	 * the case in which Chip Clone detection is not present at all. In all other cases this enum behaves the same as 
	 * {@link Status}
	 */
	public static enum OptionalStatus {
		/**
		 * NOT_AVAILABLE means the chip offers neither AA nor EAC-CA; NOT_CHECKED means a mechanism
		 * may exist but gave no clear result.
		 */
		SUCCEEDED, FAILED, NOT_CHECKED, NOT_AVAILABLE
	}

	/**
	 * Changing this makes earlier serialized instances unreadable.
	 */
	private static final long serialVersionUID = 37773234L;

	/** Type of the document, as a character. */
	@Deprecated
	private ConsolidatedValue<Character> documentType = new ConsolidatedValue<Character>();

	/** Document code */
	private ConsolidatedValue<java.lang.String> documentCode = new ConsolidatedValue<String>();

	/** Number of the document. */
	private ConsolidatedValue<String> documentNumber = new ConsolidatedValue<String>();

	/** Expiration date of the document. */
	private ConsolidatedValue<String> dateOfExpiry = new ConsolidatedValue<String>();

	/** Country that issued the document */
	private ConsolidatedValue<String> issuingCountry = new ConsolidatedValue<String>();

	/** Primary identifier of the document holder */
	private ConsolidatedValue<String> primaryIdentifier = new ConsolidatedValue<String>();

	/** Secondary identifier of the document holder */
	private ConsolidatedValue<String> secondaryIdentifier = new ConsolidatedValue<String>();

	/** Name of the document holder */
	private ConsolidatedValue<String> nameOfHolder = new ConsolidatedValue<String>();

	/** Personal number of the document holder */
	private ConsolidatedValue<String> personalNumber = new ConsolidatedValue<String>();

	/** Date of birth of the document holder */
	private ConsolidatedValue<String> dateOfBirth = new ConsolidatedValue<String>();

	/** Place of birth of the document holder */
	private ConsolidatedValue<String> placeOfBirth = new ConsolidatedValue<String>();

	/** Gender of the document holder */
	private ConsolidatedValue<ICAODocumentContent.Gender> gender = new ConsolidatedValue<ICAODocumentContent.Gender>();

	/** Nationality of the document holder. */
	private ConsolidatedValue<String> nationality = new ConsolidatedValue<String>();

	/**
	 * Result of the chip verification.
	 */
	private ConsolidatedValue<Status> chipVerification = new ConsolidatedValue<Status>();

	/**
	 * Optional part of a chip verification process: whether this chip was detected as a clone.
	 */
	private ConsolidatedValue<OptionalStatus> chipCloneDetection = new ConsolidatedValue<OptionalStatus>();

	/**
	 * Whether the document was approved by visual verification.
	 */

	private ConsolidatedValue<ApprovalStatus> visualVerification = new ConsolidatedValue<ApprovalStatus>();

	/**
	 * Returns if the selfie verification was successful (SUCCEEDED), failed (FAILED), or is pending (PENDING)
	 */
	private ConsolidatedValue<MandatoryStatus> selfieVerificationStatus = new ConsolidatedValue<MandatoryStatus>();

	/**
	 * Returns which selfie profile was used for this session.
	 */
	private ConsolidatedValue<java.lang.String> selfieVerificationProfile = new ConsolidatedValue<java.lang.String>();

	/** See {@link ConsolidatedIdentityData#documentType}. */
	@Deprecated
	public void contributeToDocumentType(ConsolidatedValue<Character> documentType) {
		// Merges into the existing value instead of replacing it; ConsolidatedValue.consolidate
		// decides which contribution wins.
		this.documentType.consolidate(documentType);
	}

	/** See {@link ConsolidatedIdentityData#documentCode}. */
	public void contributeToDocumentCode(ConsolidatedValue<String> documentCode) {
		this.documentCode.consolidate(documentCode);
	}

	/** See {@link ConsolidatedIdentityData#documentType}. */
	@Deprecated
	public ConsolidatedValue<Character> getDocumentType() {
		return documentType;
	}

	/** See {@link ConsolidatedIdentityData#documentCode}. */
	public ConsolidatedValue<String> getDocumentCode() {
		return documentCode;
	}

	/** See {@link ConsolidatedIdentityData#documentNumber}. */
	public ConsolidatedValue<String> getDocumentNumber() {
		return documentNumber;
	}

	/** See {@link ConsolidatedIdentityData#dateOfExpiry}. */
	public ConsolidatedValue<String> getDateOfExpiry() {
		return dateOfExpiry;
	}

	/** See {@link ConsolidatedIdentityData#issuingCountry}. */
	public ConsolidatedValue<String> getIssuingCountry() {
		return issuingCountry;
	}

	/** See {@link ConsolidatedIdentityData#primaryIdentifier}. */
	public ConsolidatedValue<String> getPrimaryIdentifier() {
		return primaryIdentifier;
	}

	/** See {@link ConsolidatedIdentityData#secondaryIdentifier}. */
	public ConsolidatedValue<String> getSecondaryIdentifier() {
		return secondaryIdentifier;
	}

	/** See {@link ConsolidatedIdentityData#nameOfHolder}. */
	public ConsolidatedValue<String> getNameOfHolder() {
		return nameOfHolder;
	}

	/** See {@link ConsolidatedIdentityData#personalNumber}. */
	public ConsolidatedValue<String> getPersonalNumber() {
		return personalNumber;
	}

	/** See {@link ConsolidatedIdentityData#placeOfBirth}. */
	public ConsolidatedValue<String> getPlaceOfBirth() {
		return placeOfBirth;
	}

	/** See {@link ConsolidatedIdentityData#dateOfBirth}. */
	public ConsolidatedValue<String> getDateOfBirth() {
		return dateOfBirth;
	}

	/** See {@link ConsolidatedIdentityData#gender}. */
	public ConsolidatedValue<ICAODocumentContent.Gender> getGender() {
		return gender;
	}

	/** See {@link ConsolidatedIdentityData#nationality}. */
	public ConsolidatedValue<String> getNationality() {
		return nationality;
	}

	/** See {@link ConsolidatedIdentityData#chipVerification}. */
	public ConsolidatedValue<Status> getChipVerification() {
		return chipVerification;
	}

	/** See {@link ConsolidatedIdentityData#chipCloneDetection}. */
	public ConsolidatedValue<OptionalStatus> getChipCloneDetection() {
		return chipCloneDetection;
	}

	/** See {@link ConsolidatedIdentityData#visualVerification}. */
	public ConsolidatedValue<ApprovalStatus> getVisualVerification() {
		return visualVerification;
	}

	/**
	 * See {@link ConsolidatedIdentityData#selfieVerificationStatus}.
	 */
	public ConsolidatedValue<MandatoryStatus> getSelfieVerificationStatus() {
		return selfieVerificationStatus;
	}

	/**
	 * See {@link ConsolidatedIdentityData#selfieVerificationProfile}.
	 */
	public ConsolidatedValue<java.lang.String> getSelfieVerificationProfile() {
		return selfieVerificationProfile;
	}

	/** See {@link ConsolidatedIdentityData#documentNumber}. */
	public void contributeToDocumentNumber(ConsolidatedValue<String> documentNumber) {
		this.documentNumber.consolidate(documentNumber);
	}

	/** See {@link ConsolidatedIdentityData#dateOfExpiry}. */
	public void contributeToDateOfExpiry(ConsolidatedValue<String> dateOfExpiry) {
		this.dateOfExpiry.consolidate(dateOfExpiry);
	}

	/** See {@link ConsolidatedIdentityData#issuingCountry}. */
	public void contributeToIssuingCountry(ConsolidatedValue<String> issuingCountry) {
		this.issuingCountry.consolidate(issuingCountry);
	}

	/** See {@link ConsolidatedIdentityData#primaryIdentifier}. */
	public void contributeToPrimaryIdentifier(ConsolidatedValue<String> primaryIdentifier) {
		this.primaryIdentifier.consolidate(primaryIdentifier);
	}

	/** See {@link ConsolidatedIdentityData#secondaryIdentifier}. */
	public void contributeToSecondaryIdentifier(ConsolidatedValue<String> secondaryIdentifier) {
		this.secondaryIdentifier.consolidate(secondaryIdentifier);
	}

	/** See {@link ConsolidatedIdentityData#nameOfHolder}. */
	public void contributeToNameOfHolder(ConsolidatedValue<String> nameOfHolder) {
		this.nameOfHolder.consolidate(nameOfHolder);
	}

	/** See {@link ConsolidatedIdentityData#personalNumber}. */
	public void contributeToPersonalNumber(ConsolidatedValue<String> personalNumber) {
		this.personalNumber.consolidate(personalNumber);
	}

	/** See {@link ConsolidatedIdentityData#placeOfBirth}. */
	public void contributeToPlaceOfBirth(ConsolidatedValue<String> placeOfBirth) {
		this.placeOfBirth.consolidate(placeOfBirth);
	}

	/** See {@link ConsolidatedIdentityData#dateOfBirth}. */
	public void contributeToDateOfBirth(ConsolidatedValue<String> dateOfBirth) {
		this.dateOfBirth.consolidate(dateOfBirth);
	}

	/** See {@link ConsolidatedIdentityData#gender}. */
	public void contributeToGender(ConsolidatedValue<ICAODocumentContent.Gender> gender) {
		this.gender.consolidate(gender);
	}

	/** See {@link ConsolidatedIdentityData#nationality}. */
	public void contributeToNationality(ConsolidatedValue<String> nationality) {
		this.nationality.consolidate(nationality);
	}

	/** See {@link ConsolidatedIdentityData#chipVerification}. */
	public void contributeToChipVerification(ConsolidatedValue<Status> chipVerification) {
		this.chipVerification.consolidate(chipVerification);
	}

	/** See {@link ConsolidatedIdentityData#chipCloneDetection}. */
	public void contributeToChipCloneDetection(ConsolidatedValue<OptionalStatus> chipCloneDetection) {
		this.chipCloneDetection.consolidate(chipCloneDetection);
	}

	/** See {@link ConsolidatedIdentityData#visualVerification}. */
	public void contributeToVisualVerification(ConsolidatedValue<ApprovalStatus> visualVerification) {
		this.visualVerification.consolidate(visualVerification);
	}

	/**
	 * See {@link ConsolidatedIdentityData#selfieVerificationStatus}.
	 */
	public void contributeToSelfieVerificationStatus(ConsolidatedValue<MandatoryStatus> selfieVerificationStatus) {
		this.selfieVerificationStatus.consolidate(selfieVerificationStatus);
	}

	/**
	 * See {@link ConsolidatedIdentityData#selfieVerificationProfile}.
	 */
	public void contributeToSelfieVerificationProfile(ConsolidatedValue<String> selfieVerificationProfile) {
		this.selfieVerificationProfile.consolidate(selfieVerificationProfile);
	}

	/**
	 * Replaces the value outright instead of consolidating, discarding earlier contributions.
	 */
	protected void setVisualVerification(ConsolidatedValue<ApprovalStatus> visualVerification) {
		this.visualVerification = visualVerification;
	}

	/**
	 * Replaces the whole primaryIdentifier value, unlike contributeToPrimaryIdentifier which
	 * merges.
	 */
	public void setPrimaryIdentifyer(ConsolidatedValue<String> primaryIdentifier) {
		this.primaryIdentifier = primaryIdentifier;
	}

	public void setSelfieVerificationStatus(ConsolidatedValue<MandatoryStatus> selfieVerificationStatus) {
		this.selfieVerificationStatus = selfieVerificationStatus;
	}

	/**
	 * Builds a new instance from copies of every value, so changing the copy does not touch this
	 * one. Values taken by setter replace the defaults; all others are consolidated into fresh
	 * empty values.
	 */
	ConsolidatedIdentityData copy() {
		ConsolidatedIdentityData identityData = new ConsolidatedIdentityData();
		// primaryIdentifier is set here and consolidated again below; the same holds for
		// selfieVerificationStatus and visualVerification, so the copy merges a value with a copy
		// of itself.
		identityData.setPrimaryIdentifyer(primaryIdentifier == null ? null : primaryIdentifier.copy());
		identityData.setSelfieVerificationStatus(selfieVerificationStatus == null ? null : selfieVerificationStatus.copy());
		identityData.setVisualVerification(visualVerification == null ? null : visualVerification.copy());
		identityData.contributeToChipCloneDetection(chipCloneDetection == null ? null : chipCloneDetection.copy());
		identityData.contributeToChipVerification(chipVerification == null ? null : chipVerification.copy());
		identityData.contributeToDateOfBirth(dateOfBirth == null ? null : dateOfBirth.copy());
		identityData.contributeToDateOfExpiry(dateOfExpiry == null ? null : dateOfExpiry.copy());
		identityData.contributeToDocumentCode(documentCode == null ? null : documentCode.copy());
		identityData.contributeToDocumentNumber(documentNumber == null ? null : documentNumber.copy());
		identityData.contributeToDocumentType(documentType == null ? null : documentType.copy());
		identityData.contributeToGender(gender == null ? null : gender.copy());
		identityData.contributeToIssuingCountry(issuingCountry == null ? null : issuingCountry.copy());
		identityData.contributeToNameOfHolder(nameOfHolder == null ? null : nameOfHolder.copy());
		identityData.contributeToNationality(nationality == null ? null : nationality.copy());
		identityData.contributeToPersonalNumber(personalNumber == null ? null : personalNumber.copy());
		identityData.contributeToPlaceOfBirth(placeOfBirth == null ? null : placeOfBirth.copy());
		identityData.contributeToPrimaryIdentifier(primaryIdentifier == null ? null : primaryIdentifier.copy());
		identityData.contributeToSecondaryIdentifier(secondaryIdentifier == null ? null : secondaryIdentifier.copy());
		identityData.contributeToSelfieVerificationProfile(selfieVerificationProfile == null ? null : selfieVerificationProfile.copy());
		identityData.contributeToSelfieVerificationStatus(selfieVerificationStatus == null ? null : selfieVerificationStatus.copy());
		identityData.contributeToVisualVerification(visualVerification == null ? null : visualVerification.copy());
		return identityData;
	}

}

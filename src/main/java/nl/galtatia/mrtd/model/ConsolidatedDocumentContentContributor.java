/*
 * Turns one ReadIDSession into weighted contributions to a ConsolidatedIdentityData. The NFC
 * verification verdicts are read first; they fix a confidence level and supply the chip
 * verification and clone detection results. That level is then attached to each document field
 * contributed from the session's content. ICAO content adds document type and code, gender and
 * nationality, while EDL content adds a fixed type and code plus place of birth.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

import nl.galtatia.mrtd.model.ConsolidatedIdentityData.OptionalStatus;
import nl.galtatia.mrtd.model.ConsolidatedIdentityData.Status;
import nl.galtatia.mrtd.model.ConsolidatedValue.Source;
import nl.galtatia.mrtd.model.ConsolidatedValue.SourceType;
import nl.galtatia.mrtd.model.VerificationStatus.Verdict;

/**
 * This class is responsible for contributing the content data to a consolidated
 * object. It assumes an optional "NFC Session" that was used to verify the
 * document and extract its data. If this is present, the default confidence
 * level will depend on whether or not (and which) verifications could confirm
 * that the data was correct.
 */
public class ConsolidatedDocumentContentContributor {

	private static final float UNVALIDATED_CONFIDENCE = 0.5f;
	private static final float PASSIVELY_VALIDATED_CONFIDENCE = 0.9f;
	private static final float ACTIVELY_VALIDATED_CONFIDENCE = 1.0f;
	/**
	 * A single Source instance is attached to every value this class contributes.
	 */
	private static final Source SOURCE = new Source(SourceType.CHIP, "ReadID NFC");

	/**
	 * Private so that the class is used only through its static method.
	 */
	private ConsolidatedDocumentContentContributor() {
		// Not to be instantiated
	}

	/**
	 * Fills the given consolidated identity data with data from the given
	 * ReadID session. If the session is null, nothing will happen.
	 * 
	 * @param data
	 *            The data to add the content to.
	 * @param readID
	 *            ReadIDSession to get the content from.
	 */
	public static void contributeTo(ConsolidatedIdentityData data, ReadIDSession readID) {
		if (readID == null) {
			return;
		}

		// The level stays 0.5 when there is no NFC session or no verification status, and in that
		// case no chip verification or clone detection is contributed.
		float confidenceLevel = UNVALIDATED_CONFIDENCE;

		NFCSession nfc = readID.getNFCSession();
		if (nfc != null) {
			VerificationStatus status = nfc.getVerificationStatus();
			if (status != null) {
				// Passive validation needs HT, DS and CS all to be PRESENT_SUCCEEDED, and a
				// successful AA or EACCA then raises the level to 1.0. For example, HT, DS and CS
				// succeeding with EACCA succeeding gives chip verification SUCCEEDED at 0.9 but
				// content at 1.0.
				if (status.getHT() == Verdict.PRESENT_SUCCEEDED && status.getDS() == Verdict.PRESENT_SUCCEEDED
						&& status.getCS() == Verdict.PRESENT_SUCCEEDED) {
					confidenceLevel = PASSIVELY_VALIDATED_CONFIDENCE;
					data.contributeToChipVerification(contributeValue(Status.SUCCEEDED, PASSIVELY_VALIDATED_CONFIDENCE));

					if (status.getAA() == Verdict.PRESENT_SUCCEEDED || status.getEACCA() == Verdict.PRESENT_SUCCEEDED) {
						confidenceLevel = ACTIVELY_VALIDATED_CONFIDENCE;
					}
				} else if ((status.getHT() == Verdict.PRESENT_FAILED) || (status.getDS() == Verdict.PRESENT_FAILED)
						|| (status.getCS() == Verdict.PRESENT_FAILED)) {
					// Reached only when the passive checks did not all succeed. A single
					// PRESENT_FAILED among HT, DS or CS marks the chip FAILED, and any other mix
					// gives NOT_CHECKED.
					data.contributeToChipVerification(contributeValue(Status.FAILED, UNVALIDATED_CONFIDENCE));
				} else {
					data.contributeToChipVerification(contributeValue(Status.NOT_CHECKED, UNVALIDATED_CONFIDENCE));
				}

				// Success wins over failure here, so AA failed with EACCA succeeded still yields
				// SUCCEEDED. The level attached is 1.0 only if the passive checks also passed,
				// otherwise it is 0.5.
				if (status.getAA() == Verdict.PRESENT_SUCCEEDED || status.getEACCA() == Verdict.PRESENT_SUCCEEDED) {
					data.contributeToChipCloneDetection(contributeValue(OptionalStatus.SUCCEEDED, confidenceLevel));
				} else if ((status.getAA() == Verdict.PRESENT_FAILED) || (status.getEACCA() == Verdict.PRESENT_FAILED)) {
					data.contributeToChipCloneDetection(contributeValue(OptionalStatus.FAILED, confidenceLevel));
				} else if ((status.getAA() == Verdict.NOT_PRESENT) && (status.getEACCA() == Verdict.NOT_PRESENT)) {
					// NOT_AVAILABLE needs both AA and EACCA to be NOT_PRESENT. Any combination not
					// matched above falls through to NOT_CHECKED.
					data.contributeToChipCloneDetection(contributeValue(OptionalStatus.NOT_AVAILABLE, confidenceLevel));
				} else {
					data.contributeToChipCloneDetection(contributeValue(OptionalStatus.NOT_CHECKED, confidenceLevel));
				}
			}
		}

		// Content is read after the verification block because each field below uses the
		// confidence level settled there.
		DocumentContent content = readID.getDocumentContent();
		if (content != null) {

			data.contributeToDocumentNumber(contributeValue(content.getDocumentNumber(), confidenceLevel));
			data.contributeToDateOfExpiry(contributeValue(content.getDateOfExpiry(), confidenceLevel));
			data.contributeToIssuingCountry(contributeValue(content.getIssuingCountry(), confidenceLevel));
			data.contributeToPrimaryIdentifier(contributeValue(content.getPrimaryIdentifier(), confidenceLevel));
			data.contributeToSecondaryIdentifier(contributeValue(content.getSecondaryIdentifier(), confidenceLevel));
			data.contributeToNameOfHolder(contributeValue(content.getNameOfHolder(), confidenceLevel));

			String personalNumber = content.getPersonalNumber();
			// Unlike the other fields, the personal number is skipped when it is empty as well as
			// when it is null.
			if (personalNumber != null && !personalNumber.isEmpty()) {
				data.contributeToPersonalNumber(contributeValue(personalNumber, confidenceLevel));
			}

			data.contributeToDateOfBirth(contributeValue(content.getDateOfBirth(), confidenceLevel));

			if (content instanceof ICAODocumentContent) {
				ICAODocumentContent icaoContent = (ICAODocumentContent) content;
				String documentCode = icaoContent.getDocumentCode();
				// The length check guards charAt(0). For the code "P<" the type is 'P' and the
				// code becomes "P", because '<' turns into a space that trim removes.
				if ((documentCode != null) && (documentCode.length() >= 1)) {
					data.contributeToDocumentType(contributeValue(documentCode.charAt(0), confidenceLevel));
					data.contributeToDocumentCode(contributeValue(documentCode.replace('<', ' ').trim(), confidenceLevel));
				}
				data.contributeToGender(contributeValue(icaoContent.getGender(), confidenceLevel));
				data.contributeToNationality(contributeValue(icaoContent.getNationality(), confidenceLevel));
			} else if (content instanceof EDLDocumentContent) {
				EDLDocumentContent edlContent = (EDLDocumentContent) content;
				// Type and code are both fixed to D for this content, and no gender or nationality
				// is contributed for it.
				data.contributeToDocumentType(contributeValue('D', confidenceLevel));
				data.contributeToDocumentCode(contributeValue("D", confidenceLevel));
				data.contributeToPlaceOfBirth(contributeValue(edlContent.getPlaceOfBirth(), confidenceLevel));
			}

		}
	}

	private static <T extends Serializable> ConsolidatedValue<T> contributeValue(T value, float confidence) {
		// A null value yields a null ConsolidatedValue rather than one wrapping null. A char such
		// as the result of charAt(0) arrives autoboxed as a Character.
		return value == null ? null : new ConsolidatedValue<T>(value, confidence, SOURCE);
	}
}

/*
 * Turns parsed ICAO travel-document files (COM, DG1, DG2, DG7, DG11, DG12, DG14, DG15) into flat
 * record objects that mostly hold presence flags, lengths, character statistics, derived years and
 * comparison results rather than the personal values themselves. Each data group has a projectX
 * pair: one overload fills a target the caller supplies, the other makes a fresh target, and both
 * return an empty Optional when the parsed file or the target is null. DG11 text fields go through
 * ProjectionSupport.characterize, and the resulting StringCharacteristics are copied field by
 * field into the target. DG1 name fields go through CodePointsQueries. DG11 names can be
 * cross-checked against the DG1 MRZ, and the DG1 MRZ against an MRZ text taken from an image,
 * which yields a per-character match bit string.
 */
package nl.galtatia.logging;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import net.sf.scuba.data.Gender;

import nl.galtatia.logging.data.StringCharacteristics;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG1;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG11;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG12;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG14;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG15;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG2;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG7;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAOEFCOM;

import org.jmrtd.lds.DisplayedImageInfo;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG7File;
import org.jmrtd.lds.icao.MRZInfo;

/**
 * All three collaborator fields are final and set once in the constructor; the projector writes
 * only into the targets it is given or creates.
 */
public class ICAODataGroupsProjector {

	/**
	 * Supplies joining, date parsing, blank and empty tests, and the string characterization used
	 * by every DG11 field.
	 */
	private final ProjectionSupport projectionSupport;
	/**
	 * Used only by projectDG2 to turn face infos into their record form.
	 */
	private final BiometricsProjector biometricsProjector;
	/**
	 * Supplies filler stripping, filtering, code-point conversion and Unicode script and block
	 * names for the MRZ and name comparisons.
	 */
	private final CodePointsQueries codePointsQueries;

	/**
	 * Returns the one shared instance held by InstanceHolder, which the JVM builds on the first
	 * call through class initialization; every call gets the same object.
	 */
	public static ICAODataGroupsProjector create() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Package-private, so code in this package can pass its own collaborators; a null for any of
	 * them throws NullPointerException with the given message before any field is set.
	 */
	ICAODataGroupsProjector(final ProjectionSupport projectionSupport, final BiometricsProjector biometricsProjector,
			final CodePointsQueries codePointsQueries) {
		Objects.requireNonNull(projectionSupport, "ProjectSupport should not be null");
		Objects.requireNonNull(biometricsProjector, "BioMetricsProjector should not be null");
		Objects.requireNonNull(codePointsQueries, "CodePointQueries should not be null");
		this.projectionSupport = projectionSupport;
		this.biometricsProjector = biometricsProjector;
		this.codePointsQueries = codePointsQueries;
	}

	/**
	 * Null parsed file or null target gives an empty result and leaves the target untouched;
	 * otherwise the raw bytes are stored as given, and the PACE OIDs are derived from the parsed
	 * security infos.
	 */
	Optional<ICAODG14> projectDG14(final byte[] rawDataDG14, final DG14File parsedDG14, final ICAODG14 target) {
		if (parsedDG14 == null) {
			return Optional.empty();
		} else if (target == null) {
			return Optional.empty();
		} else {
			target.setRawData(rawDataDG14);
			// paceAlgorithmOids never returns null, so the target always gets an array, possibly
			// of length zero.
			target.setSupportedPACEAlgorithmOIDs(paceAlgorithmOids(parsedDG14.getSecurityInfos()));
			return Optional.of(target);
		}
	}

	/**
	 * Keeps only PACEInfo entries, in the collection's iteration order, and keeps duplicates. For
	 * example [ChipAuthenticationInfo, PACEInfo with OID A, PACEInfo with OID B] gives [A, B],
	 * while a null collection, an empty one, or one with no PACEInfo gives a zero-length array.
	 */
	private final String[] paceAlgorithmOids(final Collection<SecurityInfo> securityInfoCollection) {
			if (securityInfoCollection == null) {
				return new String[0];
			} else if (securityInfoCollection.isEmpty()) {
				return new String[0];
			} else {
				final List<String> oids = new ArrayList<>();
				for (final SecurityInfo securityInfo : securityInfoCollection) {
					if (securityInfo instanceof PACEInfo) {
						final String oid = securityInfo.getObjectIdentifier();
						oids.add(oid);
					}
				}
				return oids.isEmpty() ? new String[0] : oids.toArray(new String[oids.size()]);
			}
	}


	/**
	 * Convenience overload that always projects into a new ICAODG14, so it returns empty only when
	 * the parsed file is null.
	 */
	Optional<ICAODG14> projectDG14(final byte[] rawDataDG4, final DG14File parsedDG4) {
		return projectDG14(rawDataDG4, parsedDG4, new ICAODG14());
	}

	/**
	 * Copies the LDS and Unicode version strings unchanged and stores the tag list as one value
	 * joined by joinInts; null file or target gives an empty result.
	 */
	Optional<ICAOEFCOM> projectCOM(final COMFile parsedEFCom, final ICAOEFCOM target) {
		if (parsedEFCom == null) {
			return Optional.empty();
		} else if (target == null) {
			return Optional.empty();
		} else {
			target.setLDSVersion(parsedEFCom.getLDSVersion());
			target.setUnicodeVersion(parsedEFCom.getUnicodeVersion());
			// unwrap takes the value out of the joinInts result, so whatever that result holds for
			// an empty or missing tag list is what the target stores.
			target.setTagList(this.projectionSupport.joinInts(parsedEFCom.getTagList()).unwrap());
			return Optional.of(target);
		}
	}

	/**
	 * Delegates with a fresh ICAOEFCOM.
	 */
	Optional<ICAOEFCOM> projectCOM(final COMFile parsedEFCom) {
		return projectCOM(parsedEFCom, new ICAOEFCOM());
	}

	/**
	 * Fills the target in a fixed order: per-field character statistics first, then the
	 * date-of-birth year, the other-TD-number flags, the sorted tag list and, only when DG1 is
	 * given, the MRZ name checks. DG1 is optional; null DG11 or target gives an empty result.
	 */
	Optional<ICAODG11> projectDG11(final DG11File parsedDG11, final ICAODG11 target, final DG1File parsedDG1) {
		if (parsedDG11 == null) {
			return Optional.empty();
		} else if (target == null) {
			return Optional.empty();
		} else {
			applyCustodyInformation(parsedDG11, target);
			applyNameOfHolder(parsedDG11, target);

			/*
			 * permanent address
			 */
			applyPermanentAddress(parsedDG11, target);

			applyPersonalNumber(parsedDG11, target);
			applyPersonalSummary(parsedDG11, target);

			/*
			 * place of birth
			 */
			applyPlaceOfBirth(parsedDG11, target);

			applyProfession(parsedDG11, target);
			applyProofOfCitizenship(parsedDG11, target);
			applyTelephone(parsedDG11, target);
			applyTitle(parsedDG11, target);

			/*
			 * other names
			 */
			applyOtherNames(parsedDG11, target);

			/*
			 * full date of birth.
			 */
			final Optional<Calendar> maybeFullDateOfBirth = this.projectionSupport.parseDate(parsedDG11.getFullDateOfBirth());
			// Only the year of the full date of birth is kept. For example a value that parses to
			// 14 March 1985 gives 1985; an absent or unparseable date sets the presence flag to
			// false and leaves yearOfBirth as the target had it.
			target.setFullDateOfBirthPresent(maybeFullDateOfBirth.isPresent());
			if (maybeFullDateOfBirth.isPresent()) {
				target.setYearOfBirth(maybeFullDateOfBirth.get().get(Calendar.YEAR));
			}

			/*
			 * additional information: an empty list and an absent list are told apart.
			 */
			target.setOtherValidTDNumbersNotEmpty(!this.projectionSupport.isNullOrEmpty(parsedDG11.getOtherValidTDNumbers()));
			// Together with the line above this tells three cases apart: a null list gives
			// notEmpty false and present false, an empty list gives notEmpty false and present
			// true, and a list with entries gives both true.
			target.setOtherValidTDNumbersPresent(parsedDG11.getOtherValidTDNumbers() != null);

			// The tag presence list is sorted into a fresh list, so the stored order does not
			// depend on the order in the file.
			target.setTagPresenceList(this.projectionSupport.sortedIntegers(parsedDG11.getTagPresenceList(), new ArrayList<Integer>()).unwrap());

			/*
			 * Compare the names and personal number against the MRZ of DG1, when available.
			 */
			if (parsedDG1 == null) {
				// Without DG1 the comparison flags are not written, so a reused target keeps its
				// earlier comparison values.
				return Optional.of(target);
			} else {
				return Optional.of(applyMrzNameChecks(parsedDG11, target, parsedDG1));
			}
		}
	}

	/**
	 * Compares DG11 names and personal number with the DG1 MRZ. A null MRZ returns the target
	 * unchanged. Each flag is written only when both of its sides are present after filtering, so
	 * a missing side leaves that flag as it was.
	 */
	private ICAODG11 applyMrzNameChecks(final DG11File parsedDG11, final ICAODG11 target, final DG1File parsedDG1) {
		final MRZInfo mrzInfo = parsedDG1.getMRZInfo();
		if (mrzInfo == null) {
			return target;
		}
		// Names are filtered with the flag false and personal numbers with the flag true, so the
		// two kinds of field may be filtered differently; keep each pair of compared values on the
		// same setting.
		final Optional<String> maybeMrzPrimaryId = this.codePointsQueries.filterString(false, mrzInfo.getPrimaryIdentifier());
		final Optional<String> maybeMrzSecondaryId = this.codePointsQueries.filterString(false, mrzInfo.getSecondaryIdentifier());
		final Optional<String> maybeMrzPersonalNumber = this.codePointsQueries.filterString(true, mrzInfo.getPersonalNumber());
		final Optional<String> maybePersonalNumber = this.codePointsQueries.filterString(true, parsedDG11.getPersonalNumber());
		final Optional<String> maybeNameOfHolder = this.codePointsQueries.filterString(false, parsedDG11.getNameOfHolder());
		final List<String> otherNames = parsedDG11.getOtherNames();
		// Other names are concatenated without a separator and are not passed through
		// filterString, so a match can span a boundary: ["ANNA", "MARIA"] becomes "ANNAMARIA",
		// which contains "NAMA".
		final Optional<String> maybeOtherNamesJoined =
				otherNames == null
					? Optional.<String>empty()
					: this.projectionSupport.joinObjects("", otherNames.toArray(new Object[otherNames.size()]));
		if (maybeNameOfHolder.isPresent()) {
			if (maybeMrzPrimaryId.isPresent()) {
				// If the filtered name of holder is "DE VRIES JAN" and the primary identifier is
				// "DE VRIES", both the prefix and the contained flag are true; for a secondary
				// identifier "JAN" only the contained flag is true.
				target.setPrimaryIdentifierIsPrefixOfNameOfHolder(maybeNameOfHolder.get().startsWith(maybeMrzPrimaryId.get()));
				target.setPrimaryIdentifierIsContainedInNameOfHolder(maybeNameOfHolder.get().contains(maybeMrzPrimaryId.get()));
			}
			if (maybeMrzSecondaryId.isPresent()) {
				target.setSecondaryIdentifierIsPrefixOfNameOfHolder(maybeNameOfHolder.get().startsWith(maybeMrzSecondaryId.get()));
				target.setSecondaryIdentifierIsContainedInNameOfHolder(maybeNameOfHolder.get().contains(maybeMrzSecondaryId.get()));
			}
		}
		if (maybeOtherNamesJoined.isPresent()) {
			if (maybeMrzPrimaryId.isPresent()) {
				target.setPrimaryIdentifierIsContainedInOtherNames(maybeOtherNamesJoined.get().contains(maybeMrzPrimaryId.get()));
			}
			if (maybeMrzSecondaryId.isPresent()) {
				target.setSecondaryIdentifierIsContainedInOtherNames(maybeOtherNamesJoined.get().contains(maybeMrzSecondaryId.get()));
			}
		}
		// Requires exact equality of the two filtered personal numbers, so a difference in case or
		// any character kept by the filter makes the result false.
		if (maybePersonalNumber.isPresent() && maybeMrzPersonalNumber.isPresent()) {
			target.setPersonalNumberMatchesDG1(maybeMrzPersonalNumber.get().equals(maybePersonalNumber.get()));
		}
		return target;
	}

	/**
	 * Delegates with a fresh ICAODG11; parsedDG1 may be null to skip the MRZ checks.
	 */
	Optional<ICAODG11> projectDG11(final DG11File parsedDG11, final DG1File parsedDG1) {
		return projectDG11(parsedDG11, new ICAODG11(), parsedDG1);
	}


	/**
	 * Records mostly presence flags for DG12, plus the year of issue, a formatted personalisation
	 * time and the personalisation device serial number; null file or target gives an empty
	 * result.
	 */
	Optional<ICAODG12> projectDG12(final DG12File parsedDG12, final ICAODG12 target) {
		if (parsedDG12 == null) {
			return Optional.empty();
		} else if (target == null) {
			return Optional.empty();
		} else {
			/*
			 * date of issue.
			 */
			Optional<Calendar> maybeDateOfIssue = this.projectionSupport.parseDate(parsedDG12.getDateOfIssue());
			// Only the year of the issue date is stored later; an unparseable date counts as not
			// present.
			target.setDateOfIssuePresent(maybeDateOfIssue.isPresent());
			target.setEndorsementsObservationsPresent(!this.projectionSupport.isBlank(parsedDG12.getEndorsementsAndObservations()));
			target.setImageOfBackPresent(!this.projectionSupport.isNullOrEmpty(parsedDG12.getImageOfRear()));
			target.setImageOfFrontPresent(!this.projectionSupport.isNullOrEmpty(parsedDG12.getImageOfFront()));
			target.setIssuingAuthorityPresent(!this.projectionSupport.isBlank( parsedDG12.getIssuingAuthority()));
			target.setOtherPersonDetailsPresent(!this.projectionSupport.isNullOrEmpty(parsedDG12.getNamesOfOtherPersons()));
			target.setTagPresenceList(this.projectionSupport.sortedIntegers(parsedDG12.getTagPresenceList(), new ArrayList<Integer>()).unwrap());
			if (maybeDateOfIssue.isPresent()) {
				target.setYearOfIssue(maybeDateOfIssue.get().get(Calendar.YEAR));
			}
			// The personalisation time is written only when isPlausibleBirthDate accepts the raw
			// value; after that, formatPersonalisationTime still yields an empty string if
			// parseDateTime cannot read it.
			if (this.projectionSupport.isPlausibleBirthDate(parsedDG12.getDateAndTimeOfPersonalization())) {
				target.setPersonalisationTime(formatPersonalisationTime(parsedDG12.getDateAndTimeOfPersonalization()));
			}
			// The serial number is the one value copied verbatim; a blank value leaves the field
			// as the target had it.
			if (!this.projectionSupport.isBlank(parsedDG12.getPersonalizationSystemSerialNumber())) {
				target.setPersonalizationDeviceSerialNumber(parsedDG12.getPersonalizationSystemSerialNumber());
			}
			target.setTaxExitRequirementsPresent(!this.projectionSupport.isBlank(parsedDG12.getTaxOrExitRequirements()));
			return Optional.of(target);
		}
	}

	Optional<ICAODG12> projectDG12(final DG12File parsedDG12) {
		return projectDG12(parsedDG12, new ICAODG12());
	}

	/**
	 * Stores the raw bytes and only the algorithm name of the public key, as given by
	 * java.security.Key.getAlgorithm, for example "RSA" or "EC"; a null key stores an empty
	 * string.
	 */
	Optional<ICAODG15> projectDG15(final byte[] rawDataDG15, final DG15File parsedDG15, final ICAODG15 target) {
		if (parsedDG15 == null) {
			return Optional.empty();
		} else if (target == null) {
			return Optional.empty();
		} else {
			target.setRawData(rawDataDG15);
			final PublicKey activeAuthenticationPublicKey = parsedDG15.getPublicKey();
			target.setTypeOfPublicKey(activeAuthenticationPublicKey != null? activeAuthenticationPublicKey.getAlgorithm() : "");
			return Optional.of(target);
		}
	}

	/**
	 * Delegates with a fresh ICAODG15.
	 */
	Optional<ICAODG15> projectDG15(final byte[] rawDataDG15, final DG15File parsedDG15) {
		return projectDG15(rawDataDG15, parsedDG15, new ICAODG15());
	}

	/**
	 * A DG1 without MRZ info still returns a present result, with no fields set. mrzPng is an MRZ
	 * text taken from an image and imageType picks which bit-string field receives the comparison;
	 * a null mrzPng skips the comparison but still fills the other fields.
	 */
	Optional<ICAODG1> projectDG1(final DG1File parsedDG1, final ICAODG1 target, final ImageType imageType, final String mrzPng) {
		if (parsedDG1 == null) {
			return Optional.empty();
		} else if (target == null) {
			return Optional.empty();
		} else {
			final MRZInfo mrzInfo = parsedDG1.getMRZInfo();
			if (mrzInfo == null) {
				return Optional.of(target);
			} else {
				// The MRZ's text form spans several lines; normalizeMrz flattens it before
				// comparison.
				final String mrzStringRepresentation = mrzInfo.toString();
				if (mrzStringRepresentation != null) {
					applyMrzBitStrings(target, imageType, mrzPng, mrzStringRepresentation);
				}
				target.setDateOfExpiry(mrzInfo.getDateOfExpiry());
				target.setDocumentCode(mrzInfo.getDocumentCode());
				final Gender gender = mrzInfo.getGender();
				// A null gender gives false for all three flags; UNKNOWN and UNSPECIFIED get their
				// own flags in addition to the membership test on ProjectionSupport.genders.
				target.setGenderPresent(ProjectionSupport.genders.contains(gender));
				target.setGenderUnknown(Gender.UNKNOWN.equals(gender));
				target.setGenderUnspecified(Gender.UNSPECIFIED.equals(gender));
				// toBoolean turns the three-way answer of isIssuerSameAsNationality into a plain
				// boolean for the target.
				target.setIssuingStateOrOrganizationEqualsNationality(this.projectionSupport.isIssuerSameAsNationality(mrzInfo).toBoolean());
				target.setIssuingStateOrOrganization(mrzInfo.getIssuingState());
				target.setNationalityPresent(!this.projectionSupport.isBlank(mrzInfo.getNationality()));
				target.setOptionalData1Present(!this.projectionSupport.isBlank(mrzInfo.getOptionalData1()));
				target.setOptionalData2Present(!this.projectionSupport.isBlank(mrzInfo.getOptionalData2()));

				applyPrimaryIdentifier(target, mrzInfo);
				applySecondaryIdentifier(target, mrzInfo);


				// Presence means not blank; the date itself is not parsed here.
				target.setDateOfBirthPresent(!this.projectionSupport.isBlank(mrzInfo.getDateOfBirth()));
			}
			return Optional.of(target);
		}
	}

	/**
	 * Strips MRZ filler and then records presence, the UTF-16 length from String.length, and the
	 * comma-joined Unicode script and block names. If nothing remains after stripping, the count,
	 * scripts and blocks are set to null so values from a reused target are cleared. For example
	 * "MÜLLER" gives a count of 6.
	 */
	void applyPrimaryIdentifier(final ICAODG1 target, final MRZInfo mrzInfo) {
		final Optional<String> maybePrimaryIdentifier = this.codePointsQueries.stripFiller(mrzInfo.getPrimaryIdentifier());
		if (maybePrimaryIdentifier.isPresent()) {
			target.setPrimaryIdentifierPresent(true);
			target.setPrimaryIdentifierCount(maybePrimaryIdentifier.get().length());
			// get is safe to call only because the identifier is present here; the same code-point
			// array feeds both the script and the block lookups.
			final int[] primaryIdentifierCodePoints = this.codePointsQueries.toCodePoints(maybePrimaryIdentifier.get()).get();
			target.setPrimaryIdentifierUnicodeScripts(this.projectionSupport.joinStrings(",", this.codePointsQueries.unicodeScriptNames(primaryIdentifierCodePoints).unwrap()).unwrap());
			target.setPrimaryIdentifierUnicodeBlocks(this.projectionSupport.joinStrings(",", this.codePointsQueries.unicodeBlockNames(primaryIdentifierCodePoints).unwrap()).unwrap());
		} else {
			target.setPrimaryIdentifierPresent(false);
			target.setPrimaryIdentifierCount(null);
			target.setPrimaryIdentifierUnicodeScripts(null);
			target.setPrimaryIdentifierUnicodeBlocks(null);
		}
	}

	/**
	 * Mirrors applyPrimaryIdentifier for the secondary identifier; the two should change together
	 * so the fields stay comparable.
	 */
	void applySecondaryIdentifier(final ICAODG1 target, final MRZInfo mrzInfo) {
		final Optional<String> maybeSecondaryIdentifier = this.codePointsQueries.stripFiller(mrzInfo.getSecondaryIdentifier());
		if (maybeSecondaryIdentifier.isPresent()) {
			target.setSecondaryIdentifierPresent(true);
			target.setSecondaryIdentifierCount(maybeSecondaryIdentifier.get().length());
			final int[] secondaryIdentifierCodePoints = this.codePointsQueries.toCodePoints(maybeSecondaryIdentifier.get()).get();
			target.setSecondaryIdentifierUnicodeScripts(this.projectionSupport.joinStrings(",", this.codePointsQueries.unicodeScriptNames(secondaryIdentifierCodePoints).unwrap()).unwrap());
			target.setSecondaryIdentifierUnicodeBlocks(this.projectionSupport.joinStrings(",", this.codePointsQueries.unicodeBlockNames(secondaryIdentifierCodePoints).unwrap()).unwrap());
		} else {
			target.setSecondaryIdentifierPresent(false);
			target.setSecondaryIdentifierCount(null);
			target.setSecondaryIdentifierUnicodeScripts(null);
			target.setSecondaryIdentifierUnicodeBlocks(null);
		}
	}

	/**
	 * Face infos are delegated to BiometricsProjector; null file or target gives an empty result.
	 */
	Optional<ICAODG2> projectDG2(final DG2File parsedDG2, final ICAODG2 target) {
		if (parsedDG2 == null) {
			return Optional.empty();
		} else if (target == null) {
			return Optional.empty();
		} else {
			target.setFaceInfos(this.biometricsProjector.projectFaceInfos(parsedDG2.getFaceInfos()).unwrap());
			return Optional.of(target);
		}
	}

	Optional<ICAODG2> projectDG2(final DG2File parsedDG2) {
		return projectDG2(parsedDG2, new ICAODG2());
	}

	/**
	 * Records only whether a displayed image exists: a null or empty image list gives false and
	 * any entry gives true.
	 */
	Optional<ICAODG7> projectDG7(final DG7File parsedDG7, final ICAODG7 target) {
		if (parsedDG7 == null) {
			return Optional.empty();
		} else if (target == null) {
			return Optional.empty();
		} else {
			final List<DisplayedImageInfo> imageInfos = parsedDG7.getImages();
			if (imageInfos == null) {
				target.setHandwrittenSignaturePresent(false);

			} else {
				target.setHandwrittenSignaturePresent(!imageInfos.isEmpty());
			}
			return Optional.of(target);
		}
	}

	Optional<ICAODG7> projectDG7(final DG7File parsedDG7) {
		return projectDG7(parsedDG7, new ICAODG7());
	}

	/**
	 * Copies eleven characteristics of the custody information string into the target; what counts
	 * as present or as an MRZ character is decided by characterize.
	 */
	void applyCustodyInformation(final DG11File parsedDG11, final ICAODG11 target) {
		final StringCharacteristics stringCharacteristics = this.projectionSupport.characterize(parsedDG11.getCustodyInformation());
		target.setCustodyInformationPresent(stringCharacteristics.getPresent());
		target.setCustodyInformationAllAlphaNummeric(stringCharacteristics.getAllAlphaNummeric());
		target.setCustodyInformationAllLetterCharactersAreUpperCase(stringCharacteristics.getAllLetterCharactersAreUpperCase());
		target.setCustodyInformationAllMRZ(stringCharacteristics.getAllMRZ());
		target.setCustodyInformationAllUpperLowerCaseAZ(stringCharacteristics.getAllUpperLowerCaseAZ());
		target.setCustodyInformationAllDefinedCodePoints(stringCharacteristics.getAllDefinedCodePoints());
		target.setCustodyInformationContainsMRZFiller(stringCharacteristics.getContainsMRZFiller());
		target.setCustodyInformationContainsWhitespace(stringCharacteristics.getContainsWhitespace());
		target.setCustodyInformationCount(stringCharacteristics.getCount());
		target.setCustodyInformationUnicodeBlocks(stringCharacteristics.getUnicodeBlocks());
		target.setCustodyInformationUnicodeScripts(stringCharacteristics.getUnicodeScripts());
	}

	/**
	 * Same as custody information, plus the all-ASCII and diacritics flags, which only name of
	 * holder and other names record.
	 */
	void applyNameOfHolder(final DG11File parsedDG11, final ICAODG11 target) {
		final StringCharacteristics stringCharacteristics = this.projectionSupport.characterize(parsedDG11.getNameOfHolder());
		target.setNameOfHolderPresent(stringCharacteristics.getPresent());
		target.setNameOfHolderAllAlphaNummeric(stringCharacteristics.getAllAlphaNummeric());
		target.setNameOfHolderAllLetterCharactersAreUpperCase(stringCharacteristics.getAllLetterCharactersAreUpperCase());
		target.setNameOfHolderAllMRZ(stringCharacteristics.getAllMRZ());
		target.setNameOfHolderAllUpperLowerCaseAZ(stringCharacteristics.getAllUpperLowerCaseAZ());
		target.setNameOfHolderAllDefinedCodePoints(stringCharacteristics.getAllDefinedCodePoints());
		target.setNameOfHolderContainsMRZFiller(stringCharacteristics.getContainsMRZFiller());
		target.setNameOfHolderContainsWhitespace(stringCharacteristics.getContainsWhitespace());
		target.setNameOfHolderCount(stringCharacteristics.getCount());
		target.setNameOfHolderUnicodeBlocks(stringCharacteristics.getUnicodeBlocks());
		target.setNameOfHolderUnicodeScripts(stringCharacteristics.getUnicodeScripts());
		target.setNameOfHolderContainsAllASCII(stringCharacteristics.getContainsAllASCII());
		target.setNameOfHolderContainsDiacritics(stringCharacteristics.getContainsDiacritics());

	}

	/**
	 * A null or empty list sets only the presence flag to false and leaves the other fields
	 * untouched. Otherwise the entries are joined without a separator and characterized as one
	 * string, while PartsCount keeps the number of entries; for example ["ANNA", "MARIA"] gives a
	 * parts count of 2 and characterizes "ANNAMARIA".
	 */
	void applyOtherNames(final DG11File parsedDG11, final ICAODG11 target) {
		final List<String> otherNames = parsedDG11.getOtherNames();
		if (otherNames == null) {
			target.setOtherNamesPresent(Boolean.FALSE);
		} else if (otherNames.isEmpty()) {
			target.setOtherNamesPresent(Boolean.FALSE);
		} else {
			final Optional<String> maybeOtherNamesJoined = this.projectionSupport.joinObjects("", otherNames.toArray(new Object[otherNames.size()]));
			if (maybeOtherNamesJoined.isPresent()) {
				final StringCharacteristics stringCharacteristics = this.projectionSupport.characterize(maybeOtherNamesJoined.get());
				target.setOtherNamesPresent(stringCharacteristics.getPresent());
				target.setOtherNamesAllAlphaNummeric(stringCharacteristics.getAllAlphaNummeric());
				target.setOtherNamesAllLetterCharactersAreUpperCase(stringCharacteristics.getAllLetterCharactersAreUpperCase());
				target.setOtherNamesAllMRZ(stringCharacteristics.getAllMRZ());
				target.setOtherNamesAllUpperLowerCaseAZ(stringCharacteristics.getAllUpperLowerCaseAZ());
				target.setOtherNamesAllDefinedCodePoints(stringCharacteristics.getAllDefinedCodePoints());
				target.setOtherNamesContainsMRZFiller(stringCharacteristics.getContainsMRZFiller());
				target.setOtherNamesContainsWhitespace(stringCharacteristics.getContainsWhitespace());
				target.setOtherNamesCount(stringCharacteristics.getCount());
				target.setOtherNamesPartsCount(otherNames.size());
				target.setOtherNamesUnicodeBlocks(stringCharacteristics.getUnicodeBlocks());
				target.setOtherNamesUnicodeScripts(stringCharacteristics.getUnicodeScripts());
				target.setOtherNamesContainsAllASCII(stringCharacteristics.getContainsAllASCII());
				target.setOtherNamesContainsDiacritics(stringCharacteristics.getContainsDiacritics());
			} else {
				// A join that yields nothing is treated like an absent list.
				target.setOtherNamesPresent(Boolean.FALSE);
			}
		}
	}

	/**
	 * Unlike other names, an empty list is not handled separately; it goes through joinObjects,
	 * and the absent case there sets presence to false. Address lines are joined without a
	 * separator, and no ASCII or diacritics flags are recorded.
	 */
	void applyPermanentAddress(final DG11File parsedDG11, final ICAODG11 target) {
		final List<String> permanentAddresses = parsedDG11.getPermanentAddress();
		if (permanentAddresses == null) {
			target.setPermanentAddressPresent(Boolean.FALSE);
		} else {
			final Optional<String> maybePermanentAddressesJoined = this.projectionSupport.joinObjects("", permanentAddresses.toArray(new Object[permanentAddresses.size()]));
			if (maybePermanentAddressesJoined.isPresent()) {
				final StringCharacteristics stringCharacteristics = this.projectionSupport.characterize(maybePermanentAddressesJoined.get());
				target.setPermanentAddressPresent(stringCharacteristics.getPresent());
				target.setPermanentAddressAllAlphaNummeric(stringCharacteristics.getAllAlphaNummeric());
				target.setPermanentAddressAllLetterCharactersAreUpperCase(stringCharacteristics.getAllLetterCharactersAreUpperCase());
				target.setPermanentAddressAllMRZ(stringCharacteristics.getAllMRZ());
				target.setPermanentAddressAllUpperLowerCaseAZ(stringCharacteristics.getAllUpperLowerCaseAZ());
				target.setPermanentAddressAllDefinedCodePoints(stringCharacteristics.getAllDefinedCodePoints());
				target.setPermanentAddressContainsMRZFiller(stringCharacteristics.getContainsMRZFiller());
				target.setPermanentAddressContainsWhitespace(stringCharacteristics.getContainsWhitespace());
				target.setPermanentAddressCount(stringCharacteristics.getCount());
				target.setPermanentAddressPartsCount(permanentAddresses.size());
				target.setPermanentAddressUnicodeBlocks(stringCharacteristics.getUnicodeBlocks());
				target.setPermanentAddressUnicodeScripts(stringCharacteristics.getUnicodeScripts());
			} else {
				target.setPermanentAddressPresent(Boolean.FALSE);
			}
		}

	}

	/**
	 * Characterizes the personal number; its equality with the MRZ personal number is checked
	 * separately in applyMrzNameChecks.
	 */
	void applyPersonalNumber(final DG11File parsedDG11, final ICAODG11 target) {
		final StringCharacteristics stringCharacteristics = this.projectionSupport.characterize(parsedDG11.getPersonalNumber());
		target.setPersonalNumberPresent(stringCharacteristics.getPresent());
		target.setPersonalNumberAllAlphaNummeric(stringCharacteristics.getAllAlphaNummeric());
		target.setPersonalNumberAllLetterCharactersAreUpperCase(stringCharacteristics.getAllLetterCharactersAreUpperCase());
		target.setPersonalNumberAllMRZ(stringCharacteristics.getAllMRZ());
		target.setPersonalNumberAllUpperLowerCaseAZ(stringCharacteristics.getAllUpperLowerCaseAZ());
		target.setPersonalNumberAllDefinedCodePoints(stringCharacteristics.getAllDefinedCodePoints());
		target.setPersonalNumberContainsMRZFiller(stringCharacteristics.getContainsMRZFiller());
		target.setPersonalNumberContainsWhitespace(stringCharacteristics.getContainsWhitespace());
		target.setPersonalNumberCount(stringCharacteristics.getCount());
		target.setPersonalNumberUnicodeBlocks(stringCharacteristics.getUnicodeBlocks());
		target.setPersonalNumberUnicodeScripts(stringCharacteristics.getUnicodeScripts());
	}

	/**
	 * Same eleven characteristics as custody information, for the personal summary.
	 */
	void applyPersonalSummary(final DG11File parsedDG11, final ICAODG11 target) {
		final StringCharacteristics stringCharacteristics = this.projectionSupport.characterize(parsedDG11.getPersonalSummary());
		target.setPersonalSummaryPresent(stringCharacteristics.getPresent());
		target.setPersonalSummaryAllAlphaNummeric(stringCharacteristics.getAllAlphaNummeric());
		target.setPersonalSummaryAllLetterCharactersAreUpperCase(stringCharacteristics.getAllLetterCharactersAreUpperCase());
		target.setPersonalSummaryAllMRZ(stringCharacteristics.getAllMRZ());
		target.setPersonalSummaryAllUpperLowerCaseAZ(stringCharacteristics.getAllUpperLowerCaseAZ());
		target.setPersonalSummaryAllDefinedCodePoints(stringCharacteristics.getAllDefinedCodePoints());
		target.setPersonalSummaryContainsMRZFiller(stringCharacteristics.getContainsMRZFiller());
		target.setPersonalSummaryContainsWhitespace(stringCharacteristics.getContainsWhitespace());
		target.setPersonalSummaryCount(stringCharacteristics.getCount());
		target.setPersonalSummaryUnicodeBlocks(stringCharacteristics.getUnicodeBlocks());
		target.setPersonalSummaryUnicodeScripts(stringCharacteristics.getUnicodeScripts());
	}

	/**
	 * Joins the place-of-birth parts without a separator like the address. When the join yields
	 * nothing the method returns without writing anything, so even placeOfBirthPresent keeps
	 * whatever the target held.
	 */
	void applyPlaceOfBirth(final DG11File parsedDG11, final ICAODG11 target) {
		final List<String> placesOfBirth = parsedDG11.getPlaceOfBirth();
		if (placesOfBirth == null) {
			target.setPlaceOfBirthPresent(false);
		} else {
			final Optional<String> maybePlaceOfBirth = this.projectionSupport.joinObjects("", placesOfBirth.toArray(new Object[placesOfBirth.size()]));
			if (!maybePlaceOfBirth.isPresent()) {
				return;
			} else {
				final StringCharacteristics stringCharacteristics = this.projectionSupport.characterize(maybePlaceOfBirth.get());
				target.setPlaceOfBirthPresent(stringCharacteristics.getPresent());
				target.setPlaceOfBirthAllAlphaNummeric(stringCharacteristics.getAllAlphaNummeric());
				target.setPlaceOfBirthAllLetterCharactersAreUpperCase(stringCharacteristics.getAllLetterCharactersAreUpperCase());
				target.setPlaceOfBirthAllMRZ(stringCharacteristics.getAllMRZ());
				target.setPlaceOfBirthAllUpperLowerCaseAZ(stringCharacteristics.getAllUpperLowerCaseAZ());
				target.setPlaceOfBirthAllDefinedCodePoints(stringCharacteristics.getAllDefinedCodePoints());
				target.setPlaceOfBirthContainsMRZFiller(stringCharacteristics.getContainsMRZFiller());
				target.setPlaceOfBirthContainsWhitespace(stringCharacteristics.getContainsWhitespace());
				target.setPlaceOfBirthCount(stringCharacteristics.getCount());
				target.setPlaceOfBirthPartsCount(placesOfBirth.size());
				target.setPlaceOfBirthUnicodeBlocks(stringCharacteristics.getUnicodeBlocks());
				target.setPlaceOfBirthUnicodeScripts(stringCharacteristics.getUnicodeScripts());
			}
		}
	}

	/**
	 * Same eleven characteristics, for the profession.
	 */
	void applyProfession(final DG11File parsedDG11, final ICAODG11 target) {
		final StringCharacteristics stringCharacteristics = this.projectionSupport.characterize(parsedDG11.getProfession());
		target.setProfessionPresent(stringCharacteristics.getPresent());
		target.setProfessionAllAlphaNummeric(stringCharacteristics.getAllAlphaNummeric());
		target.setProfessionAllLetterCharactersAreUpperCase(stringCharacteristics.getAllLetterCharactersAreUpperCase());
		target.setProfessionAllMRZ(stringCharacteristics.getAllMRZ());
		target.setProfessionAllUpperLowerCaseAZ(stringCharacteristics.getAllUpperLowerCaseAZ());
		target.setProfessionAllDefinedCodePoints(stringCharacteristics.getAllDefinedCodePoints());
		target.setProfessionContainsMRZFiller(stringCharacteristics.getContainsMRZFiller());
		target.setProfessionContainsWhitespace(stringCharacteristics.getContainsWhitespace());
		target.setProfessionCount(stringCharacteristics.getCount());
		target.setProfessionUnicodeBlocks(stringCharacteristics.getUnicodeBlocks());
		target.setProfessionUnicodeScripts(stringCharacteristics.getUnicodeScripts());
	}

	/**
	 * Only the presence of the proof-of-citizenship bytes is recorded; a null or empty array gives
	 * false.
	 */
	void applyProofOfCitizenship(final DG11File parsedDG11, final ICAODG11 target) {
		final byte[] proofOfCitizenship = parsedDG11.getProofOfCitizenship();
		target.setProofOfCitizenshipPresent(!this.projectionSupport.isNullOrEmpty(proofOfCitizenship));
	}

	/**
	 * Same eleven characteristics, for the telephone.
	 */
	void applyTelephone(final DG11File parsedDG11, final ICAODG11 target) {
		final StringCharacteristics stringCharacteristics = this.projectionSupport.characterize(parsedDG11.getTelephone());
		target.setTelephonePresent(stringCharacteristics.getPresent());
		target.setTelephoneAllAlphaNummeric(stringCharacteristics.getAllAlphaNummeric());
		target.setTelephoneAllLetterCharactersAreUpperCase(stringCharacteristics.getAllLetterCharactersAreUpperCase());
		target.setTelephoneAllMRZ(stringCharacteristics.getAllMRZ());
		target.setTelephoneAllUpperLowerCaseAZ(stringCharacteristics.getAllUpperLowerCaseAZ());
		target.setTelephoneAllDefinedCodePoints(stringCharacteristics.getAllDefinedCodePoints());
		target.setTelephoneContainsMRZFiller(stringCharacteristics.getContainsMRZFiller());
		target.setTelephoneContainsWhitespace(stringCharacteristics.getContainsWhitespace());
		target.setTelephoneCount(stringCharacteristics.getCount());
		target.setTelephoneUnicodeBlocks(stringCharacteristics.getUnicodeBlocks());
		target.setTelephoneUnicodeScripts(stringCharacteristics.getUnicodeScripts());
	}

	/**
	 * Same eleven characteristics, for the title.
	 */
	void applyTitle(final DG11File parsedDG11, final ICAODG11 target) {
		final StringCharacteristics stringCharacteristics = this.projectionSupport.characterize(parsedDG11.getTitle());
		target.setTitlePresent(stringCharacteristics.getPresent());
		target.setTitleAllAlphaNummeric(stringCharacteristics.getAllAlphaNummeric());
		target.setTitleAllLetterCharactersAreUpperCase(stringCharacteristics.getAllLetterCharactersAreUpperCase());
		target.setTitleAllMRZ(stringCharacteristics.getAllMRZ());
		target.setTitleAllUpperLowerCaseAZ(stringCharacteristics.getAllUpperLowerCaseAZ());
		target.setTitleAllDefinedCodePoints(stringCharacteristics.getAllDefinedCodePoints());
		target.setTitleContainsMRZFiller(stringCharacteristics.getContainsMRZFiller());
		target.setTitleContainsWhitespace(stringCharacteristics.getContainsWhitespace());
		target.setTitleCount(stringCharacteristics.getCount());
		target.setTitleUnicodeBlocks(stringCharacteristics.getUnicodeBlocks());
		target.setTitleUnicodeScripts(stringCharacteristics.getUnicodeScripts());
	}

	/*
	 * Builds a string with, per position, 1 where the code points of both MRZs match and 0 otherwise.
	 */
	final String compareBitStrings(final String pngMrz, final String dgMrz) {
		/*
		 * Equality wrt length check.
		 */
		if (pngMrz.length() != dgMrz.length()) {
			// A length mismatch returns null rather than a partial bit string, so callers get null
			// whenever the two texts differ in length.
			return null;
		} else if (pngMrz.isEmpty()) {
			// Two empty strings also give null, so an empty MRZ never yields an empty bit string.
			return null;
		} else {
			// The code-point arrays are compared position by position; for example "P<NLD" against
			// "P<NLO" gives "11110". The loop is bounded by the DG side's length.
			final int[] pngCodePoints = this.codePointsQueries.toCodePoints(pngMrz).get();
			final int[] dgCodePoints = this.codePointsQueries.toCodePoints(dgMrz).get();
			final StringBuilder equalityCheckBitString = new StringBuilder(pngCodePoints.length);
			for (int i = 0; i < dgCodePoints.length; ++i) {
				if (pngCodePoints[i] == dgCodePoints[i]) {
					equalityCheckBitString.append(1);
				} else {
					equalityCheckBitString.append(0);
				}
			}
			return equalityCheckBitString.toString();
		}
	}

	/**
	 * Removes every newline, including inner ones, then trims whitespace at both ends;
	 * "ABC\nDEF\n" becomes "ABCDEF", and inner spaces are kept.
	 */
	String normalizeMrz(final String prettyMrz) {
		return prettyMrz.replace("\n", "").trim();
	}

	/**
	 * Both texts are flattened the same way before comparison. The MRZ length from the DG side is
	 * recorded even when the bit string is null.
	 */
	void applyMrzBitStrings(final ICAODG1 target, final ImageType imageType, final String mrzPng, final String pretty) {
		/*
		 * Trivial checks.
		 */
		if (mrzPng == null) {
			return;
		} else if (pretty == null) {
			return;
		} else {
			final String mrzDG = normalizeMrz(pretty);
			final String mrzPngPretty = normalizeMrz(mrzPng);
			// The length is taken after normalization, so line breaks do not count.
			target.setMrzLength(mrzDG.length());
			final String bitString = compareBitStrings(mrzPngPretty, mrzDG);
			// Without an image type the result goes to the general bit-string field.
			if (imageType == null) {
				target.setMrzBitString(bitString);
			} else {
				switch(imageType) {
				case BACK: target.setMrzBitStringBack(bitString); break;
				case CUSTOM: target.setMrzBitStringCustom(bitString); break;
				case FRONT: target.setMrzBitStringFront(bitString); break;
				// Image types other than BACK, CUSTOM and FRONT store nothing.
				default:
				}
			}
		}
	}

	/**
	 * Returns an empty string when parseDateTime cannot read the value, otherwise the time
	 * formatted by a formatter obtained anew from newDateTimeFormat on each call.
	 */
	String formatPersonalisationTime(final String rawDateAndTimeOfPersonalization) {
		final Optional<Calendar> maybeDateAndTime = this.projectionSupport.parseDateTime(rawDateAndTimeOfPersonalization);
		if (!maybeDateAndTime.isPresent()) {
			return "";
		} else {
			return this.projectionSupport.newDateTimeFormat().format(maybeDateAndTime.get().getTime());
		}
	}

	/**
	 * Holds the shared instance; the JVM initializes this class, and so builds the projector with
	 * the default collaborators, only when create first reads INSTANCE.
	 */
	private static class InstanceHolder {

		static final ICAODataGroupsProjector INSTANCE = new ICAODataGroupsProjector(ProjectionSupport.create(), BiometricsProjector.create(), CodePointsQueries.create());
	}
}

/*
 * Copies the fields of a parsed jmrtd MRZInfo into a ConsolidatedIdentityData. Each field is
 * wrapped as a ConsolidatedValue that carries the caller's confidence and source. Null field
 * values become null contributions through contributeValue. The scuba gender is first translated
 * into the model's own gender enum, and the holder name is derived from the two identifiers.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.data.Gender;
import nl.galtatia.mrtd.model.ConsolidatedValue.Source;

import org.jmrtd.lds.icao.MRZInfo;

/**
 * A collection of methods for contributing values of an {@link MRZInfo} to a {@link ConsolidatedIdentityData} object.
 */
public class ConsolidatedMRZInfoContributor {

  private static final Logger LOGGER = Logger.getLogger(ConsolidatedMRZInfoContributor.class.getPackage().getName());

  private ConsolidatedMRZInfoContributor() {
  }

  public static void contributeTo(ConsolidatedIdentityData identityData, MRZInfo mrzInfo, float confidence,
      Source source) {
    if (mrzInfo == null) {
      return;
    }
    // Contributions are made one after another, so if a getter throws partway, the fields already
    // contributed stay in identityData and the rest are skipped. The exception is only logged.
    try {
      identityData.contributeToDocumentCode(contributeValue(mrzInfo.getDocumentCode(), confidence, source));
      identityData.contributeToDocumentNumber(contributeValue(mrzInfo.getDocumentNumber(), confidence, source));
      identityData.contributeToDateOfExpiry(contributeValue(mrzInfo.getDateOfExpiry(), confidence, source));
      identityData.contributeToIssuingCountry(contributeValue(mrzInfo.getIssuingState(), confidence, source));
      identityData.contributeToNationality(contributeValue(mrzInfo.getNationality(), confidence, source));
      identityData.contributeToPrimaryIdentifier(contributeValue(mrzInfo.getPrimaryIdentifier(), confidence, source));
      identityData.contributeToSecondaryIdentifier(contributeValue(mrzInfo.getSecondaryIdentifier(), confidence, source));

      String personalNumber = mrzInfo.getPersonalNumber();
      // An empty personal number is treated as absent and is not contributed. Every other field
      // passes through even when it is empty, since contributeValue checks only for null.
      if (personalNumber != null && !personalNumber.isEmpty()) {
        identityData.contributeToPersonalNumber(contributeValue(personalNumber, confidence, source));
      }

      identityData.contributeToDateOfBirth(contributeValue(mrzInfo.getDateOfBirth(), confidence, source));
      identityData.contributeToGender(contributeValue(genderFromGender(mrzInfo.getGender()), confidence, source));

      // The name of holder joins the primary and secondary identifiers with one space, so primary
      // P and secondary S give "P S". It is skipped if either identifier is null.
      if (mrzInfo.getPrimaryIdentifier() != null && mrzInfo.getSecondaryIdentifier() != null) {
        identityData
            .contributeToNameOfHolder(contributeValue(
                mrzInfo.getPrimaryIdentifier() + " " + mrzInfo.getSecondaryIdentifier(), confidence, source));
      }
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "MRZ Info could not be parsed, probably not a valid MRZ");
    }
  }

  /**
   * Maps each of the four scuba gender constants to the model constant of the same name. A null
   * input or any other constant yields null.
   */
  private static ICAODocumentContent.Gender genderFromGender(Gender gender) {
    if (gender != null) {
      switch (gender) {
      case MALE:
        return ICAODocumentContent.Gender.MALE;
      case FEMALE:
        return ICAODocumentContent.Gender.FEMALE;
      case UNKNOWN:
        return ICAODocumentContent.Gender.UNKNOWN;
      case UNSPECIFIED:
        return ICAODocumentContent.Gender.UNSPECIFIED;
      default:
        break;
      }
    }
    return null;
  }

  /**
   * Wraps a non-null value with the given confidence and source. A null value gives null rather
   * than a wrapper holding null.
   */
  private static <TInput extends Serializable> ConsolidatedValue<TInput> contributeValue(TInput value, float confidence,
      Source source) {
    if (value != null) {
      return new ConsolidatedValue<TInput>(value, confidence, source);
    }
    return null;
  }

}

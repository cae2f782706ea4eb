/*
 * Turns a raw MRZ string into contributions to a ConsolidatedIdentityData. The session overload
 * takes the MRZ type and text from an OCRSession, adds a fixed source and a confidence of 0.2, and
 * passes them to the general overload. The general overload picks a parser by MRZ type. The ICAO
 * formats go through the jmrtd MRZInfo parser and then ConsolidatedMRZInfoContributor, while EDL
 * yields only a document code. Parse failures are logged and swallowed, so callers never see them.
 */
package nl.galtatia.mrtd.model;

import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.mrtd.model.ConsolidatedValue.Source;
import nl.galtatia.mrtd.model.ConsolidatedValue.SourceType;

import org.jmrtd.lds.icao.MRZInfo;

/**
 * The Class responsible for consolidating the MRZ Info.
 */
public class ConsolidatedMRZContributor {

  private static final Logger LOGGER = Logger.getLogger(ConsolidatedIdentityData.class.getPackage().getName());
  private static final Source SOURCE = new Source(SourceType.VISUAL_AUTOMATIC, "DocScan MRZ");
  private static final float CONFIDENCE = 0.2f;

  private ConsolidatedMRZContributor() {
  };

  public static void contributeTo(ConsolidatedIdentityData identityData, OCRSession ocrSession) {
    if (ocrSession == null) {
      return;
    }

    // A session with no detected type is skipped here, because the general overload's switch would
    // throw a NullPointerException on a null type.
    MRZType mrzType = ocrSession.getMRZType();
    if (mrzType == null) {
      return;
    }

    contributeTo(identityData, mrzType, ocrSession.getMRZ(), CONFIDENCE, SOURCE);
  }

  public static void contributeTo(ConsolidatedIdentityData identityData, MRZType mrzType, String mrzString,
      float confidence, Source source) {
    switch (mrzType) {
    case TD1:
    case TD2:
    case TD3:
    case MRV_A:
    case MRV_B:
      try {
        MRZInfo mrzInfo = new MRZInfo(mrzString);
        ConsolidatedMRZInfoContributor.contributeTo(identityData, mrzInfo, confidence, source);
      } catch (Exception e) {
        LOGGER.log(Level.WARNING, "MRZ could not be parsed, probably not a valid MRZ", e);
      }
      break;
    case EDL:
      try {
        EDLMRZInfo edlMrzInfo = EDLMRZInfo.fromString(mrzString);
        // The document code is the identifier followed directly by the configuration, with no
        // separator.
        String combinedDocumentCode = edlMrzInfo.getIdentifier() + edlMrzInfo.getConfiguration();
        identityData.contributeToDocumentCode(new ConsolidatedValue<String>(combinedDocumentCode, confidence, source));
      } catch (Exception e) {
        LOGGER.log(Level.WARNING, "MRZ could not be parsed, probably not a valid MRZ", e);
      }
      break;
    default:
      LOGGER.warning("Not contributing MRZ, unsupported type");
    }
  }

}

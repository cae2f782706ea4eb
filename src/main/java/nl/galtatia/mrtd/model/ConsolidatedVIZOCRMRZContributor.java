/*
 * Feeds the MRZ read by VIZ OCR into ConsolidatedMRZContributor under its own source label and a
 * confidence of 0.2. Only TD1 and TD3 MRZs are passed on. A null session or any other type
 * contributes nothing, and any exception from the delegate is logged rather than thrown.
 */
package nl.galtatia.mrtd.model;

import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.mrtd.model.ConsolidatedValue.Source;
import nl.galtatia.mrtd.model.ConsolidatedValue.SourceType;

/**
 * A class that takes care of contributing VIZ OCR MRZ data to consolidated identity.
 */
public class ConsolidatedVIZOCRMRZContributor {

  private static final Logger LOGGER = Logger.getLogger(ConsolidatedIdentityData.class.getPackage().getName());
  private static final Source SOURCE = new Source(SourceType.VISUAL_AUTOMATIC, "DocScan VIZ OCR");
  private static final float CONFIDENCE = 0.2f;

  private ConsolidatedVIZOCRMRZContributor() {
  };

  public static void contributeTo(ConsolidatedIdentityData identityData, VIZOCRSession vizOcrSession) {
    if (vizOcrSession == null) {
      return;
    }

    // The null check must come first, and it also guarantees that the general overload never
    // switches on a null type.
    if (vizOcrSession.getMrzType() == null ||
        (vizOcrSession.getMrzType() != MRZType.TD1 && vizOcrSession.getMrzType() != MRZType.TD3)) {
      return;
    }

    try {
      ConsolidatedMRZContributor.contributeTo(identityData, vizOcrSession.getMrzType(), vizOcrSession.getMRZ(), CONFIDENCE,
          SOURCE);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "MRZ could not be parsed, probably not a valid MRZ");
    }
  }

}

/*
 * Contributes the personal number read from a QR code in the visual zone, but only for documents
 * whose OCR-read MRZ names NLD as the issuing state. The front image's MRZ is tried before the
 * back one. The QR text must then pass an eleven-test before it is contributed with a confidence
 * of 0.25, slightly above the 0.2 that the MRZ contributors use. Any failed precondition returns
 * silently, and only an invalid number is logged.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.mrtd.model.ConsolidatedValue.Source;
import nl.galtatia.mrtd.model.ConsolidatedValue.SourceType;

import org.jmrtd.lds.icao.MRZInfo;

/**
 * The Class responsible for consolidating the QR Code.
 */
public class ConsolidatedVIZQRCodeContributor {

  private static final Logger logger = Logger.getLogger(ConsolidatedIdentityData.class.getPackage().getName());
  private static final Source SOURCE = new Source(SourceType.VISUAL_AUTOMATIC, "DocScan VIZ QR Code");
  private static final float CONFIDENCE = 0.25f;
  /**
   * These are the weights for the eleven-test. The indexing lets a 9-digit number use all nine
   * weights, while an 8-digit number starts at the second.
   */
  private static final int[] weightFactors = { 9, 8, 7, 6, 5, 4, 3, 2, -1 };

  private ConsolidatedVIZQRCodeContributor() {
  };

  public static void contributeTo(ConsolidatedIdentityData identityData, ReadIDSession readIDSession,
                                  VIZQRCodeSession vizqrCodeSession) {
    if (readIDSession == null) {
      return;
    }

    if (vizqrCodeSession == null) {
      return;
    }

    if (!isDutchPassportOrIdCard(readIDSession.getVIZImages())) {
      return;
    }

    String qrCode = vizqrCodeSession.getQRResult();
    if (qrCode == null) {
      return;
    }

    if (!isValidBsn(qrCode.toCharArray())) {
      logger.log(Level.WARNING, "BSN in QR Code is NOT valid");
      return;
    }

    identityData.contributeToPersonalNumber(contributeValue(vizqrCodeSession.getQRResult(), CONFIDENCE, SOURCE));
  }

  private static boolean isDutchPassportOrIdCard(VIZImages vizImages) {
    if (vizImages == null) {
      return false;
    }

    if (isDutchPassportOrIdCard(vizImages.getFrontVizImage())) {
      return true;
    }

    return isDutchPassportOrIdCard(vizImages.getBackVizImage());
  }

  private static boolean isDutchPassportOrIdCard(VIZImage vizImage) {
    if (vizImage == null) {
      return false;
    }

    VIZOCRSession vizocrSession = vizImage.getVIZOCRSession();
    if (vizocrSession == null) {
      return false;
    }

    // Only TD1 and TD3 MRZs are parsed here, and a null type also fails this test and returns
    // false.
    if (vizocrSession.getMrzType() != MRZType.TD1 && vizocrSession.getMrzType() != MRZType.TD3) {
      return false;
    }

    if (vizocrSession.getMRZ() == null) {
      return false;
    }

    MRZInfo mrzInfo = null;
    try {
      mrzInfo = new MRZInfo(vizocrSession.getMRZ());
    } catch (Exception e) {
      logger.log(Level.WARNING, "MRZ in VIZOCRSession could not be parsed, probably not a valid MRZ");
      return false;
    }

    return "NLD".equals(mrzInfo.getIssuingState());
  }

  // Eleven-test on an 8 or 9 digit number: weighted digit sum, last digit weighted -1, must be a positive multiple of 11.
  private static boolean isValidBsn(char[] bsn) {
    int i = 0;
    int check = bsn.length;
    int value = 0;
    while (check > 7 & check < 10 & i < check) {
      // The offset i + 9 - check aligns the weights to the right end: with check 9, digit 0 gets
      // weight 9, and with check 8, digit 0 gets weight 8. For example, 123456782 gives
      // 9+16+21+24+25+24+21+16 minus 2, which is 154, or 14 times 11, so it passes. Lengths other
      // than 8 or 9 skip the loop, leave value at 0 and fail.
      int weight = weightFactors[i + 9 - check];
      int bsnDigit = i++;
      int number = bsn[bsnDigit] - 48;
      value += number * weight;
    }
    return (value > 0) & (value % 11 < 1);
  }

  private static <TInput extends Serializable> ConsolidatedValue<TInput> contributeValue(TInput value, float confidence,
      Source source) {
    if (value != null) {
      return new ConsolidatedValue<TInput>(value, confidence, source);
    }
    return null;
  }

}

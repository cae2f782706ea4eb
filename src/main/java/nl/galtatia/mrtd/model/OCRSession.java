package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Optical Character Recognition (OCR data) of an identity document.
 * <p>
 * Identity documents contain a Machine Readable Zone (MRZ), a set of standardized OCR characters on certain locations
 * on the document. This class stores the result of OCR scanning that MRZ, together with an optional image
 * used for the scanning.
 * <p>
 * Instances are created with factory methods.
 */
@SuppressWarnings("WeakerAccess")
public class OCRSession implements Serializable {

  /**
   * Fixed at -1; changing it makes earlier serialized instances unreadable.
   */
  private static final long serialVersionUID = -1L;

  private String mrz;
  private Image mrzImage;
  /**
   * Package-private so copy and withMRZ in this package can set it directly.
   */
  MRZType mrzType;

  public MRZType getMRZType() {
    return this.mrzType;
  }

  public String getMRZ() {
    return this.mrz;
  }

  public Image getMRZImage() {
    return this.mrzImage;
  }

  /**
   * Static factory method that sets up an OCRSession from a given MRZ.
   *
   * @param type        The MRZType, one of the supported values of MRZTypes.
   * @param mrz         The properly formatted MRZ, with the lines separated by newlines.
   * @param mrzImageOrNull (Optional) The image of the passport part.
   * @return The  OCRSession object.
   */
  public static OCRSession withMRZ(MRZType type, String mrz, Image mrzImageOrNull) {
    // The length check removes newlines and trims the ends, but the MRZ is stored exactly as
    // given.
    Objects.requireNonNull(type, "Type should not be null.");
    Objects.requireNonNull(mrz, "The mrz should not be null.");

    // Ensure that the MRZ length is of the proper size.
    if (!type.hasProperLength(mrz.replace("\n", "").trim())) {
      // Both numbers in the message come from the type, e.g. a type with 2 lines reports 1
      // newline.
      throw new IllegalArgumentException("MRZ type " + type.name() + "Should be " + type.length + " long excluding " + (type.numberOfLines - 1) + " newlines");
    }

    OCRSession ocrSession = new OCRSession();
    ocrSession.mrzType = type;
    ocrSession.mrz = mrz;
    ocrSession.mrzImage = mrzImageOrNull;
    return ocrSession;
  }

  /**
   * Simply copies this OCRSession.
   */
  OCRSession copy() {
    final OCRSession result = new OCRSession();
    result.mrzType = mrzType;
    result.mrz = mrz;
    // The image is simply referenced, not copied
    result.mrzImage = mrzImage;
    return result;
  }
}

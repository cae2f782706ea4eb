package nl.galtatia.logging.data;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Object to keep track of the MRZ, face image and QR code features.
 */
@Data
@ToString
@Setter
@NoArgsConstructor
public class Features {

    private Feature mrz;
    private Feature faceImage;
    private Feature qrCode;

    /**
     * Private so callers use of(), while the no-args constructor leaves all three features null.
     */
    private Features(Feature mrz, Feature faceImage, Feature qrCode) {
        this.mrz = mrz;
        this.faceImage = faceImage;
        this.qrCode = qrCode;
    }

    public static Features of(Feature mrz, Feature faceImage, Feature qrCode) {
        return new Features(mrz, faceImage, qrCode);
    }
}

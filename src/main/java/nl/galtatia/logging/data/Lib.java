/*
 * Gathers library settings: version strings for core, NFC and OCR, a mobile country code, and
 * three nested configuration objects. Only the nested configurations have getters, and each starts
 * as a fresh default instance, so it is non-null until a setter replaces it.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Steering parameters for the library
 */
@EqualsAndHashCode
@Setter
@ToString
public class Lib implements Serializable {

    private static final long serialVersionUID = 232999L;

    private String coreVersion;
    private String mobileCountryCode;
    @Getter
    private MRTDConfiguration MRTDConfiguration = new MRTDConfiguration();
    private String NFCVersion;
    @Getter
    private OCRConfiguration OCRConfiguration = new OCRConfiguration();
    @Getter
    private MRTDConfigurationPreferences MRTDConfigurationPreferences =
            new MRTDConfigurationPreferences();
    private String OCRVersion;
}

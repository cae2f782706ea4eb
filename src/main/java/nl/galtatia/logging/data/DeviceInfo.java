/*
 * Describes the reading device: brand, manufacturer, model, platform and OS version, plus
 * extended-length support and maximum transceive length.
 */
package nl.galtatia.logging.data;

import java.io.Serial;
import java.io.Serializable;

import lombok.Data;

@Data
public class DeviceInfo implements Serializable {
    @Serial
    private static final long serialVersionUID = 894472L;
    private String brand;
    private Boolean extendedLengthApduSupported;
    private String manufacturer;
    private Integer maxTransceiveLength;
    private String model;
    private String OSVersion;
    private String platform;
}

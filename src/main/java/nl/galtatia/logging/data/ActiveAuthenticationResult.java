/*
 * Pairs an active authentication configuration with its challenge and response bytes.
 */
package nl.galtatia.logging.data;

import java.io.Serial;
import java.io.Serializable;

import lombok.Data;

@Data
public class ActiveAuthenticationResult implements Serializable {
    @Serial
    private static final long serialVersionUID = 929503L;
    private AAConfig AAConfig;
    private byte[] challenge;
    private byte[] response;
}

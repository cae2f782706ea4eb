/*
 * Identifies the application by version, customer and package name; fields start null and are
 * filled through the generated setters.
 */
package nl.galtatia.logging.data;

import java.io.Serial;
import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class App implements Serializable {
    @Serial
    private static final long serialVersionUID = 599216L;
    private String appVersion;
    private String customerName;
    private String packageName;
}

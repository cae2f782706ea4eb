/*
 * Serializable pair of a status code and its count; of is the checked way to build one, while the
 * public no-argument constructor and Lombok setters accept any value.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.Data;

@Data
public class NFCCommunicationStatusCodeCount implements Serializable {
    private static final long serialVersionUID = 564965L;

    private String statusCode = "";
    private int count;

    public NFCCommunicationStatusCodeCount() {
    }

    protected NFCCommunicationStatusCodeCount(String statusCode, int count) {
        this.statusCode = statusCode;
        this.count = count;
    }

    /**
     * Returns null for a null code, a count below 1, or a code that is blank after trimming; for
     * example, of(" X ", 2) stores "X" with count 2.
     */
    public static NFCCommunicationStatusCodeCount of(String statusCode, int count) {
        if (statusCode == null) {
            return null;
        }

        if (count < 1) {
            return null;
        }

        String normalizedStatusCode = statusCode.trim();

        if (normalizedStatusCode.isEmpty()) {
            return null;
        }

        return new NFCCommunicationStatusCodeCount(normalizedStatusCode, count);
    }
}

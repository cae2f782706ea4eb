package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.logging.Logger;

import org.jmrtd.lds.icao.MRZInfo;

/**
 * The EDLMRZInfo holds the information as found in the MRZ of an EDL.
 */
public class EDLMRZInfo implements Serializable {

    /** For serialization. */
    private static final long serialVersionUID = 429592600683267188L;

    private static final Logger LOGGER = Logger
            .getLogger("nl.galtatia.mrtd.model");

    private String identifier;
    private String configuration;
    private String discretionaryData;

    /**
     * Allowed MRZ characters; anything else, including space, becomes the filler '<' in mrzFormat.
     */
    private static final String MRZ_CHARS = "<0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * Creates the MRZ info from its separate fields.
     */
    public EDLMRZInfo(String identifier, String configuration,
            String discretionaryData) {
        // Only the identifier "D" is accepted; configuration must be exactly one character, and
        // discretionary data at most 27, so toString yields 1 + 1 + 27 + 1 check digit = 30
        // characters.
        if (!"D".equals(identifier)) {
            throw new IllegalArgumentException("Not a valid identifier");
        }
        if (configuration == null || configuration.length() != 1) {
            throw new IllegalArgumentException("Not a valid configuration");
        }
        if (discretionaryData == null || discretionaryData.length() > 27) {
            throw new IllegalArgumentException("Invalid discretionary data");
        }
        this.identifier = identifier;
        this.configuration = configuration;
        this.discretionaryData = trimTrailingFillerChars(discretionaryData);
    }

    /**
     * Parses the MRZ info from an MRZ string.
     */
    private EDLMRZInfo(String mrz) {
        if (mrz == null) {
            throw new IllegalArgumentException("Could not parse MRZ: null");
        }
        // Newlines are removed and letters uppercased before the length check, so a line split
        // across two rows still parses.
        String cleansed = mrz.replace("\n", "").toUpperCase().trim();
        int length = cleansed.length();
        if (length > 30) {
            throw new IllegalArgumentException("Could not parse MRZ: "
                    + "MRZ string too long");
        }

        // Only a full 30-character line carries a check digit; a wrong one is logged, not
        // rejected, so a misread MRZ still parses.
        if (cleansed.length() == 30) {
            char check = cleansed.substring(29).toCharArray()[0];
            char expected = MRZInfo
                    .checkDigit(cleansed.substring(0, 29));

            if (check != expected) {
                LOGGER.warning("Wrong check digit");
            }
        }

        // Unlike the public constructor, this path does not check that the identifier is "D", and
        // a string shorter than two characters makes substring throw.
        this.identifier = cleansed.substring(0, 1);
        this.configuration = cleansed.substring(1, 2);
        // Takes characters 2 to 28 at most, leaving out position 29, the check digit; e.g. a
        // 30-character line gives 27 characters of data before trimming.
        this.discretionaryData = trimTrailingFillerChars(cleansed.substring(2,
                Math.min(length, 29)));
    }

    public static EDLMRZInfo fromString(final String mrz) {
        return new EDLMRZInfo(mrz);
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getConfiguration() {
        return configuration;
    }

    public String getDiscretionaryData() {
        return discretionaryData;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append(identifier);
        builder.append(configuration);
        // Trailing fillers stripped when parsing are padded back to 27 here, so
        // fromString(x).toString() gives back a full 30-character line.
        builder.append(mrzFormat(discretionaryData, 27));
        char check = MRZInfo.checkDigit(builder
                .toString());
        builder.append(check);

        return builder.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((configuration == null) ? 0 : configuration.hashCode());
        result = prime
                * result
                + ((discretionaryData == null) ? 0 : discretionaryData
                        .hashCode());
        result = prime * result
                + ((identifier == null) ? 0 : identifier.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        EDLMRZInfo other = (EDLMRZInfo) obj;
        if (configuration == null) {
            if (other.configuration != null) {
                return false;
            }
        } else if (!configuration.equals(other.configuration)) {
            return false;
        }
        if (discretionaryData == null) {
            if (other.discretionaryData != null) {
                return false;
            }
        } else if (!discretionaryData.equals(other.discretionaryData)) {
            return false;
        }
        if (identifier == null) {
            if (other.identifier != null) {
                return false;
            }
        } else if (!identifier.equals(other.identifier)) {
            return false;
        }
        return true;
    }

    /**
     * Format a string for inclusion in an MRZ line.
     * 
     * Length must be less than or equal to the <code>numChars</code> argument.
     * 
     * @param str
     *            string to align left in output
     * @param numChars
     *            length of output string
     * @return string comprising only MRZ characters.
     * 
     *         Any spaces in the input are replaced by the filler character '<',
     *         and any characters that may not occur in the MRZ are also
     *         replaced by the filler character.
     * 
     *         Any extra space at the end of the output is also filled with the
     *         filler character.
     */
    private static String mrzFormat(String str, int numChars) {

        // For null input the result is an empty string, not numChars fillers.
        if (str == null) {
            return "";
        }

        final String fillerStr = "<";

        // The width check uses the untrimmed input, so surrounding spaces count towards the limit.
        if (str.length() > numChars) {
            throw new IllegalArgumentException("Argument too wide ("
                    + str.length() + " > " + numChars + ")");
        }

        String padded = str.toUpperCase().trim();

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < padded.length(); i++) {
            char c = padded.charAt(i);

            if (MRZ_CHARS.indexOf(c) == -1) {
                // not a character (or a space!) that may occur in the MRZ, so
                // substitute a filler char
                sb.append('<');
            } else {
                sb.append(c);
            }
        }

        while (sb.length() < numChars) {
            // extend to fill the output
            sb.append(fillerStr);
        }

        padded = sb.toString();

        return padded;
    }

    /**
     * Replaces the trailing filler characters '<' of the provided
     * <code>str</code> by spaces and trims the result.
     */
    private static String trimTrailingFillerChars(String str) {
        // Works on the platform-default encoding bytes; 60 is the byte value of '<', so only
        // trailing fillers become spaces, and inner '<' stay.
        byte[] stringAsBytes = str.trim().getBytes();
        for (int i = stringAsBytes.length - 1; i >= 0; i--) {
            if (stringAsBytes[i] == 60) {
                stringAsBytes[i] = ' ';
            } else {
                break;
            }
        }
        return new String(stringAsBytes).trim();
    }
}

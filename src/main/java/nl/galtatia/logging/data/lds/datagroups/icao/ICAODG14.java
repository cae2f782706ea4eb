/*
 * Holds a byte array and a String array as a serializable value object whose equality, hash and
 * text form follow array contents rather than array identity.
 */
package nl.galtatia.logging.data.lds.datagroups.icao;

import java.io.Serializable;
import java.util.Arrays;

public class ICAODG14 implements Serializable {
    private static final long serialVersionUID = 266809L;

    private byte[] rawData;
    private String[] supportedPACEAlgorithmOIDs;

    protected boolean canEqual(Object other) {
        return other instanceof ICAODG14;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ICAODG14)) return false;
        ICAODG14 other = (ICAODG14) o;
        if (!other.canEqual((Object) this)) return false;
        // Arrays.equals compares length and each byte; two null arrays match, but null never
        // matches an empty array.
        if (!Arrays.equals(this.rawData, other.rawData)) return false;
        // deepEquals compares the strings element by element, treating two nulls as equal.
        if (!Arrays.deepEquals(this.supportedPACEAlgorithmOIDs, other.supportedPACEAlgorithmOIDs))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Arrays.hashCode returns 0 for a null array, with no 43 used here, so with both arrays
        // null the result is (1 * 59 + 0) * 59 + 0 = 3481.
        result = result * 59 + Arrays.hashCode(this.rawData);
        result = result * 59 + Arrays.deepHashCode(this.supportedPACEAlgorithmOIDs);
        return result;
    }

    @Override
    public String toString() {
        return "ICAODG14(rawData=" + Arrays.toString(this.rawData) + ", supportedPACEAlgorithmOIDs=" + Arrays.deepToString(this.supportedPACEAlgorithmOIDs) + ")";
    }

    /**
     * Both setters keep the caller's array itself, so later writes into it change equals, hashCode
     * and toString.
     */
    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public void setSupportedPACEAlgorithmOIDs(String[] supportedPACEAlgorithmOIDs) {
        this.supportedPACEAlgorithmOIDs = supportedPACEAlgorithmOIDs;
    }
}

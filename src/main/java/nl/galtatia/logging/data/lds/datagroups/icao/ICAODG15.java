/*
 * Holds a String and a byte array as a serializable value object, comparing and hashing the String
 * null-safely and the bytes by content.
 */
package nl.galtatia.logging.data.lds.datagroups.icao;

import java.io.Serializable;
import java.util.Arrays;

public class ICAODG15 implements Serializable {
    private static final long serialVersionUID = 701422L;

    private byte[] rawData;
    private String typeOfPublicKey;

    protected boolean canEqual(Object other) {
        return other instanceof ICAODG15;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ICAODG15)) return false;
        ICAODG15 other = (ICAODG15) o;
        if (!other.canEqual((Object) this)) return false;
        Object this$typeOfPublicKey = this.typeOfPublicKey;
        Object other$typeOfPublicKey = other.typeOfPublicKey;
        // Two null Strings match; null against a value fails; otherwise String.equals decides.
        if (this$typeOfPublicKey == null ? other$typeOfPublicKey != null : !this$typeOfPublicKey.equals(other$typeOfPublicKey))
            return false;
        if (!Arrays.equals(this.rawData, other.rawData)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        Object $typeOfPublicKey = this.typeOfPublicKey;
        // With both fields null this gives (1 * 59 + 43) * 59 + 0 = 6018, since a null String adds
        // 43 but Arrays.hashCode of a null array adds 0.
        result = result * 59 + ($typeOfPublicKey == null ? 43 : $typeOfPublicKey.hashCode());
        result = result * 59 + Arrays.hashCode(this.rawData);
        return result;
    }

    @Override
    public String toString() {
        // Bytes print as signed decimals, such as [1, -2], and a null array prints as "null".
        return "ICAODG15(typeOfPublicKey=" + this.typeOfPublicKey + ", rawData=" + Arrays.toString(this.rawData) + ")";
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public void setTypeOfPublicKey(String typeOfPublicKey) {
        this.typeOfPublicKey = typeOfPublicKey;
    }
}

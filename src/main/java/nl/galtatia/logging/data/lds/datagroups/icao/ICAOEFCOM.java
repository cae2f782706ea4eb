/*
 * Holds three nullable Strings as a serializable value object with null-safe field-by-field
 * equality, a matching hash, and a toString that prints them in declaration order.
 */
package nl.galtatia.logging.data.lds.datagroups.icao;

import java.io.Serializable;

public class ICAOEFCOM implements Serializable {
    private static final long serialVersionUID = 239558L;

    /**
     * Two of the fields start with a capital letter, and their setters follow that spelling
     * (setLDSVersion, setUnicodeVersion).
     */
    private String LDSVersion;
    private String tagList;
    private String UnicodeVersion;

    protected boolean canEqual(Object other) {
        return other instanceof ICAOEFCOM;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ICAOEFCOM)) return false;
        ICAOEFCOM other = (ICAOEFCOM) o;
        if (!other.canEqual((Object) this)) return false;
        // Fields are compared in declaration order, returning false at the first mismatch; two
        // nulls count as equal.
        Object this$LDSVersion = this.LDSVersion;
        Object other$LDSVersion = other.LDSVersion;
        if (this$LDSVersion == null ? other$LDSVersion != null : !this$LDSVersion.equals(other$LDSVersion))
            return false;
        Object this$tagList = this.tagList;
        Object other$tagList = other.tagList;
        if (this$tagList == null ? other$tagList != null : !this$tagList.equals(other$tagList))
            return false;
        Object this$UnicodeVersion = this.UnicodeVersion;
        Object other$UnicodeVersion = other.UnicodeVersion;
        if (this$UnicodeVersion == null ? other$UnicodeVersion != null : !this$UnicodeVersion.equals(other$UnicodeVersion))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Each field multiplies the running value by 59 and adds its hash, or 43 if null; with all
        // three null this gives ((1 * 59 + 43) * 59 + 43) * 59 + 43 = 357642.
        int result = 1;
        Object $LDSVersion = this.LDSVersion;
        result = result * 59 + ($LDSVersion == null ? 43 : $LDSVersion.hashCode());
        Object $tagList = this.tagList;
        result = result * 59 + ($tagList == null ? 43 : $tagList.hashCode());
        Object $UnicodeVersion = this.UnicodeVersion;
        result = result * 59 + ($UnicodeVersion == null ? 43 : $UnicodeVersion.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ICAOEFCOM(LDSVersion=" + this.LDSVersion + ", tagList=" + this.tagList + ", UnicodeVersion=" + this.UnicodeVersion + ")";
    }

    /**
     * Setters store values as given, with no format check, so any string, empty or null, is
     * accepted.
     */
    public void setLDSVersion(String LDSVersion) {
        this.LDSVersion = LDSVersion;
    }

    public void setTagList(String tagList) {
        this.tagList = tagList;
    }

    public void setUnicodeVersion(String UnicodeVersion) {
        this.UnicodeVersion = UnicodeVersion;
    }
}

/*
 * Pairs an MRZ type with its raw text, where withMRZ is the checked way to build one, and the
 * public constructor and setMrzType take values without any check. The text is stored exactly as
 * given, newlines included, while the length check looks at it without them. Equality, hashing and
 * copy cover just the two fields.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * Holds the MRZ type and the MRZ text read from the visual inspection zone of a travel document.
 */
public class VIZOCRSession implements Serializable {

    private static final long serialVersionUID = -1L;

    private MRZType mrzType;

    private String mrz;

    public VIZOCRSession() {

    }

    public VIZOCRSession(MRZType mrzType, String mrz) {
        this.mrzType = mrzType;
        this.mrz = mrz;
    }

    public MRZType getMrzType() {
        return mrzType;
    }

    public void setMrzType(MRZType mrzType) {
        this.mrzType = mrzType;
    }

    public String getMRZ() {
        return mrz;
    }

    /**
     * Rejects a null type or text before anything else, so the later replace call never sees null;
     * every failed check throws IllegalArgumentException.
     */
    public static VIZOCRSession withMRZ(final MRZType type, final String mrz) {
        if (type == null) {
            throw new IllegalArgumentException("Type cannot be null");
        }
        if (mrz == null) {
            throw new IllegalArgumentException("MRZ cannot be null");
        }

        VIZOCRSession session = new VIZOCRSession();
        // Length is judged on the text with every newline removed and the surrounding whitespace
        // trimmed, e.g. "AB\nCD\n" is checked as "ABCD", while the stored value keeps its
        // newlines.
        if (!(type.hasProperLength(mrz.replace("\n", "").trim()))) {
            throw new IllegalArgumentException("MRZ type " + type.name() + "Should be " + type.length + " long excluding " + (type.numberOfLines - 1) + " newlines");
        }
        session.mrzType = type;
        session.mrz = mrz;
        return session;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Starts at 1 and folds in each field with prime 31, using 0 for null, which matches the
        // null-aware field checks in equals.
        result = prime * result + ((mrzType == null) ? 0 : mrzType.hashCode());
        result = prime * result + ((mrz == null) ? 0 : mrz.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        VIZOCRSession other = (VIZOCRSession) obj;
        if (mrzType == null) {
            if (other.mrzType != null)
                return false;
        } else if (!mrzType.equals(other.mrzType))
            return false;
        if (mrz == null) {
            if (other.mrz != null)
                return false;
        } else if (!mrz.equals(other.mrz))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "VIZOCRSession [mrzType=" + mrzType + ", MRZ=" + mrz + "]";
    }

    /**
     * Builds through the unchecked constructor, so even text that withMRZ would reject still
     * copies; both fields are shared, not duplicated.
     */
    VIZOCRSession copy() {
        return new VIZOCRSession(this.getMrzType(), this.getMRZ());
    }
}

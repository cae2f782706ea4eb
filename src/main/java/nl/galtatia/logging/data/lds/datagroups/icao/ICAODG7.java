/*
 * Holds a nullable flag and a list of Image objects as a serializable value object, comparing and
 * hashing both null-safely in declaration order.
 */
package nl.galtatia.logging.data.lds.datagroups.icao;

import java.io.Serializable;
import java.util.List;

import nl.galtatia.logging.data.lds.datagroups.icao.dg7.Image;

public class ICAODG7 implements Serializable {
    private static final long serialVersionUID = 610470L;

    /**
     * Null here means not set and equals only another null, not false.
     */
    private Boolean handwrittenSignaturePresent;
    private List<Image> images;

    protected boolean canEqual(Object other) {
        return other instanceof ICAODG7;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ICAODG7)) return false;
        ICAODG7 other = (ICAODG7) o;
        if (!other.canEqual((Object) this)) return false;
        Object this$handwrittenSignaturePresent = this.handwrittenSignaturePresent;
        Object other$handwrittenSignaturePresent = other.handwrittenSignaturePresent;
        if (this$handwrittenSignaturePresent == null ? other$handwrittenSignaturePresent != null : !this$handwrittenSignaturePresent.equals(other$handwrittenSignaturePresent))
            return false;
        Object this$images = this.images;
        Object other$images = other.images;
        // List equality follows element order and each element's equals, so the same images in
        // another order make the objects unequal.
        if (this$images == null ? other$images != null : !this$images.equals(other$images))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        Object $handwrittenSignaturePresent = this.handwrittenSignaturePresent;
        // Both null gives (1 * 59 + 43) * 59 + 43 = 6061; with the flag true and the list null it
        // is (59 + 1231) * 59 + 43 = 76153.
        result = result * 59 + ($handwrittenSignaturePresent == null ? 43 : $handwrittenSignaturePresent.hashCode());
        Object $images = this.images;
        result = result * 59 + ($images == null ? 43 : $images.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ICAODG7(handwrittenSignaturePresent=" + this.handwrittenSignaturePresent + ", images=" + this.images + ")";
    }

    public void setHandwrittenSignaturePresent(Boolean handwrittenSignaturePresent) {
        this.handwrittenSignaturePresent = handwrittenSignaturePresent;
    }

    /**
     * The list is stored by reference, so changing it afterwards changes this object's hash.
     */
    public void setImages(List<Image> images) {
        this.images = images;
    }
}

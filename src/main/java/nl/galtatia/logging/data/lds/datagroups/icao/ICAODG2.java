/*
 * Wraps one list of FaceInfo objects as a serializable value whose equality and hash delegate to
 * that list.
 */
package nl.galtatia.logging.data.lds.datagroups.icao;

import java.io.Serializable;
import java.util.List;

import nl.galtatia.logging.data.lds.cbeff.FaceInfo;

public class ICAODG2 implements Serializable {
    private static final long serialVersionUID = 765756L;

    /**
     * Compared through List.equals, so equality depends on element order and on each element's own
     * equals.
     */
    private List<FaceInfo> faceInfos;

    protected boolean canEqual(Object other) {
        return other instanceof ICAODG2;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ICAODG2)) return false;
        ICAODG2 other = (ICAODG2) o;
        if (!other.canEqual((Object) this)) return false;
        Object this$faceInfos = this.faceInfos;
        Object other$faceInfos = other.faceInfos;
        if (this$faceInfos == null ? other$faceInfos != null : !this$faceInfos.equals(other$faceInfos))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        Object $faceInfos = this.faceInfos;
        // A null list gives 1 * 59 + 43 = 102.
        result = result * 59 + ($faceInfos == null ? 43 : $faceInfos.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ICAODG2(faceInfos=" + this.faceInfos + ")";
    }

    /**
     * Stores the caller's list by reference.
     */
    public void setFaceInfos(List<FaceInfo> faceInfos) {
        this.faceInfos = faceInfos;
    }
}

/*
 * Holds eleven nullable values (seven Boolean flags, an Integer, two Strings and a list of
 * Integers) as a serializable value object that callers fill through setters. equals and hashCode
 * visit the same fields in the same order, so objects with equal contents, including matching
 * nulls, compare equal and share a hash. toString prints every field in declaration order.
 * dateOfIssuePresent is the only field with a getter, and equals, hashCode and toString read it
 * through that getter; they read every other field directly.
 */
package nl.galtatia.logging.data.lds.datagroups.icao;

import java.io.Serializable;
import java.util.List;

public class ICAODG12 implements Serializable {
    /**
     * Fixed stream identifier for Java serialization; changing it makes objects serialized under
     * the old value fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 555299L;

    /**
     * Wrapper types are used, so each field has three states (true, false, or null when never
     * set), and equals treats null as equal only to null.
     */
    private Boolean dateOfIssuePresent;
    private Boolean endorsementsObservationsPresent;
    private Boolean imageOfBackPresent;
    private Boolean imageOfFrontPresent;
    private Boolean issuingAuthorityPresent;
    private Boolean otherPersonDetailsPresent;
    private String personalisationTime;
    private String personalizationDeviceSerialNumber;
    /**
     * Holds the caller's list itself, because the setter stores the reference, so later changes to
     * that list also change equals, hashCode and toString results.
     */
    private List<Integer> tagPresenceList;
    private Boolean taxExitRequirementsPresent;
    private Integer yearOfIssue;

    /**
     * Returning true for any ICAODG12, including subclasses, lets a subclass override this to
     * refuse equality with plain instances.
     */
    protected boolean canEqual(Object other) {
        return other instanceof ICAODG12;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ICAODG12)) return false;
        ICAODG12 other = (ICAODG12) o;
        // Asking the other object as well as checking instanceof keeps equals symmetric when one
        // side is a subclass whose canEqual rejects this class.
        if (!other.canEqual((Object) this)) return false;
        // Read through the getter, so a subclass that overrides getDateOfIssuePresent changes what
        // equals, hashCode and toString see for this field.
        Object this$dateOfIssuePresent = this.getDateOfIssuePresent();
        Object other$dateOfIssuePresent = other.getDateOfIssuePresent();
        // Null-safe comparison: two nulls match, null against a value fails, and otherwise the
        // values' own equals decides; each later field repeats this pattern and returns false at
        // the first difference.
        if (this$dateOfIssuePresent == null ? other$dateOfIssuePresent != null : !this$dateOfIssuePresent.equals(other$dateOfIssuePresent))
            return false;
        Object this$endorsementsObservationsPresent = this.endorsementsObservationsPresent;
        Object other$endorsementsObservationsPresent = other.endorsementsObservationsPresent;
        if (this$endorsementsObservationsPresent == null ? other$endorsementsObservationsPresent != null : !this$endorsementsObservationsPresent.equals(other$endorsementsObservationsPresent))
            return false;
        Object this$imageOfBackPresent = this.imageOfBackPresent;
        Object other$imageOfBackPresent = other.imageOfBackPresent;
        if (this$imageOfBackPresent == null ? other$imageOfBackPresent != null : !this$imageOfBackPresent.equals(other$imageOfBackPresent))
            return false;
        Object this$imageOfFrontPresent = this.imageOfFrontPresent;
        Object other$imageOfFrontPresent = other.imageOfFrontPresent;
        if (this$imageOfFrontPresent == null ? other$imageOfFrontPresent != null : !this$imageOfFrontPresent.equals(other$imageOfFrontPresent))
            return false;
        Object this$issuingAuthorityPresent = this.issuingAuthorityPresent;
        Object other$issuingAuthorityPresent = other.issuingAuthorityPresent;
        if (this$issuingAuthorityPresent == null ? other$issuingAuthorityPresent != null : !this$issuingAuthorityPresent.equals(other$issuingAuthorityPresent))
            return false;
        Object this$otherPersonDetailsPresent = this.otherPersonDetailsPresent;
        Object other$otherPersonDetailsPresent = other.otherPersonDetailsPresent;
        if (this$otherPersonDetailsPresent == null ? other$otherPersonDetailsPresent != null : !this$otherPersonDetailsPresent.equals(other$otherPersonDetailsPresent))
            return false;
        Object this$taxExitRequirementsPresent = this.taxExitRequirementsPresent;
        Object other$taxExitRequirementsPresent = other.taxExitRequirementsPresent;
        if (this$taxExitRequirementsPresent == null ? other$taxExitRequirementsPresent != null : !this$taxExitRequirementsPresent.equals(other$taxExitRequirementsPresent))
            return false;
        Object this$yearOfIssue = this.yearOfIssue;
        Object other$yearOfIssue = other.yearOfIssue;
        if (this$yearOfIssue == null ? other$yearOfIssue != null : !this$yearOfIssue.equals(other$yearOfIssue))
            return false;
        Object this$personalisationTime = this.personalisationTime;
        Object other$personalisationTime = other.personalisationTime;
        if (this$personalisationTime == null ? other$personalisationTime != null : !this$personalisationTime.equals(other$personalisationTime))
            return false;
        Object this$personalizationDeviceSerialNumber = this.personalizationDeviceSerialNumber;
        Object other$personalizationDeviceSerialNumber = other.personalizationDeviceSerialNumber;
        if (this$personalizationDeviceSerialNumber == null ? other$personalizationDeviceSerialNumber != null : !this$personalizationDeviceSerialNumber.equals(other$personalizationDeviceSerialNumber))
            return false;
        Object this$tagPresenceList = this.tagPresenceList;
        Object other$tagPresenceList = other.tagPresenceList;
        // List equality is element by element in order, so [3, 5] and [5, 3] make two objects
        // unequal.
        if (this$tagPresenceList == null ? other$tagPresenceList != null : !this$tagPresenceList.equals(other$tagPresenceList))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Starts at 1 and, for each field in the same order equals uses, multiplies by 59 and adds
        // the field's hash, or 43 for null; for example, a true first flag gives 1 * 59 + 1231 =
        // 1290 before the next field. Adding or removing a field here without doing the same in
        // equals breaks the equals/hashCode contract.
        int result = 1;
        Object $dateOfIssuePresent = this.getDateOfIssuePresent();
        result = result * 59 + ($dateOfIssuePresent == null ? 43 : $dateOfIssuePresent.hashCode());
        Object $endorsementsObservationsPresent = this.endorsementsObservationsPresent;
        result = result * 59 + ($endorsementsObservationsPresent == null ? 43 : $endorsementsObservationsPresent.hashCode());
        Object $imageOfBackPresent = this.imageOfBackPresent;
        result = result * 59 + ($imageOfBackPresent == null ? 43 : $imageOfBackPresent.hashCode());
        Object $imageOfFrontPresent = this.imageOfFrontPresent;
        result = result * 59 + ($imageOfFrontPresent == null ? 43 : $imageOfFrontPresent.hashCode());
        Object $issuingAuthorityPresent = this.issuingAuthorityPresent;
        result = result * 59 + ($issuingAuthorityPresent == null ? 43 : $issuingAuthorityPresent.hashCode());
        Object $otherPersonDetailsPresent = this.otherPersonDetailsPresent;
        result = result * 59 + ($otherPersonDetailsPresent == null ? 43 : $otherPersonDetailsPresent.hashCode());
        Object $taxExitRequirementsPresent = this.taxExitRequirementsPresent;
        result = result * 59 + ($taxExitRequirementsPresent == null ? 43 : $taxExitRequirementsPresent.hashCode());
        Object $yearOfIssue = this.yearOfIssue;
        result = result * 59 + ($yearOfIssue == null ? 43 : $yearOfIssue.hashCode());
        Object $personalisationTime = this.personalisationTime;
        result = result * 59 + ($personalisationTime == null ? 43 : $personalisationTime.hashCode());
        Object $personalizationDeviceSerialNumber = this.personalizationDeviceSerialNumber;
        result = result * 59 + ($personalizationDeviceSerialNumber == null ? 43 : $personalizationDeviceSerialNumber.hashCode());
        Object $tagPresenceList = this.tagPresenceList;
        result = result * 59 + ($tagPresenceList == null ? 43 : $tagPresenceList.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // A null field prints as "null", and the list prints through its own toString, such as [3,
        // 5].
        return "ICAODG12(dateOfIssuePresent=" + this.getDateOfIssuePresent() + ", endorsementsObservationsPresent=" + this.endorsementsObservationsPresent + ", imageOfBackPresent=" + this.imageOfBackPresent + ", imageOfFrontPresent=" + this.imageOfFrontPresent + ", issuingAuthorityPresent=" + this.issuingAuthorityPresent + ", otherPersonDetailsPresent=" + this.otherPersonDetailsPresent + ", personalisationTime=" + this.personalisationTime + ", personalizationDeviceSerialNumber=" + this.personalizationDeviceSerialNumber + ", tagPresenceList=" + this.tagPresenceList + ", taxExitRequirementsPresent=" + this.taxExitRequirementsPresent + ", yearOfIssue=" + this.yearOfIssue + ")";
    }

    /**
     * None of the setters validate or copy; each stores its argument as given, null included.
     */
    public void setDateOfIssuePresent(Boolean dateOfIssuePresent) {
        this.dateOfIssuePresent = dateOfIssuePresent;
    }

    public Boolean getDateOfIssuePresent() {
        return this.dateOfIssuePresent;
    }

    public void setEndorsementsObservationsPresent(Boolean endorsementsObservationsPresent) {
        this.endorsementsObservationsPresent = endorsementsObservationsPresent;
    }

    public void setImageOfBackPresent(Boolean imageOfBackPresent) {
        this.imageOfBackPresent = imageOfBackPresent;
    }

    public void setImageOfFrontPresent(Boolean imageOfFrontPresent) {
        this.imageOfFrontPresent = imageOfFrontPresent;
    }

    public void setIssuingAuthorityPresent(Boolean issuingAuthorityPresent) {
        this.issuingAuthorityPresent = issuingAuthorityPresent;
    }

    public void setOtherPersonDetailsPresent(Boolean otherPersonDetailsPresent) {
        this.otherPersonDetailsPresent = otherPersonDetailsPresent;
    }

    public void setPersonalisationTime(String personalisationTime) {
        this.personalisationTime = personalisationTime;
    }

    public void setPersonalizationDeviceSerialNumber(String personalizationDeviceSerialNumber) {
        this.personalizationDeviceSerialNumber = personalizationDeviceSerialNumber;
    }

    /**
     * The list is kept by reference, not copied, so the caller must not change it afterwards if
     * this object's hash is used in a set or as a map key.
     */
    public void setTagPresenceList(List<Integer> tagPresenceList) {
        this.tagPresenceList = tagPresenceList;
    }

    public void setTaxExitRequirementsPresent(Boolean taxExitRequirementsPresent) {
        this.taxExitRequirementsPresent = taxExitRequirementsPresent;
    }

    public void setYearOfIssue(Integer yearOfIssue) {
        this.yearOfIssue = yearOfIssue;
    }
}

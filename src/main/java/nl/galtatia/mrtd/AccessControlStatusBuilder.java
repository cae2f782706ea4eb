/*
 * Collects the outcomes of BAC, PACE and EAC-TA, plus the credential type used, in one private
 * AccessControlStatus. Each with-method writes into that working status and returns the builder
 * for chaining. The getters read the same object, so a caller can check an earlier step, such as
 * whether BAC succeeded, before recording the next. The copying constructor and build() both go
 * through copyStatus, so the working status is never the object passed in or handed out.
 */
package nl.galtatia.mrtd;

import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import nl.galtatia.euedl.service.BAPKeySpec;
import nl.galtatia.mrtd.model.AccessControlStatus;

import org.jmrtd.AccessKeySpec;
import org.jmrtd.BACKeySpec;
import org.jmrtd.PACEKeySpec;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.protocol.BACResult;
import org.jmrtd.protocol.EACTAResult;
import org.jmrtd.protocol.PACEResult;

/**
 * Builder for AccessControlStatus objects with support for convenience getters
 *  for some fields.
 */
public class AccessControlStatusBuilder {
    private static final Logger logger = Logger.getLogger("nl.galtatia.mrtd");

    /**
     * Working copy owned by this builder; each constructor creates a fresh one, and the
     * with-methods change it in place.
     */
    private AccessControlStatus status;

    public AccessControlStatusBuilder() {
        this.status = new AccessControlStatus();
    }

    /**
     * Starts from a copy of base, so later with-calls leave base unchanged; base must not be null
     * because copyStatus calls its getters directly.
     */
    public AccessControlStatusBuilder(AccessControlStatus base) {
        this.status = copyStatus(base);
    }

    public AccessControlStatusBuilder withBAC(AccessControlStatus.Verdict verdict, AccessControlStatus.ReasonCode reason, AccessKeySpec triedEntry, BACResult bacResult) {
        this.status.setBAC(verdict, reason, triedEntry, bacResult);
        return this;
    }

    public AccessControlStatusBuilder withPACE(AccessControlStatus.Verdict verdict, AccessControlStatus.ReasonCode reason, AccessKeySpec triedEntry, PACEInfo paceInfo, PACEResult paceResult) {
        this.status.setPACE(verdict, reason, triedEntry, paceInfo, paceResult);
        return this;
    }

    public AccessControlStatusBuilder withEACTA(AccessControlStatus.Verdict verdict, AccessControlStatus.ReasonCode reason, EACTAResult eactaResult) {
        this.status.setEACTA(verdict, reason, eactaResult);
        return this;
    }

    /**
     * Replaces any credential list already set with a one-element list derived from the key; a
     * null key records NONE.
     */
    public AccessControlStatusBuilder withAccessKey(AccessKeySpec accessKey) {
        this.status.setCredentialTypesUsed(credentialTypesFor(accessKey));
        return this;
    }

    /**
     * Returns a new copy on each call, so a status already built is not affected by later
     * with-calls on this builder.
     */
    public AccessControlStatus build() {
        return copyStatus(this.status);
    }

    public AccessControlStatus.Verdict getBAC() {
        return this.status.getBAC();
    }

    public boolean isBACPresent() {
        return this.status.isBACPresent();
    }

    public boolean isBACSucceeded() {
        return this.status.isBACSucceeded();
    }

    public BACResult getBACResult() {
        return this.status.getBACResult();
    }

    public AccessControlStatus.Verdict getPACE() {
        return this.status.getPACE();
    }

    public boolean isPACEPresent() {
        return this.status.isPACEPresent();
    }

    public boolean isPACESucceeded() {
        return this.status.isPACESucceeded();
    }

    public PACEResult getPACEResult() {
        return this.status.getPACEResult();
    }

    public AccessControlStatus.Verdict getEACTA() {
        return this.status.getEACTA();
    }

    public boolean isEACTAPresent() {
        return this.status.isEACTAPresent();
    }

    public boolean isEACTASucceeded() {
        return this.status.isEACTASucceeded();
    }

    public EACTAResult getEACTAResult() {
        return this.status.getEACTAResult();
    }

    /**
     * Copies each group into a new status through its setter; the result objects, key specs and
     * PACEInfo are shared references, not cloned. A non-null credential list is wrapped as an
     * unmodifiable view over the base list, and null stays null.
     */
    private static AccessControlStatus copyStatus(AccessControlStatus base) {
        AccessControlStatus newStatus = new AccessControlStatus();

        newStatus.setBAC(base.getBAC(), base.getBACReason(), base.getTriedBACEntry(), base.getBACResult());
        newStatus.setPACE(base.getPACE(), base.getPACEReason(), base.getTriedPACEKey(), base.getPACEInfo(), base.getPACEResult());
        newStatus.setEACTA(base.getEACTA(), base.getEACTAReason(), base.getEACTAResult());

        List<AccessControlStatus.AccessCredentialType> baseCredentialTypesUsed = base.getCredentialTypesUsed();
        newStatus.setCredentialTypesUsed(baseCredentialTypesUsed == null ? null : Collections.unmodifiableList(baseCredentialTypesUsed));

        return newStatus;
    }

    /**
     * Maps a key to exactly one credential type, testing in this order: a null key gives NONE,
     * then BAP by algorithm name or class, then BAC by name or class, then PACE by key reference.
     * A PACE key with reference 1 maps to BAC because it is MRZ-based and 2 maps to CAN; any other
     * reference, such as 3, falls through to UNKNOWN with a warning.
     */
    private static List<AccessControlStatus.AccessCredentialType> credentialTypesFor(AccessKeySpec accessKey) {
        if (accessKey == null) {
            return Collections.singletonList(AccessControlStatus.AccessCredentialType.NONE);
        }

        // BAP is tested before BAC, so a key whose algorithm is "BAP" is reported as BAP even if
        // its class is BACKeySpec.
        if ("BAP".equals(accessKey.getAlgorithm()) || accessKey instanceof BAPKeySpec) {
            return Collections.singletonList(AccessControlStatus.AccessCredentialType.BAP);
        }
        if ("BAC".equals(accessKey.getAlgorithm()) || accessKey instanceof BACKeySpec) {
            return Collections.singletonList(AccessControlStatus.AccessCredentialType.BAC);
        }
        if (accessKey instanceof PACEKeySpec) {
            PACEKeySpec paceKeySpec = (PACEKeySpec)accessKey;
            byte keyReference = paceKeySpec.getKeyReference();
            // 1: MRZ based key, 2: CAN based key
            if (keyReference == 1) {
                return Collections.singletonList(AccessControlStatus.AccessCredentialType.BAC);
            }
            if (keyReference == 2) {
                return Collections.singletonList(AccessControlStatus.AccessCredentialType.CAN);
            }
        }
        logger.warning("Not able to determine credential type for " + accessKey.getAlgorithm());
        return Collections.singletonList(AccessControlStatus.AccessCredentialType.UNKNOWN);
    }
}

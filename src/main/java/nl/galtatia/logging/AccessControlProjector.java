/*
 * Copies an access-control result from the reading model into a logging record, and turns
 * verdicts, reasons and credential types into names through ProjectionSupport.toName. project
 * writes into the caller's target in place and returns that same object. PACE algorithm and
 * domain-parameter details are copied only when the PACE verdict is PRESENT_FAILED or
 * PRESENT_SUCCEEDED. One shared instance is handed out by create.
 */
package nl.galtatia.logging;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import nl.galtatia.mrtd.model.AccessControlStatus;

import org.jmrtd.lds.PACEInfo;

public class AccessControlProjector {

    private final ProjectionSupport projectionSupport;

    AccessControlProjector(ProjectionSupport projectionSupport) {
        this.projectionSupport = projectionSupport;
    }

    public static AccessControlProjector create() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns empty and leaves target untouched when either argument is null. Otherwise it sets
     * the BAC, PACE and credential-type fields on target and returns that same object.
     */
    Optional<nl.galtatia.logging.data.AccessControlStatus> project(AccessControlStatus accessControlStatus, nl.galtatia.logging.data.AccessControlStatus target) {
        if (accessControlStatus == null) {
            return Optional.empty();
        }
        if (target == null) {
            return Optional.empty();
        }

        target.setBACVerdict(projectionSupport.toName(accessControlStatus.getBAC()));
        target.setBACReason(projectionSupport.toName(accessControlStatus.getBACReason()));

        nl.galtatia.mrtd.model.AccessControlStatus.Verdict paceVerdict = accessControlStatus.getPACE();
        target.setPACEVerdict(projectionSupport.toName(paceVerdict));
        target.setPACEReason(projectionSupport.toName(accessControlStatus.getPACEReason()));
        // Only these two verdicts lead to PACE details being copied. Any other verdict leaves the
        // PACE algorithm and domain-parameter fields unset.
        if (paceVerdict == nl.galtatia.mrtd.model.AccessControlStatus.Verdict.PRESENT_FAILED ||
                paceVerdict == nl.galtatia.mrtd.model.AccessControlStatus.Verdict.PRESENT_SUCCEEDED) {
            projectPaceInfo(accessControlStatus.getPACEInfo(), target);
        }

        target.setCredentialTypesUsed(projectCredentialTypes(accessControlStatus));
        return Optional.of(target);
    }

    private void projectPaceInfo(PACEInfo paceInfo, nl.galtatia.logging.data.AccessControlStatus target) {
        if (paceInfo == null) {
            return;
        }
        target.setUsedPACEAlgorithmOID(paceInfo.getObjectIdentifier());
        BigInteger domainParameterId = paceInfo.getParameterId();
        if (domainParameterId == null) {
            return;
        }

        // bitLength ignores the sign, so an identifier needing more than 32 bits is left unset
        // instead of being cut down by intValue.
        if (domainParameterId.bitLength() > 32) {
            // Too large, ignoring
            return;
        }
        target.setUsedPACEDomainParametersID(paceInfo.getParameterId().intValue());
    }

    /**
     * A null or empty list gives a zero-length array, never null. Null entries are skipped, so the
     * array can be shorter than the list.
     */
    private String[] projectCredentialTypes(AccessControlStatus accessControlStatus) {
        List validAccessControlStatus = accessControlStatus.getCredentialTypesUsed();

        if (validAccessControlStatus == null) {
            return new String[0];
        }
        if (validAccessControlStatus.isEmpty()) {
            return new String[0];
        }

        List list = new ArrayList(validAccessControlStatus.size());
        for (nl.galtatia.mrtd.model.AccessControlStatus.AccessCredentialType accessCredentialType : (Iterable<nl.galtatia.mrtd.model.AccessControlStatus.AccessCredentialType>) validAccessControlStatus) {
            if (accessCredentialType != null) {
                list.add(projectionSupport.toName(accessCredentialType));
            }
        }

        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Holder class: the JVM initialises it, and so builds the instance, once, on the first call to
     * create.
     */
    private static class InstanceHolder {
        final static AccessControlProjector INSTANCE = new AccessControlProjector(ProjectionSupport.create());
    }
}

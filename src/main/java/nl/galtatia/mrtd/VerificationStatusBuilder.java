/*
 * Collects verification verdicts into one internal VerificationStatus that the with... methods
 * change in place and chain by returning this. The get... and is... methods read that live status,
 * so they show results before any build. build and the copy constructor both go through
 * copyStatus, so the builder's status and any status it returns are separate objects.
 */
package nl.galtatia.mrtd;

import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import nl.galtatia.mrtd.model.ActiveAuthenticationResult;
import nl.galtatia.mrtd.model.CAResult;
import nl.galtatia.mrtd.model.HashMatchResult;
import nl.galtatia.mrtd.model.VerificationStatus;
import nl.galtatia.mrtd.model.VerificationStatus.ReasonCode;
import nl.galtatia.mrtd.model.VerificationStatus.Verdict;

import org.jmrtd.AccessKeySpec;

/**
 * A builder for VerificationStatus objects. Invoke the <code>with...</code> methods in any needed configuration to add
 * verification statuses, then call <code>build</code> to produce the actual VerificationStatus.
 *
 */
public class VerificationStatusBuilder {

    /**
     * Owned by this builder and changed by every with... call; it is never handed out directly,
     * only as a copy.
     */
    private VerificationStatus status;

    /**
     * Create a new {@code VerificationStatusBuilder} with an empty initial {@link VerificationStatus}.
     */
    public VerificationStatusBuilder() {
        // Starts from a status on which no with... method has been called yet.
        this.status = new VerificationStatus();
    }

    /**
     * Create a new {@code VerificationStatusBuilder} with a copy of an existing {@link VerificationStatus}.
     * 
     * @param status The initial status to use for this builder.
     */
    public VerificationStatusBuilder(VerificationStatus status) {
        // Copying means later with... calls cannot change the caller's status; a null argument
        // fails with a NullPointerException inside copyStatus.
        this.status = copyStatus(status);
    }

    /**
     * A second call replaces the earlier active authentication entry, because it goes straight to
     * the matching setter; the other with... methods work the same way for their own check.
     */
    public VerificationStatusBuilder withAA(Verdict verdict, ReasonCode reason, ActiveAuthenticationResult aaResult) {
        status.setAA(verdict, reason, aaResult);
        return this;
    }
    
    public VerificationStatusBuilder withEACCA(Verdict verdict, ReasonCode reason, CAResult caResult) {
        status.setEACCA(verdict, reason, caResult);
        return this;
    }
    
    public VerificationStatusBuilder withHT(Verdict verdict, ReasonCode reason, Map<Integer, HashMatchResult> results) {
        status.setHT(verdict, reason, results);
        return this;
    }
    
    public VerificationStatusBuilder withDS(Verdict verdict, ReasonCode reason) {
        status.setDS(verdict, reason);
        return this;
    }
    
    public VerificationStatusBuilder withCS(Verdict verdict, ReasonCode reason, List<Certificate> cs) {
        status.setCS(verdict, reason, cs);
        return this;
    }
    
    /**
     * Keeps both key specs next to the verdict; copyStatus carries them into every built status.
     */
    public VerificationStatusBuilder withNMA(Verdict verdict, ReasonCode reason,
                                    AccessKeySpec formalKey, AccessKeySpec actualKey) {
        status.setNMA(verdict, reason, formalKey, actualKey);
        return this;
    }
    
    /**
     * Build a {@link VerificationStatus} reflecting the results of all the <code>with...</code> methods called so far.
     * 
     * @return A new copy of the internal VerificationStatus, including updated data.
     */
    public VerificationStatus build() {
        // A fresh object on each call, so calling with... again on this builder does not change a
        // status already returned.
        return copyStatus(status);
    }
    
    /* Getters delegating to the internal VerificationStatus. */
    public Verdict getAA() { return status.getAA(); }
    /**
     * Each of these getters answers from the current internal status, not from the last built
     * copy.
     */
    public boolean isAAPresent() { return status.isAAPresent(); }
    public boolean isAASucceeded() { return status.isAASucceeded(); }
    public ReasonCode getAAReason() { return status.getAAReason(); }
    public ActiveAuthenticationResult getAAResult() { return status.getAAResult(); }
    
    public Verdict getEACCA() { return status.getEACCA(); }
    public boolean isEACCAPresent() { return status.isEACCAPresent(); }
    public boolean isEACCASucceeded() { return status.isEACCASucceeded(); }
    public ReasonCode getEACCAReason() { return status.getEACCAReason(); }
    public CAResult getEACCAResult() { return status.getEACCAResult(); }
    
    public Verdict getHT() { return status.getHT(); }
    public boolean isHTPresent() { return status.isHTPresent(); }
    public boolean isHTSucceeded() { return status.isHTSucceeded(); }
    public ReasonCode getHTReason() { return status.getHTReason(); }
    public Map<Integer, HashMatchResult> getHashResults() { return status.getHashResults(); }
    
    public Verdict getDS() { return status.getDS(); }
    public boolean isDSPresent() { return status.isDSPresent(); }
    public boolean isDSSucceeded() { return status.isDSSucceeded(); }
    public ReasonCode getDSReason() { return status.getDSReason(); }
    
    public Verdict getCS() { return status.getCS(); }
    public boolean isCSPresent() { return status.isCSPresent(); }
    public boolean isCSSucceeded() { return status.isCSSucceeded(); }
    public ReasonCode getCSReason() { return status.getCSReason(); }
    
    public Verdict getNMA() { return status.getNMA(); }
    public ReasonCode getNMAReason() { return status.getNMAReason(); }
    
    /**
     * Reads every verdict, reason and attached result through the getters and passes them to the
     * matching setters of a new VerificationStatus, covering six checks: AA, EAC-CA, HT, DS, CS
     * and NMA.
     */
    private static VerificationStatus copyStatus(VerificationStatus status) {
        VerificationStatus result = new VerificationStatus();
        result.setAA(status.getAA(), status.getAAReason(), status.getAAResult());
        result.setEACCA(status.getEACCA(), status.getEACCAReason(), status.getEACCAResult());
        result.setHT(status.getHT(), status.getHTReason(), status.getHashResults());
        result.setDS(status.getDS(), status.getDSReason());
        // The certificate chain and the NMA keys are copied here even though this builder has no
        // getters for them.
        result.setCS(status.getCS(), status.getCSReason(), status.getCertificateChain());
        result.setNMA(status.getNMA(), status.getNMAReason(), status.getNMAFormalKey(), status.getNMAActualKey());
        return result;
    }
}

/*
 * Copies a capture of the visual inspection zone from the mrtd model into the logging data
 * classes. Enums become their names, and nested parts are passed to the matching from overload.
 * Each overload returns an empty Optional for null input, and callers take the nested value with
 * unwrap. The capture overload fills a target that the caller passes in and reuses that target's
 * existing result object. The MRZ from the OCR session and the page configuration array go through
 * the shared ProjectionSupport. create returns one shared instance, which a holder class builds on
 * first use.
 */
package nl.galtatia.logging;

import nl.galtatia.logging.data.Feature;
import nl.galtatia.logging.data.Features;
import nl.galtatia.logging.data.QualityCriteria;
import nl.galtatia.logging.data.QualityCriterion;
import nl.galtatia.logging.data.VIZCapture;
import nl.galtatia.logging.data.VIZCaptureRequest;
import nl.galtatia.logging.data.VIZCaptureResult;
import nl.galtatia.mrtd.model.VIZOCRSession;

/**
 * Maps a capture of the visual inspection zone (its request, outcome, the MRZ read and the
 * quality of the image) onto logging data.
 */
public class VIZProjector {

    /**
     * The holder class is initialised on the first call, and the JVM's class initialisation makes
     * that happen once even when several threads call at the same time.
     */
    public static VIZProjector create() {
        return InstanceHolder.INSTANCE;
    }

    private final ProjectionSupport projectionSupport;

    /**
     * Package-private, so code in this package can pass its own ProjectionSupport; create uses
     * ProjectionSupport.create().
     */
    VIZProjector(final ProjectionSupport projectionSupport) {
        this.projectionSupport = projectionSupport;
    }

    /**
     * Fills the target capture from the model's capture and the MRZ that OCR read.
     */
    Optional<VIZCapture> from(final nl.galtatia.mrtd.model.VIZCapture in, final VIZOCRSession ocrSession,
                              final VIZCapture target) {
        // If either argument is null, the target is left untouched and the result is empty.
        if (in == null || target == null) {
            return Optional.empty();
        }
        target.setRequest(from(in.getRequest()).unwrap());
        // A null list of allowed page configurations stays null rather than becoming an empty
        // array.
        target.setAllowedPageConfigurations(in.getAllowedPageConfigurations() == null ? null
                : projectionSupport.toStringArray(in.getAllowedPageConfigurations()));
        // The completion and, later, the MRZ validation are logged by enum name, so renaming an
        // enum constant changes the logged text.
        target.setCompletion(in.getCompletion() == null ? null : in.getCompletion().name());
        target.setFailureCause(in.getFailureCause());
        target.setCancelledAfter(in.getCancelledAfter());

        final nl.galtatia.mrtd.model.VIZCaptureResult result = in.getResult();
        // The result object is touched only when the model has a result or an OCR session is
        // given; otherwise any result the target already had stays as it was.
        if (result != null || ocrSession != null) {
            // An existing result is reused, so values set on it earlier survive unless the model
            // result or the MRZ overwrites them.
            final VIZCaptureResult targetResult = target.getResult() == null ? new VIZCaptureResult() : target.getResult();
            if (result != null) {
                targetResult.setPageCaptureConfigurationName(result.getPageCaptureConfigurationName());
                targetResult.setDocumentFirstSeenAfter(result.getDocumentFirstSeenAfter());
                targetResult.setDocumentCapturedAfter(result.getDocumentCapturedAfter());
                targetResult.setNumberOfFullResAttempts(result.getNumberOfFullResAttempts());
            }
            // If a session is given but has no MRZ, the result is still created and set, but its
            // OCR result is not changed.
            if (ocrSession != null && ocrSession.getMRZ() != null) {
                targetResult.setOcrResult(projectionSupport.from(ocrSession.getMRZ(), null).unwrap());
            }
            target.setResult(targetResult);
        }
        return Optional.of(target);
    }

    Optional<VIZCaptureRequest> from(final nl.galtatia.mrtd.model.VIZCaptureRequest in) {
        if (in == null) {
            return Optional.empty();
        }
        // Unlike the capture overload, this one always builds a new object.
        final VIZCaptureRequest result = new VIZCaptureRequest();
        result.setDescription(in.getDescription());
        result.setRequireSharpImage(in.getRequireSharpImage());
        result.setRequireNoGlareOnDocument(in.getRequireNoGlareOnDocument());
        result.setRequireNoFingerOnDocument(in.getRequireNoFingerOnDocument());
        result.setRequireMRZ(in.getRequireMRZ());
        result.setRequireFaceImage(in.getRequireFaceImage());
        result.setRequireQRCode(in.getRequireQRCode());
        result.setAllowLoweringQualityRequirements(in.getAllowLoweringQualityRequirements());
        result.setAllowDisregardingFaceImageRequirement(in.getAllowDisregardingFaceImageRequirement());
        result.setAllowDisregardingMRZRequirement(in.getAllowDisregardingMRZRequirement());
        result.setAllowDisregardingQRCodeRequirement(in.getAllowDisregardingQRCodeRequirement());
        result.setMrzValidation(in.getMrzValidation() == null ? null : in.getMrzValidation().name());
        result.setAllowManualCaptureAfter(in.getAllowManualCaptureAfter());
        return Optional.of(result);
    }

    Optional<QualityCriteria> from(final nl.galtatia.mrtd.model.QualityCriteria in) {
        if (in == null) {
            return Optional.empty();
        }
        // Each of the three criteria is projected on its own, so one null criterion does not stop
        // the others.
        return Optional.of(QualityCriteria.of(from(in.getSharpImage()).unwrap(), from(in.getNoGlare()).unwrap(),
                from(in.getNoFinger()).unwrap()));
    }

    Optional<QualityCriterion> from(final nl.galtatia.mrtd.model.QualityCriterion in) {
        if (in == null) {
            return Optional.empty();
        }
        // Keeps the required flag and the outcome's enum name, or null when there is no outcome.
        return Optional.of(QualityCriterion.of(in.isRequired(), in.getResult() == null ? null : in.getResult().name()));
    }

    Optional<Features> from(final nl.galtatia.mrtd.model.Features in) {
        if (in == null) {
            return Optional.empty();
        }
        return Optional.of(Features.of(from(in.getMrz()).unwrap(), from(in.getFaceImage()).unwrap(),
                from(in.getQRCode()).unwrap()));
    }

    Optional<Feature> from(final nl.galtatia.mrtd.model.Feature in) {
        if (in == null) {
            return Optional.empty();
        }
        // Same shape as the criterion overload, but for the MRZ, face image and QR code features.
        return Optional.of(Feature.of(in.isRequired(), in.getResult() == null ? null : in.getResult().name()));
    }

    private static class InstanceHolder {
        final static VIZProjector INSTANCE = new VIZProjector(ProjectionSupport.create());
    }
}

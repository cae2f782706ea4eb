/*
 * Converts face biometric records into logging records, working from a list of face infos down to
 * single image infos, feature points and pose values. Each level returns the package's Optional
 * type and drops inputs that project to nothing. A level also reports empty when nothing is left,
 * so an empty lower level removes the face info that holds it. Eye colour, gender and hair colour
 * are not copied as values but split into boolean flags. One instance is shared through create.
 */
package nl.galtatia.logging;

import java.util.LinkedList;
import java.util.List;

import nl.galtatia.logging.data.lds.cbeff.FaceImageInfo;
import nl.galtatia.logging.data.lds.cbeff.FaceInfo;
import nl.galtatia.logging.data.lds.cbeff.FeaturePoint;
import nl.galtatia.logging.data.lds.cbeff.PoseAngle;
import nl.galtatia.logging.data.lds.cbeff.PoseAngleUncertainty;

public class BiometricsProjector {

    BiometricsProjector() {
    }

    public static BiometricsProjector create() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Null input gives empty. Otherwise a record is always built, with feature points and pose
     * values passed in through unwrap of their own projections.
     */
    Optional<FaceImageInfo> projectFaceImageInfo(org.jmrtd.lds.iso19794.FaceImageInfo faceImageInfo) {
        if (faceImageInfo == null) {
            return Optional.empty();
        }

        // Eye colour becomes four arguments: whether it is in ProjectionSupport.eyeColors, then a
        // null, then whether it equals UNKNOWN, then whether it equals UNSPECIFIED.
        org.jmrtd.lds.iso19794.FaceImageInfo.EyeColor eyeColor = faceImageInfo.getEyeColor();

        // Hair colour becomes four flags: in knownCodes; outside knownCodes and neither 255 nor 0;
        // equal to 255; equal to 0. For example, a code of 7 that is not in knownCodes sets only
        // the second flag. A code of 0 sets the fourth flag, and sets the first only if knownCodes
        // holds 0.
        int hairColor = faceImageInfo.getHairColor();

        // Gender likewise becomes three flags: listed in ProjectionSupport.genders, equal to
        // UNKNOWN, and equal to UNSPECIFIED.
        net.sf.scuba.data.Gender gender = faceImageInfo.getGender();

        return Optional.of(FaceImageInfo.of(

                        faceImageInfo.getColorSpace(),
                        faceImageInfo.getDeviceType(),
                        faceImageInfo.getExpression(),

                        ProjectionSupport.eyeColors.contains(eyeColor),
                        null,
                        org.jmrtd.lds.iso19794.FaceImageInfo.EyeColor.UNKNOWN.equals(eyeColor),
                        org.jmrtd.lds.iso19794.FaceImageInfo.EyeColor.UNSPECIFIED.equals(eyeColor),

                        faceImageInfo.getFaceImageType(),

                        faceImageInfo.getFeatureMask(),
                        (List<FeaturePoint>) projectFeaturePoints(faceImageInfo.getFeaturePoints()).unwrap(),

                        ProjectionSupport.genders.contains(gender),
                        net.sf.scuba.data.Gender.UNKNOWN.equals(gender),
                        net.sf.scuba.data.Gender.UNSPECIFIED.equals(gender),

                        ProjectionSupport.knownCodes.contains(hairColor),
                        !ProjectionSupport.knownCodes.contains(hairColor)
                                && 255 != hairColor
                                && hairColor != 0,
                        255 == hairColor,
                        hairColor == 0,

                        faceImageInfo.getHeight(),
                        faceImageInfo.getImageLength(),

                        faceImageInfo.getMimeType(),

                        (PoseAngle) projectPoseAngle(faceImageInfo.getPoseAngle()).unwrap(),
                        (PoseAngleUncertainty) projectPoseAngleUncertainty(faceImageInfo.getPoseAngleUncertainty()).unwrap(),
                        faceImageInfo.getQuality(),
                        faceImageInfo.getRecordLength(),
                        faceImageInfo.getSourceType(),
                        faceImageInfo.getWidth()
                )
        );
    }

    /**
     * Only arrays of exactly three values are used. The elements go to PoseAngleUncertainty.of in
     * the order index 1, index 2, index 0, so {a, b, c} becomes of(b, c, a).
     */
    Optional<PoseAngleUncertainty> projectPoseAngleUncertainty(int[] poseAngleUncertainty) {
        if (poseAngleUncertainty == null || poseAngleUncertainty.length != 3) {
            return Optional.empty();
        }
        return Optional.of(PoseAngleUncertainty.of(
                poseAngleUncertainty[1],
                poseAngleUncertainty[2],
                poseAngleUncertainty[0]
        ));
    }

    Optional<FeaturePoint> projectFeaturePoint(org.jmrtd.lds.iso19794.FaceImageInfo.FeaturePoint featurePoint) {
        if (featurePoint == null) {
            return Optional.empty();
        }
        return Optional.of(FeaturePoint.of(
                featurePoint.getMajorCode(),
                featurePoint.getMinorCode(),
                featurePoint.getX(),
                featurePoint.getY())
        );
    }

    /**
     * A null array gives empty and null elements are skipped. An array whose elements are all null
     * also gives empty, not an empty list.
     */
    Optional<List<FeaturePoint>> projectFeaturePoints(org.jmrtd.lds.iso19794.FaceImageInfo.FeaturePoint[] featurePoints) {
        if (featurePoints == null) {
            return Optional.empty();
        }
        List list = new LinkedList();
        for (org.jmrtd.lds.iso19794.FaceImageInfo.FeaturePoint featurePoint : featurePoints) {
            Optional featurePointInstance = projectFeaturePoint(featurePoint);
            if (featurePointInstance.isPresent()) {
                list.add(featurePointInstance.get());
            }
        }

        if (list.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(list);
    }

    /**
     * Same rule as projectPoseAngleUncertainty: exactly three elements, passed in the order index
     * 1, index 2, index 0.
     */
    Optional<PoseAngle> projectPoseAngle(int[] poseAngle) {
        if (poseAngle == null || poseAngle.length != 3) {
            return Optional.empty();
        }
        return Optional.of(PoseAngle.of(
                poseAngle[1],
                poseAngle[2],
                poseAngle[0]
        ));
    }

    /**
     * A null or empty list gives empty, and so does a list whose entries all project to nothing.
     */
    Optional<List<FaceImageInfo>> projectFaceImageInfos(List<org.jmrtd.lds.iso19794.FaceImageInfo> faceImageInfos) {
        if (faceImageInfos == null || faceImageInfos.isEmpty()) {
            return Optional.empty();
        }
        List list = new LinkedList();

        for (org.jmrtd.lds.iso19794.FaceImageInfo faceImageInfo : faceImageInfos) {
            Optional faceImageInfoInstance = projectFaceImageInfo(faceImageInfo);
            if (faceImageInfoInstance.isPresent()) {
                list.add(faceImageInfoInstance.get());
            }
        }
        if (list.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(list);
    }

    /**
     * A face info with no projectable image infos is dropped as a whole by returning empty, rather
     * than being kept as a record without images.
     */
    Optional<FaceInfo> projectFaceInfo(org.jmrtd.lds.iso19794.FaceInfo faceInfo) {
        if (faceInfo == null) {
            return Optional.empty();
        }
        Optional<List<FaceImageInfo>> faceImageInfos = projectFaceImageInfos(faceInfo.getFaceImageInfos());
        if (!faceImageInfos.isPresent()) {
            return Optional.empty();
        }
        return Optional.of(FaceInfo.of(faceImageInfos.get()));
    }

    /**
     * A null list gives empty. Each entry goes through projectFaceInfo, entries that give empty
     * are skipped, and empty is returned if none remain.
     */
    @SuppressWarnings("unchecked")
    Optional<List<FaceInfo>> projectFaceInfos(List<org.jmrtd.lds.iso19794.FaceInfo> faceInfos) {
        List list = new LinkedList();
        if (faceInfos == null) {
            return Optional.empty();
        }
        for (org.jmrtd.lds.iso19794.FaceInfo faceInfo : faceInfos) {
            if (projectFaceInfo(faceInfo).isPresent()) {
                list.add(projectFaceInfo(faceInfo).get());
            }

        }

        if (list.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(list);
    }

    /**
     * Holder class: the JVM builds the shared instance once, on the first call to create.
     */
    private static class InstanceHolder {
        final static BiometricsProjector INSTANCE = new BiometricsProjector();
    }

}

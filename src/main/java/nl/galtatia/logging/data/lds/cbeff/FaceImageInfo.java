/*
 * Holds what the log keeps of one face image record: the codes for its colour space, device,
 * expression, image type and source, its size, quality and pose, and its feature points. For eye
 * colour, hair colour and gender it keeps only flags for which kind of value was given, not the
 * value itself. Lombok generates the accessors, equals and hashCode, and a static of factory that
 * takes every field in declaration order.
 */
package nl.galtatia.logging.data.lds.cbeff;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * What the log keeps of a face image record: its coding and the kinds, not the values, of the
 * holder's features.
 */
@Data
@AllArgsConstructor(staticName = "of")
public class FaceImageInfo implements Serializable {
    private static final long serialVersionUID = 811207L;

    private Integer colorSpace;
    private Integer deviceType;
    private Integer expression;
    private Boolean eyeColorKnown;
    private Boolean eyeColorOther;
    private Boolean eyeColorUnknown;
    private Boolean eyeColorUnspecified;
    private Integer faceImageType;
    private Integer featureMask;
    /**
     * Feature point positions in the image, each with its codes.
     */
    private List<FeaturePoint> featurePoints;
    private Boolean genderKnown;
    private Boolean genderUnknown;
    private Boolean genderUnspecified;
    private Boolean hairColorKnown;
    private Boolean hairColorOther;
    private Boolean hairColorUnknown;
    private Boolean hairColorUnspecified;
    private Integer height;
    private Integer imageLength;
    private String mimeType;
    /**
     * Pose and its uncertainty are separate objects, each with pitch, roll and yaw.
     */
    private PoseAngle poseAngle;
    private PoseAngleUncertainty poseAngleUncertainty;
    private Integer quality;
    private Long recordLength;
    private Integer sourceType;
    private Integer width;
}

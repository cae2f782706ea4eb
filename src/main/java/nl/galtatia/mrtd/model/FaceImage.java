/*
 * Describes a face picture: the width, height, MIME type and input stream are passed to Image, and
 * this class adds how the picture was captured (SourceType) and its color space. The four
 * constructors all lead to one; the ones taking an ImageDataType first convert it with
 * Image.toMimeType, and the ones without a flag pass true for the MIME-type check. equals and
 * hashCode extend Image's versions with the two extra fields, while toString reports only those
 * two.
 */
package nl.galtatia.mrtd.model;

import java.io.InputStream;

public class FaceImage extends Image {

    /** For serialization. */
    private static final long serialVersionUID = 1L;

    /**
     * The source type of a face image.
     */
    public enum SourceType {
        /**
         * Unspecified.
         */
        UNSPECIFIED,
        /**
         * Static photograph from unknown source.
         */
        STATIC_PHOTO_UNKNOWN_SOURCE,
        /**
         * Static photograph from digital camera.
         */
        STATIC_PHOTO_DIGITAL_CAM,
        /**
         * Static photograph scanned from photographic paper.
         */
        STATIC_PHOTO_SCANNER,
        /**
         * Single video frame from unknown source.
         */
        VIDEO_FRAME_UNKNOWN_SOURCE,
        /**
         * Single video frame from analog camera.
         */
        VIDEO_FRAME_ANALOG_CAM,
        /**
         * Single video frame from digital camera.
         */
        VIDEO_FRAME_DIGITAL_CAM,
        /**
         * Unknown source type value.
         */
        UNKNOWN;
    }

    /**
     * The source type of the image.
     */
    private SourceType source;

    /**
     * Select which color space has been used.
     */
    private ImageColorSpace colorSpace;

    /**
     * Convenience form: converts the data type to a MIME type and turns the MIME-type check on.
     */
    public FaceImage(int width, int height, ImageDataType type,
            ImageColorSpace colorSpace, SourceType sourceType, InputStream is) {
        this(width, height, Image.toMimeType(type), colorSpace, sourceType, is);
    }

    /**
     * Same as the full constructor, with the MIME-type check turned on.
     */
    public FaceImage(int width, int height, String mimeType,
            ImageColorSpace colorSpace, SourceType sourceType, InputStream is) {
        this(width, height, mimeType, colorSpace, sourceType, is, true);
    }

    public FaceImage(int width, int height, ImageDataType type,
            ImageColorSpace colorSpace, SourceType sourceType, InputStream is,
            boolean checkMimeType) {
        this(width, height, Image.toMimeType(type), colorSpace, sourceType, is,
                checkMimeType);
    }

    /**
     * The other constructors all end here. The stream and check flag go to Image unchanged, and a
     * null source type or color space is stored as given.
     */
    public FaceImage(int width, int height, String mimeType,
            ImageColorSpace colorSpace, SourceType sourceType, InputStream is,
            boolean checkMimeType) {
        super(width, height, mimeType, is, checkMimeType);
        this.source = sourceType;
        this.colorSpace = colorSpace;
    }

    public SourceType getSource() {
        return source;
    }

    public ImageColorSpace getColorSpace() {
        return colorSpace;
    }

    /**
     * Enum hashCode is identity-based, so equal objects can hash differently in separate JVM runs;
     * these values should not be persisted or compared across processes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result
                + ((colorSpace == null) ? 0 : colorSpace.hashCode());
        result = prime * result + ((source == null) ? 0 : source.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        FaceImage other = (FaceImage) obj;
        // Enum constants are singletons, so == is a complete comparison here and also handles
        // null.
        if (colorSpace != other.colorSpace) {
            return false;
        }
        if (source != other.source) {
            return false;
        }
        return true;
    }

    /**
     * Reports only the source and the color space, not the width, height or MIME type held by
     * Image; a null value prints as null.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("FaceImage [");
        builder.append("source: ");
        builder.append(source);
        builder.append(", ");
        builder.append("colorSpace: ");
        builder.append(colorSpace);
        builder.append("]");
        return builder.toString();
    }

}

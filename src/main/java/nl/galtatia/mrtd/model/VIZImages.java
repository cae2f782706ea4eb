/*
 * Groups up to three document images (front, back and an optional custom one) with a session
 * identifier into one serializable value. The constructors chain, so each wider form first fills
 * the narrower fields, and any field left out stays null. Equality, hashing and toString cover all
 * four fields. copy builds a new holder whose images come from each image's own copy method.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.Objects;

public class VIZImages implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No constructor or setter here assigns this; copy only carries it over from the source
     * instance, yet equals and hashCode still compare it.
     */
    private String sessionId;

    private VIZImage frontVizImage;
    private VIZImage backVizImage;

    private VIZImage customVizImage;

    public VIZImages() {
    }

    public VIZImages(final VIZImage front) {
        this.frontVizImage = front;
    }

    /**
     * Delegates to the one-argument constructor for the front image, then sets the back; the
     * custom image stays null.
     */
    public VIZImages(final VIZImage front, final VIZImage back) {
        this(front);
        this.backVizImage = back;
    }

    public VIZImages(final VIZImage front, final VIZImage back, VIZImage customVizImage) {
        this(front, back);
        this.customVizImage = customVizImage;
    }

    public VIZImage getBackVizImage() {
        return backVizImage;
    }

    public void setBackVizImage(final VIZImage back) {
        this.backVizImage = back;
    }

    public VIZImage getFrontVizImage() {
        return frontVizImage;
    }


    public void setFrontVizImage(final VIZImage front) {
        this.frontVizImage = front;
    }

    public VIZImage getCustomVizImage() {
        return customVizImage;
    }

    public void setCustomVizImage(VIZImage customVizImage) {
        this.customVizImage = customVizImage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VIZImages that = (VIZImages) o;
        return Objects.equals(sessionId, that.sessionId) && Objects.equals(frontVizImage, that.frontVizImage) && Objects.equals(backVizImage, that.backVizImage) && Objects.equals(customVizImage, that.customVizImage);
    }

    @Override
    public int hashCode() {
        // Seeds with the session id hash (0 for null), then folds in each image with the
        // multiplier 31, in the same field order equals checks, so equal instances hash alike.
        int result = sessionId != null ? sessionId.hashCode() : 0;
        result = 31 * result + (frontVizImage != null ? frontVizImage.hashCode() : 0);
        result = 31 * result + (backVizImage != null ? backVizImage.hashCode() : 0);
        result = 31 * result + (customVizImage != null ? customVizImage.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "VIZImages{" +
                ", sessionId='" + sessionId + '\'' +
                ", frontVizImage=" + frontVizImage +
                ", backVizImage=" + backVizImage +
                ", customVizImage=" + customVizImage +
                '}';
    }

    /**
     * Package-private; a null image stays null instead of being copied, and the session id string
     * is shared, which is harmless because strings are immutable.
     */
    VIZImages copy() {
        VIZImages vizImages = new VIZImages();
        vizImages.sessionId = sessionId;
        vizImages.frontVizImage = frontVizImage == null ? null : frontVizImage.copy();
        vizImages.backVizImage = backVizImage == null ? null :backVizImage.copy();
        vizImages.customVizImage = customVizImage == null ? null :customVizImage.copy();
        return vizImages;
    }

}

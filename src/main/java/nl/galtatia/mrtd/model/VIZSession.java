/*
 * Keeps the front and back images of one document session; copy returns a new holder that points
 * to the same two Image objects, so any change made to those images shows through both holders.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

public class VIZSession implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Package-private, so code in this package can read and set both images without the accessors.
     */
    Image frontImage;
    Image backImage;

    public void setFrontImage(final Image frontImage) {
        this.frontImage = frontImage;
    }


    public Image getBackImage() {
        return backImage;
    }

    public void setBackImage(final Image backImage) {
        this.backImage = backImage;
    }

    public Image getFrontImage() {
        return frontImage;
    }

    public VIZSession copy() {
        VIZSession session = new VIZSession();
        session.setFrontImage(frontImage);
        session.setBackImage(backImage);
        return session;
    }

}

package nl.galtatia.nfcjmrtd.imagedecoders;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.mrtd.model.Image;
import nl.galtatia.mrtd.model.ImageDecoder;
import nl.galtatia.mrtd.util.Completable;
import nl.galtatia.mrtd.util.ErrorHandler;
import nl.galtatia.mrtd.util.SuccessHandler;
import nl.galtatia.nfcjmrtd.utils.ImageUtils;

/**
 * An image decoder that tries to decode an image to a {@link Bitmap} object.
 */
public class BitmapImageDecoder implements ImageDecoder<Bitmap> {

    private static final Logger LOGGER = Logger.getLogger("nl.galtatia");

    /**
     * Returns {@code Bitmap.class} that reflects the output that can be expected when decoding
     * an image.
     *
     * @return {@code Bitmap.class}
     */
    @Override
    public Class<Bitmap> getReturnType() {
        return Bitmap.class;
    }

    /**
     * Decodes the given image.
     *
     * If the decoding is successful the completable is successful and has the decoded image in
     * it as a return value. If reading the image data fails the completable fails with the
     * {@link IOException} as an error.
     *
     * @param image An image
     * @return A completable with the decoded image
     */
    @Override
    public Completable<Bitmap> decodeImage(Image image) {
        return new DecodedImageCompletable(image);
    }

    /**
     * Decoding happens eagerly in the constructor, so andThen only replays the stored outcome and
     * never blocks.
     */
    private class DecodedImageCompletable implements Completable<Bitmap> {

        private boolean cancelled = false;
        private Bitmap bitmap = null;
        private Exception error = null;

        /**
         * On an IOException the error is kept and bitmap stays null; a null from ImageUtils.read
         * is not an error and reaches onSuccess as null.
         */
        public DecodedImageCompletable(Image image) {
            try {
                bitmap = ImageUtils.read(image.getImageData(), image.getMimeType());
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Exception decoding image", e);
                error = e;
            }
        }

        @Override
        public void andThen(SuccessHandler<Bitmap> onSuccess, ErrorHandler onError) {
            // Once cancel has been called, neither handler runs, so callers get no callback at
            // all.
            if(!cancelled) {
                if(error == null) {
                    // Each call to andThen replays the same result, so handlers can be attached
                    // more than once.
                    onSuccess.onSuccess(bitmap);
                } else {
                    onError.onError(error);
                }
            }
        }

        @Override
        public void cancel() {
           cancelled = true;
        }
    }

}

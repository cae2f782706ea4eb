/*
 * Decodes an image MIME part into an Android Bitmap and picks the decoder from the part's
 * Content-Type: JPEG 2000 goes through JJ2000, WSQ through JNBIS, and anything else through
 * BitmapFactory. Decoding happens once, in the constructor. getImage returns the result, which is
 * null when decoding failed.
 */
package nl.galtatia.iddoc.connector.http.response;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jmrtd.jj2000.JJ2000Decoder;
import org.jnbis.WSQDecoder;

public class BitmapResponsePart extends MimeResponsePart {
    public static final String JPEG2000_ALT_MIME_TYPE = "image/jpeg2000";
    public static final String JPEG2000_MIME_TYPE = "image/jp2";
    public static final String JPEG_MIME_TYPE = "image/jpeg";
    public static final String WSQ_MIME_TYPE = "image/x-wsq";
    private static final Logger logger = Logger.getLogger("nl.galtatia");
    Bitmap image;

    protected BitmapResponsePart(Map<String, List<String>> headers, InputStream stream) {
        super(headers);
        String type = getContentType();
        if (JPEG2000_MIME_TYPE.equalsIgnoreCase(type) || JPEG2000_ALT_MIME_TYPE.equalsIgnoreCase(type)) {
            try {
                image = toArgbBitmapFromJj2000(JJ2000Decoder.decode(stream));
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Caught during J2K decode", e);
            }
        } else if (WSQ_MIME_TYPE.equalsIgnoreCase(type)) {
            try {
                image = toArgbBitmapFromWsq(WSQDecoder.decode(stream));
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Caught during WSQ decode", e);
            }
        } else
            image = BitmapFactory.decodeStream(stream);
    }

    private static Bitmap toArgbBitmapFromJj2000(org.jmrtd.jj2000.Bitmap image) {
        // The pixel array is passed with a stride equal to the width, one ARGB int per pixel.
        return Bitmap.createBitmap(image.getPixels(), 0, image.getWidth(), image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
    }

    public Bitmap getImage() {
        return image;
    }

    private static Bitmap toArgbBitmapFromWsq(org.jnbis.Bitmap image) {
        final byte[] wsqPixels = image.getPixels();
        final int[] argb8888 = new int[wsqPixels.length];
        for (int i = 0; i < wsqPixels.length; i++) {
            // Each grey byte is copied into red, green and blue with full alpha. The & 0xFF undoes
            // sign extension, so byte -128 becomes 128 and the pixel becomes 0xFF808080; without
            // the mask it would be 0xFFFFFF80, with the high bits spilling into the other
            // channels.
            argb8888[i] = 0xFF000000 | ((wsqPixels[i] & 0xFF) << 16) | ((wsqPixels[i] & 0xFF) << 8) | (wsqPixels[i] & 0xFF);
        }
        return Bitmap.createBitmap(argb8888, 0, image.getWidth(), image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
    }
}

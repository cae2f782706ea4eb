package nl.galtatia.nfcjmrtd.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jmrtd.jj2000.JJ2000Decoder;
import org.jnbis.WSQDecoder;

public class ImageUtils {

    private static final Logger LOGGER = Logger.getLogger("nl.galtatia");

    private ImageUtils() {}

    /**
     * Reads the given {@link InputStream} (containing image data) and tries to convert the image
     * data to a {@link Bitmap} object.
     *
     * @param inputStream The {@link InputStream}
     * @param mimeHint A MIME type indicating the image format that is used in the image data
     * @return The image data a {@link Bitmap} object, {@code null} if conversion fails
     * @throws IOException If saving or restoring the state of the input stream failed
     */
    public static Bitmap read(InputStream inputStream, String mimeHint) throws IOException {
        inputStream.mark(0);
        // This list is the order of fallback formats tried when decoding under the hint fails.
        List<String> mimeTypes = new ArrayList<>(Arrays.asList(
                "image/jpeg",
                "image/jp2",
                "image/jpeg2000",
                "image/x-wsq"
        ));
        // The hint is moved to the front without duplicating it. An unknown hint is still tried
        // first, through BitmapFactory, and a null hint is added too and also ends up in
        // BitmapFactory.
        mimeTypes.remove(mimeHint);
        mimeTypes.add(0, mimeHint);

        for (String mimeType : mimeTypes) {
            // Each attempt starts from the start of the data, because a failed decoder may already
            // have consumed some of it.
            inputStream.reset();
            if ("image/jp2".equalsIgnoreCase(mimeType) || "image/jpeg2000".equalsIgnoreCase(mimeType)) {
                try {
                    org.jmrtd.jj2000.Bitmap j2kImage = JJ2000Decoder.decode(inputStream);
                    Bitmap bitmapImage = fromJ2kBitmap(j2kImage);
                    if (bitmapImage != null) {
                        return bitmapImage;
                    }
                } catch (Throwable e) {
                    LOGGER.log(Level.SEVERE, "Caught during J2K decode", e);
                }
            } else {
                if ("image/x-wsq".equalsIgnoreCase(mimeType)) {
                    try {
                        org.jnbis.Bitmap wsq = WSQDecoder.decode(inputStream);
                        Bitmap bitmapImage = fromWsqBitmap(wsq);
                        if (bitmapImage != null) {
                            return bitmapImage;
                        }
                    } catch (Throwable e) {
                        LOGGER.log(Level.SEVERE, "Caught during WSQ decode", e);
                    }
                } else {
                    // BitmapFactory returns null instead of throwing when it cannot decode the
                    // data, which moves on to the next format.
                    Bitmap bitmapImage = BitmapFactory.decodeStream(inputStream);
                    if (bitmapImage != null) {
                        return bitmapImage;
                    }
                }
            }
        }

        // Returned when every format fails, not thrown as an exception.
        return null;
    }

    private static Bitmap fromJ2kBitmap(org.jmrtd.jj2000.Bitmap j2kImage) {
        return Bitmap.createBitmap(j2kImage.getPixels(), 0, j2kImage.getWidth(), j2kImage.getWidth(),
                j2kImage.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * WSQ yields 8-bit grayscale, so each byte is copied into R, G and B with full alpha. For
     * example, byte 0x80 becomes 0xFF808080.
     */
    private static Bitmap fromWsqBitmap(org.jnbis.Bitmap wsq) {
        byte[] pixels = wsq.getPixels();
        int[] argb_pixels = new int[pixels.length];

        // convert from 1-channel pixel bytes to 4-channel packed ARGB integers
        for (int i = 0; i < pixels.length; i++) {
            // Masking with 0xff stops sign extension of bytes above 127.
            argb_pixels[i] = 0xff000000 |           // alpha
                    ((pixels[i] & 0xff) << 16) |    // red
                    ((pixels[i] & 0xff) << 8) |    // green
                    ((pixels[i] & 0xff));          // blue
        }

        return Bitmap.createBitmap(argb_pixels, 0, wsq.getWidth(), wsq.getWidth(),
                wsq.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * Converts the given {@link Bitmap} object to jpeg image data (an {@code byte[]}).
     *
     * @param bitmap The image data as a {@link Bitmap} object
     * @return The image data as an {@code byte[]} or {@code null} when writing the image to the
     *          {@link ByteArrayOutputStream} in a jpeg format fails
     */
    public static byte[] toJPEGBytes(Bitmap bitmap) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            // Quality 95 on the 0–100 JPEG scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, byteArrayOutputStream);
            byteArrayOutputStream.close();

            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not convert to JPEG", e);
            return null;
        }
    }
}

package nl.galtatia.nfcjmrtd;

import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stands in for Android's YuvImage under Robolectric, which has none: the native JPEG encoder
 * behind YuvImage.compressToJpeg, which otherwise writes nothing. YuvImage itself checks the
 * rectangle and finds where it starts in the frame; this encodes that part of the NV21 frame,
 * read as full-range YCbCr like Android's encoder does, as a real JPEG of the given quality.
 */
@Implements(YuvImage.class)
public class JpegYuvImage {

    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets,
            int[] strides, int quality, OutputStream stream, byte[] tempStorage) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Offsets and strides come from YuvImage, for the rectangle's start in each plane.
                double luma = yuv[offsets[0] + y * strides[0] + x] & 0xff;
                int vu = offsets[1] + y / 2 * strides[1] + x / 2 * 2;
                // NV21 stores V (Cr) before U (Cb) in each pair.
                int cr = (yuv[vu] & 0xff) - 128;
                int cb = (yuv[vu + 1] & 0xff) - 128;
                // Full-range conversion with no -16 luma offset: Y 128 with both chroma bytes at
                // 128 gives grey 128.
                image.setRGB(x, y, channel(luma + 1.402 * cr) << 16
                        | channel(luma - 0.344136 * cb - 0.714136 * cr) << 8 | channel(luma + 1.772 * cb));
            }
        }
        // next() throws if no JPEG writer is registered.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // Quality 0 to 100 becomes 0.0 to 1.0, so 90 becomes 0.9.
        param.setCompressionQuality(quality / 100f);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
            return true;
        } catch (IOException e) {
            // A write failure is reported as false, not thrown.
            return false;
        } finally {
            // Runs on success and failure alike.
            writer.dispose();
        }
    }

    private static int channel(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}

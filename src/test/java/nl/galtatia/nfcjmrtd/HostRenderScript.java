package nl.galtatia.nfcjmrtd;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicColorMatrix;
import android.renderscript.ScriptIntrinsicResize;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Stand-in for Android's RenderScript under Robolectric, which gives a context, scripts and
 * Allocations their ids and sizes but moves no pixel. These shadows keep each Allocation's cells
 * (its bytes, RGBA for a pixel) and do the work of the calls that the bento pipeline makes:
 * creating Allocations (typed ones zeroed, one from a bitmap with its pixels), copying bytes in and
 * out and pixels out to a bitmap, NV21 to RGBA, bicubic scaling and the grey colour matrix.
 */
public final class HostRenderScript {

    private HostRenderScript() {
    }

    private static byte[] cells(Allocation allocation) {
        // Null for an Allocation that was not made through the two factory methods below.
        return ((Allocations) Shadow.extract(allocation)).cells;
    }

    @ForType(Allocation.class)
    interface AllocationReflector {
        /**
         * Direct calls the method underneath the shadow, so the shadow's own createTyped does not
         * call itself again.
         */
        @Static @Direct
        Allocation createTyped(RenderScript rs, Type type, Allocation.MipmapControl mips, int usage);

        @Static @Direct
        Allocation createFromBitmap(RenderScript rs, Bitmap bitmap);
    }

    /** The cells of an Allocation. createTyped(rs, type, usage) hands on to the form with mipmaps. */
    @Implements(Allocation.class)
    public static class Allocations {

        @RealObject private Allocation real;
        private byte[] cells;

        @Implementation
        protected static Allocation createTyped(RenderScript rs, Type type, Allocation.MipmapControl mips, int usage) {
            Allocation allocation = reflector(AllocationReflector.class).createTyped(rs, type, mips, usage);
            ((Allocations) Shadow.extract(allocation)).cells = new byte[allocation.getBytesSize()];
            return allocation;
        }

        @Implementation
        protected static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
            Allocation allocation = reflector(AllocationReflector.class).createFromBitmap(rs, bitmap);
            int[] argb = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            // ARGB ints to RGBA bytes: 0x80112233 becomes 11 22 33 80.
            byte[] rgba = new byte[argb.length * 4];
            for (int i = 0; i < argb.length; i++) {
                rgba[i * 4] = (byte) (argb[i] >> 16);
                rgba[i * 4 + 1] = (byte) (argb[i] >> 8);
                rgba[i * 4 + 2] = (byte) argb[i];
                rgba[i * 4 + 3] = (byte) (argb[i] >>> 24);
            }
            ((Allocations) Shadow.extract(allocation)).cells = rgba;
            return allocation;
        }

        @Implementation
        protected void copyFrom(byte[] data) {
            // Copies exactly cells.length bytes; a shorter array throws and extra bytes are
            // ignored.
            System.arraycopy(data, 0, cells, 0, cells.length);
        }

        @Implementation
        protected void copyTo(byte[] data) {
            System.arraycopy(cells, 0, data, 0, cells.length);
        }

        @Implementation
        protected void copyTo(Bitmap bitmap) {
            int[] argb = new int[cells.length / 4];
            for (int i = 0; i < argb.length; i++) {
                // The reverse of createFromBitmap: RGBA bytes back to ARGB ints.
                argb[i] = (cells[i * 4 + 3] & 0xff) << 24 | (cells[i * 4] & 0xff) << 16
                        | (cells[i * 4 + 1] & 0xff) << 8 | (cells[i * 4 + 2] & 0xff);
            }
            Type type = real.getType();
            // The row stride is the type's width; the bitmap must be at least X by Y pixels.
            bitmap.setPixels(argb, 0, type.getX(), 0, 0, type.getX(), type.getY());
        }
    }

    /** NV21 (a Y plane, then V and U for each 2x2 block) to RGBA, with Android's BT.601 video-range sums. */
    @Implements(ScriptIntrinsicYuvToRGB.class)
    public static class YuvToRgb {

        private Allocation input;

        @Implementation
        protected void setInput(Allocation input) {
            this.input = input;
        }

        @Implementation
        protected void forEach(Allocation output) {
            byte[] nv21 = cells(input);
            byte[] rgba = cells(output);
            int width = output.getType().getX();
            int height = output.getType().getY();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int luma = (nv21[y * width + x] & 0xff) - 16;
                    // The VU plane starts after width * height Y bytes, and one row of VU pairs
                    // serves two pixel rows. Width 4, height 2, pixel (3, 1): 8 + 0 + 2 = 10, so V
                    // is byte 10 and U is byte 11.
                    int chroma = width * height + (y / 2) * width + (x / 2) * 2;
                    int v = (nv21[chroma] & 0xff) - 128;
                    int u = (nv21[chroma + 1] & 0xff) - 128;
                    int cell = (y * width + x) * 4;
                    // Fixed point scaled by 256, and +128 rounds before the shift. Y 235 with
                    // neutral chroma: (298 * 219 + 128) >> 8 = 255.
                    rgba[cell] = clamp((298 * luma + 409 * v + 128) >> 8);
                    rgba[cell + 1] = clamp((298 * luma - 100 * u - 208 * v + 128) >> 8);
                    rgba[cell + 2] = clamp((298 * luma + 516 * u + 128) >> 8);
                    // Output is always opaque.
                    rgba[cell + 3] = (byte) 255;
                }
            }
        }
    }

    /** Scales the input to the output's size, each channel by bicubic interpolation of 4x4 cells. */
    @Implements(ScriptIntrinsicResize.class)
    public static class Resize {

        private Allocation input;

        @Implementation
        protected void setInput(Allocation input) {
            this.input = input;
        }

        @Implementation
        protected void forEach_bicubic(Allocation output) {
            byte[] source = cells(input);
            byte[] target = cells(output);
            int inWidth = input.getType().getX();
            int inHeight = input.getType().getY();
            int outWidth = output.getType().getX();
            int outHeight = output.getType().getY();
            // Bytes per pixel: 4 for RGBA cells, 1 for single-byte cells.
            int channels = source.length / (inWidth * inHeight);
            float[] column = new float[4];
            for (int y = 0; y < outHeight; y++) {
                // Maps pixel centres. Scaling 4 rows down to 2 samples rows 0.5 and 2.5.
                float sy = (y + 0.5f) * inHeight / outHeight - 0.5f;
                // floor, not a cast, because sy can be negative when scaling up: 2 to 4 rows gives
                // -0.25 for row 0, which must fall on -1.
                int y0 = (int) Math.floor(sy);
                for (int x = 0; x < outWidth; x++) {
                    float sx = (x + 0.5f) * inWidth / outWidth - 0.5f;
                    int x0 = (int) Math.floor(sx);
                    for (int c = 0; c < channels; c++) {
                        for (int j = 0; j < 4; j++) {
                            // Out-of-range rows and columns take the nearest edge cell.
                            int row = Math.min(Math.max(y0 - 1 + j, 0), inHeight - 1) * inWidth;
                            column[j] = cubic(sx - x0,
                                    source[(row + Math.min(Math.max(x0 - 1, 0), inWidth - 1)) * channels + c] & 0xff,
                                    source[(row + Math.min(Math.max(x0, 0), inWidth - 1)) * channels + c] & 0xff,
                                    source[(row + Math.min(x0 + 1, inWidth - 1)) * channels + c] & 0xff,
                                    source[(row + Math.min(x0 + 2, inWidth - 1)) * channels + c] & 0xff);
                        }
                        target[(y * outWidth + x) * channels + c] =
                                clamp(Math.round(cubic(sy - y0, column[0], column[1], column[2], column[3])));
                    }
                }
            }
        }

        /** The Catmull-Rom cubic through p1 (t = 0) and p2 (t = 1). */
        private static float cubic(float t, float p0, float p1, float p2, float p3) {
            // At t = 0 this gives p1 and at t = 1 it gives p2; the terms inside are in nested
            // form.
            return p1 + 0.5f * t * (p2 - p0 + t * (2 * p0 - 5 * p1 + 4 * p2 - p3 + t * (3 * (p1 - p2) + p3 - p0)));
        }
    }

    /** A 4x4 matrix on RGBA cells; setGreyscale makes each colour the luma (0.299 R + 0.587 G + 0.114 B). */
    @Implements(ScriptIntrinsicColorMatrix.class)
    public static class ColorMatrix {

        /** Row by row: output channel i is the sum of matrix[i][k] times input channel k. */
        private float[][] matrix = { { 1, 0, 0, 0 }, { 0, 1, 0, 0 }, { 0, 0, 1, 0 }, { 0, 0, 0, 1 } };

        @Implementation
        protected void setGreyscale() {
            float[] luma = { 0.299f, 0.587f, 0.114f, 0 };
            // The weights add up to 1, so a grey 100 stays 100. The last row keeps alpha.
            matrix = new float[][] { luma, luma, luma, { 0, 0, 0, 1 } };
        }

        @Implementation
        protected void forEach(Allocation input, Allocation output) {
            byte[] source = cells(input);
            byte[] target = cells(output);
            // Treats every 4 bytes as one RGBA cell.
            for (int cell = 0; cell < source.length; cell += 4) {
                for (int i = 0; i < 4; i++) {
                    float sum = 0;
                    for (int k = 0; k < 4; k++) sum += matrix[i][k] * (source[cell + k] & 0xff);
                    target[cell + i] = clamp(Math.round(sum));
                }
            }
        }
    }

    private static byte clamp(int value) {
        // Clamps to 0 to 255 first, so 255 is stored as byte -1 and read back with & 0xff.
        return (byte) Math.min(Math.max(value, 0), 255);
    }
}

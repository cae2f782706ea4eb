/*
 * Decodes JPEG 2000 and WSQ images, built inside the tests, through ImageUtils.read under
 * Robolectric and checks their size and pixel colours. The JPEG 2000 file comes from jj2000's
 * encoder run on a PPM written to a temporary folder. The WSQ bytes are assembled segment by
 * segment so that every pixel decodes to one known grey.
 */
package nl.galtatia.nfcjmrtd.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jj2000.j2k.encoder.Encoder;
import jj2000.j2k.util.ParameterList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
    /**
     * Gives each test a fresh folder that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A lossless JPEG 2000 file of 16 x 8 pixels: red left, blue right, a grey bottom row. */
    private File jpeg2000() throws Exception {
        File ppm = folder.newFile("face.ppm");
        try (OutputStream out = new FileOutputStream(ppm)) {
            // A binary PPM header: 16 pixels wide, 8 high, 255 per channel, followed by three
            // bytes per pixel, row by row.
            out.write("P6\n16 8\n255\n".getBytes(StandardCharsets.US_ASCII));
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 16; x++) {
                    int rgb = y == 7 ? 0x808080 : x < 8 ? 0xFF0000 : 0x0000FF;
                    out.write(new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
                }
            }
        }
        File jp2 = new File(folder.getRoot(), "face.jp2");
        ParameterList defaults = new ParameterList();
        // Each parameter entry with a default value at index 3 seeds the defaults, which the
        // options set below override.
        for (String[] parameter : Encoder.getAllParameters()) {
            if (parameter[3] != null) {
                defaults.put(parameter[0], parameter[3]);
            }
        }
        ParameterList parameters = new ParameterList(defaults);
        parameters.put("i", ppm.getPath());
        parameters.put("o", jp2.getPath());
        parameters.put("file_format", "on");
        // Lossless coding keeps the exact colours that the pixel asserts compare.
        parameters.put("lossless", "on");
        parameters.put("verbose", "off");
        Encoder encoder = new Encoder(parameters);
        encoder.run();
        // A failed encode shows here rather than as a decode failure.
        assertEquals(0, encoder.getExitCode());
        return jp2;
    }

    @Test
    public void decodesJpeg2000() throws Exception {
        // Image data reaches the decoders as a stream over its bytes.
        Bitmap bitmap = ImageUtils.read(new ByteArrayInputStream(Files.readAllBytes(jpeg2000().toPath())), "image/jp2");

        assertEquals(16, bitmap.getWidth());
        assertEquals(8, bitmap.getHeight());
        assertEquals(Color.RED, bitmap.getPixel(0, 0));
        // Column 15 lies in the blue half, and row 6 lies above the grey bottom row.
        assertEquals(Color.BLUE, bitmap.getPixel(15, 6));
        assertEquals(0xFF808080, bitmap.getPixel(3, 7));
    }

    /**
     * A WSQ image of 256 x 256 pixels whose wavelet coefficients are all quantized to zero, so
     * every pixel is the frame's shift, 200.
     */
    private static byte[] wsq() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0xFFA0);
        // Transform table: filters of 7 and 9 taps.
        out.writeShort(0xFFA4);
        // Each length counts its own two bytes: here 2 + 2 for the tap counts + 9 entries of 6
        // bytes = 58.
        out.writeShort(2 + 2 + 6 * (4 + 5));
        out.writeByte(7);
        out.writeByte(9);
        for (int i = 0; i < 9; i++) {
            out.writeShort(0);
            out.writeInt(0);
        }
        // Quantization table: a bin width of 0 in each of the 64 subbands.
        out.writeShort(0xFFA5);
        // 2 + 3 + 384 = 389; the 387 zero bytes that follow cover three leading bytes and six per
        // subband.
        out.writeShort(2 + 3 + 64 * 6);
        out.write(new byte[3 + 64 * 6]);
        // Huffman table 0: one code of one bit.
        out.writeShort(0xFFA6);
        // 2 + 1 + 16 + 1 = 20 bytes, matching the writes that follow: 0, then 1 and fifteen zeros,
        // then 1.
        out.writeShort(2 + 1 + 16 + 1);
        out.writeByte(0);
        out.writeByte(1);
        out.write(new byte[15]);
        out.writeByte(1);
        // Frame: black 0, white 255, 256 x 256, shift 200, scale 1.
        out.writeShort(0xFFA2);
        // 17 = 2 plus the 15 bytes of frame fields written below.
        out.writeShort(17);
        out.writeByte(0);
        out.writeByte(255);
        out.writeShort(256);
        out.writeShort(256);
        out.writeByte(0);
        out.writeShort(200);
        out.writeByte(0);
        out.writeShort(1);
        out.writeByte(2);
        out.writeShort(0);
        // One block with no coefficients, then the end.
        out.writeShort(0xFFA3);
        // 3 = 2 plus the one byte written next; the end marker follows with no coded data.
        out.writeShort(3);
        out.writeByte(0);
        out.writeShort(0xFFA1);
        return bytes.toByteArray();
    }

    @Test
    public void decodesWsq() throws Exception {
        Bitmap bitmap = ImageUtils.read(new ByteArrayInputStream(wsq()), "image/x-wsq");

        assertEquals(256, bitmap.getWidth());
        assertEquals(256, bitmap.getHeight());
        // Opposite corners both give 200 in every channel.
        assertEquals(Color.rgb(200, 200, 200), bitmap.getPixel(0, 0));
        assertEquals(Color.rgb(200, 200, 200), bitmap.getPixel(255, 255));
    }
}

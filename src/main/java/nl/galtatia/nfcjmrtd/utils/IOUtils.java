package nl.galtatia.nfcjmrtd.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class IOUtils {

    private IOUtils() {}

    /**
     * Reads bytes from the {@link InputStream} until the end of the stream and returns the bytes
     * as an {@code byte[]}.
     *
     * @param inputStream The {@link InputStream}
     * @return The bytes as an {@code byte[]}
     * @throws IOException If reading from the {@link InputStream} fails
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        int read;
        byte buffer[] = new byte[16384];

        // A read of 0 bytes does not end the loop; only -1 (end of stream) does.
        while ((read = inputStream.read(buffer, 0, buffer.length)) != -1) {
            outputStream.write(buffer, 0, read);
        }
        outputStream.flush();

        return outputStream.toByteArray();
    }

}

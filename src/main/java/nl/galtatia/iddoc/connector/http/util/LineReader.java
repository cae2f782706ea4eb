package nl.galtatia.iddoc.connector.http.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads lines ending in LF or CRLF from a stream one byte at a time, so the stream stands right
 * after the line and another reader can go on from there.
 */
public class LineReader {
    private final InputStream stream;

    public LineReader(InputStream stream) {
        this.stream = stream;
    }

    /**
     * @return the next line without its line end, or {@code null} at the end of the stream
     */
    public String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b = stream.read();
        // Null only when the stream ends before any byte. An empty line gives an empty string.
        if (b == -1) {
            return null;
        }
        // A last line without LF is returned as it is.
        while (b != -1 && b != '\n') {
            line.write(b);
            b = stream.read();
        }
        byte[] bytes = line.toByteArray();
        // Drops one CR before the LF: "ab" CR LF gives "ab".
        int length = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
        // ISO-8859-1 maps each byte to one char, so no input fails to decode.
        return new String(bytes, 0, length, StandardCharsets.ISO_8859_1);
    }
}

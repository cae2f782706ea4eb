package nl.galtatia.iddoc.connector.http.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Gives the bytes of a multipart body part up to its delimiter (CRLF "--" boundary). The CRLF is
 * taken as part of the delimiter; the "--" boundary line is left unread for the multipart reader.
 * The stream below must support mark and reset.
 */
public class BoundaryLimitedInputStream extends InputStream {
    private final InputStream stream;
    private final byte[] delimiter;
    private boolean atStart = true;
    private boolean ended;

    public BoundaryLimitedInputStream(InputStream stream, String boundary) {
        if (!stream.markSupported()) {
            throw new IllegalArgumentException("Stream does not support mark and reset");
        }
        this.stream = stream;
        // ISO-8859-1 turns each character of the boundary into exactly one byte.
        this.delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    }

    @Override
    public int read() throws IOException {
        if (ended) {
            return -1;
        }
        // An empty part: the boundary line follows the blank line after the headers right away.
        if (atStart) {
            atStart = false;
            // Offset 2 skips the CRLF, matching "--" and the boundary at the very start of the
            // part. Nothing is consumed, so the boundary line is left for the multipart reader.
            if (isAhead(2)) {
                ended = true;
                return -1;
            }
        }
        if (isAhead(0)) {
            // Consumes only the CRLF, leaving "--" and the boundary unread.
            stream.read();
            stream.read();
            ended = true;
            return -1;
        }
        int b = stream.read();
        // The end of the stream below ends the part even without a delimiter.
        if (b == -1) {
            ended = true;
        }
        return b;
    }

    /**
     * Whether the delimiter from the given offset on comes next, without consuming it.
     */
    private boolean isAhead(int offset) throws IOException {
        // The read limit equals the delimiter length, which covers the longest look-ahead before
        // the reset.
        stream.mark(delimiter.length);
        try {
            for (int i = offset; i < delimiter.length; i++) {
                if (stream.read() != (delimiter[i] & 0xFF)) {
                    return false;
                }
            }
            return true;
        } finally {
            stream.reset();
        }
    }
}

/*
 * Counts down the remaining bytes on each read and reports end of stream once the count reaches
 * zero, even if the stream below has more. Mark and reset pass through to the stream below, with
 * the count saved and restored so a reset gives back the bytes read since the mark.
 */
package nl.galtatia.iddoc.connector.http.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gives at most a given number of bytes of another stream, leaving the rest of it unread.
 */
public class SizeLimitedInputStream extends InputStream {
    private final InputStream stream;
    private long remaining;
    private long markedRemaining;

    public SizeLimitedInputStream(InputStream stream, long size) {
        this.stream = stream;
        this.remaining = size;
    }

    @Override
    public int read() throws IOException {
        // A size of zero or less gives an empty stream at once.
        if (remaining <= 0) {
            return -1;
        }
        int b = stream.read();
        if (b != -1) {
            remaining--;
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        // Asks for no more than remains, e.g. 5 remaining and a length of 100 reads at most 5; the
        // minimum never exceeds length, so the cast fits.
        int read = stream.read(buffer, offset, (int) Math.min(length, remaining));
        if (read > 0) {
            remaining -= read;
        }
        return read;
    }

    @Override
    public int available() throws IOException {
        // Bounded the same way, so bytes past the limit are never reported as available.
        return (int) Math.min(stream.available(), remaining);
    }

    @Override
    public boolean markSupported() {
        return stream.markSupported();
    }

    @Override
    public synchronized void mark(int readLimit) {
        stream.mark(readLimit);
        // Restored by reset, so the count matches the position the stream below goes back to.
        markedRemaining = remaining;
    }

    @Override
    public synchronized void reset() throws IOException {
        stream.reset();
        remaining = markedRemaining;
    }
}

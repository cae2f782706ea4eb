/*
 * Wraps an InputStream as one MIME body part labelled application/octet-stream for a multipart
 * request; writeContent copies the stream out and then rewinds it, and only finalize closes it.
 */
package nl.galtatia.iddoc.connector.http.request;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class BinaryMimeRequestPart implements MimeRequestPart {
    private InputStream stream;

    public BinaryMimeRequestPart(InputStream stream) {
        this.stream = stream;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        stream.close();
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/octet-stream");
        return headers;
    }

    @Override
    public void writeContent(OutputStream stream) throws IOException {
        byte[] buffer = new byte[10240];
        int read = this.stream.read(buffer);
        while(read > 0) {
            stream.write(buffer, 0, read);
            read = this.stream.read(buffer);
        }
        // Rewinds the source to its last mark so the part can be written again; the source must
        // support mark/reset, or this throws IOException.
        this.stream.reset();
        stream.flush();
    }
}

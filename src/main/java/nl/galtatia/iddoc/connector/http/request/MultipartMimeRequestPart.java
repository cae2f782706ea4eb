/*
 * Builds an outgoing multipart/mixed body from appended parts, which can nest to any depth because
 * each part is itself a MimeRequestPart. getHeaders advertises the boundary. writeContent emits
 * each part as a delimiter line, that part's headers and a blank line, then its raw bytes, and
 * ends with a closing delimiter.
 */
package nl.galtatia.iddoc.connector.http.request;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MultipartMimeRequestPart implements MimeRequestPart {
    private final String boundary;
    private final List<MimeRequestPart> parts;

    public MultipartMimeRequestPart() {
        // A random UUID serves as the boundary, so it is unlikely to occur inside any part's
        // bytes.
        boundary = UUID.randomUUID().toString();
        parts = new LinkedList<>();
    }

    private void writePart(Writer writer, OutputStream stream, MimeRequestPart part) throws IOException {
        // Write boundary
        writer.write("\r\n");
        writer.write("--");
        writer.write(boundary);
        writer.write("\r\n");
        // Write headers
        for (final Map.Entry<String, String> headerEntry : part.getHeaders().entrySet()) {
            writer.write(headerEntry.getKey());
            writer.write(": ");
            writer.write(headerEntry.getValue());
            writer.write("\r\n");
        }
        // Write part content
        writer.write("\r\n");
        // Flushes the buffered header text before the part writes raw bytes straight to the same
        // stream; without this the headers could land after the content.
        writer.flush();
        part.writeContent(stream);
    }

    public MultipartMimeRequestPart append(MimeRequestPart part) {
        parts.add(part);
        return this;
    }

    @Override
    public Map<String, String> getHeaders() {
        final Map<String, String> map = new HashMap<>();
        map.put("Content-Type", "multipart/mixed; boundary=" + boundary);
        return map;
    }

    @Override
    public void writeContent(OutputStream stream) throws IOException {
        final Writer writer = new OutputStreamWriter(stream);
        for (final MimeRequestPart part : parts) {
            writePart(writer, stream, part);
        }
        // With no parts appended, only this closing delimiter is written.
        writer.write("\r\n");
        writer.write("--");
        writer.write(boundary);
        writer.write("--");
        writer.write("\r\n");
        writer.flush();
    }
}

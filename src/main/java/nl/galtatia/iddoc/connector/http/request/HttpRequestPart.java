/*
 * Writes one request of a multipart batch as an embedded HTTP/1.1 message: the request line, then
 * the body part's own headers and a Content-Length, a blank line, then the body bytes. The body is
 * written into memory first so its length is known before any header is written.
 */
package nl.galtatia.iddoc.connector.http.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One request of a batch: a part of type application/http holding the request line, the body's
 * headers with its length, and the body.
 */
public class HttpRequestPart implements MimeRequestPart {
    private final String method;
    private final String relativeUrl;
    private final MimeRequestPart body;

    public HttpRequestPart(String method, String relativeUrl, MimeRequestPart body) {
        this.method = method;
        this.relativeUrl = relativeUrl;
        this.body = body;
    }

    @Override
    public Map<String, String> getHeaders() {
        // These describe the outer part, not the embedded request; a new map is built on each
        // call.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/http");
        headers.put("Content-Transfer-Encoding", "binary");
        return headers;
    }

    @Override
    public void writeContent(OutputStream stream) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append(method).append(' ').append(relativeUrl).append(" HTTP/1.1\r\n");
        // With no body the request still gets "Content-Length: 0" and no other headers.
        byte[] content = new byte[0];
        if (body != null) {
            ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
            body.writeContent(contentStream);
            content = contentStream.toByteArray();
            for (Map.Entry<String, String> header : body.getHeaders().entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
        }
        // The length counts bytes, not characters, e.g. a 42-byte body gives "Content-Length: 42"
        // followed by CRLF CRLF to end the head.
        head.append("Content-Length: ").append(content.length).append("\r\n\r\n");
        stream.write(head.toString().getBytes(StandardCharsets.UTF_8));
        stream.write(content);
        stream.flush();
    }
}

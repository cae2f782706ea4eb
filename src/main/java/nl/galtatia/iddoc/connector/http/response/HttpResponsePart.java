/*
 * Parses an embedded HTTP response carried as an application/http MIME part. It reads the status
 * line, then the response's own headers, then a body of exactly Content-Length bytes, which it
 * hands back to the content-type factory. The outer MIME headers are kept as this part's headers,
 * while the inner headers decide the body's type. Without a positive Content-Length, content stays
 * null.
 */
package nl.galtatia.iddoc.connector.http.response;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import nl.galtatia.iddoc.connector.http.util.LineReader;
import nl.galtatia.iddoc.connector.http.util.SizeLimitedInputStream;

public class HttpResponsePart extends MimeResponsePart {
    final int statusCode;
    MimeResponsePart content;
    String responseMessage;

    public HttpResponsePart(Map<String, List<String>> headers, InputStream stream) throws IOException {
        super(headers);
        // The status line, the headers and the body are consumed from the one stream in this
        // order.
        statusCode = parseStatusLine(stream);
        Map<String, List<String>> contentHeaders = readHeaders(stream);
        long contentLength = getContentLengthFromHeaders(contentHeaders);
        if (contentLength > 0) {
            content = partWithContentTypeFromStream(contentHeaders, new SizeLimitedInputStream(stream, contentLength));
        }
    }

    private int parseStatusLine(InputStream stream) throws IOException {
        LineReader reader = new LineReader(stream);
        String line = reader.readLine();
        if (!line.startsWith("HTTP/1.1")) {
            throw new IllegalArgumentException("Embedded HTTP response invalid");
        }
        String[] parts = line.split(" ");
        if (parts.length < 2) {
            throw new IllegalArgumentException("Embedded HTTP response invalid");
        }
        String statusCodeString = parts[1];
        responseMessage = joinReasonPhrase(parts);
        // Throws NumberFormatException if the second token is not an integer.
        return Integer.parseInt(statusCodeString);
    }

    public MimeResponsePart getContent() {
        return content;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    private String joinReasonPhrase(String[] parts) {
        if (parts.length < 3) {
            return null;
        }
        if (parts.length == 3) {
            return parts[2];
        }
        // Tokens from index 2 onward are rejoined with single spaces, so "HTTP/1.1 404 Not Found"
        // yields "Not Found", while a bare "HTTP/1.1 204" yields null.
        StringBuilder builder = new StringBuilder();
        for (int i = 2; i < parts.length - 1; i++) {
            builder.append(parts[i]);
            builder.append(" ");
        }
        builder.append(parts[parts.length -1]);
        return builder.toString();
    }
}

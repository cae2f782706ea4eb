/*
 * Parses an incoming multipart/mixed body into a list of child parts. The boundary comes from this
 * part's own Content-Type parameters. The constructor then alternates between scanning for a
 * delimiter line and reading one child: first its headers, then a stream cut either to its
 * Content-Length or, when that is absent, at the boundary, which goes to the content-type factory.
 * The loop stops at the closing delimiter; reaching end of stream before it throws.
 */
package nl.galtatia.iddoc.connector.http.response;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nl.galtatia.iddoc.connector.http.util.BoundaryLimitedInputStream;
import nl.galtatia.iddoc.connector.http.util.LineReader;
import nl.galtatia.iddoc.connector.http.util.SizeLimitedInputStream;

public class MultipartMimeResponsePart extends MimeResponsePart {
    final List<MimeResponsePart> parts = new LinkedList<>();

    public MultipartMimeResponsePart(Map<String, List<String>> headers, InputStream stream) throws IOException {
        super(headers);
        String boundary = readBoundary();
        while (true) {
            // The scan skips lines before a delimiter, such as a preamble or leftovers a child did
            // not consume.
            if (isClosingBoundary(stream, boundary)) {
                break;
            }
            Map<String, List<String>> contentHeaders = readHeaders(stream);
            long contentLength = getContentLengthFromHeaders(contentHeaders);
            // -1 is what getContentLengthFromHeaders returns when there is no Content-Length
            // header.
            InputStream contentStream = -1 == contentLength
                    ? new BoundaryLimitedInputStream(stream, boundary)
                    : new SizeLimitedInputStream(stream, contentLength);
            parts.add(partWithContentTypeFromStream(contentHeaders, contentStream));
        }
    }

    private String readBoundary() {
        String contentTypeHeader = getContentTypeFromHeaders(getHeaders(), true);
        if (contentTypeHeader == null || !contentTypeHeader.startsWith("multipart/mixed")) {
            throw new IllegalArgumentException("Not a multipart/mixed MIME part");
        }
        // For multipart/mixed; boundary="abc" the fields are multipart/mixed and boundary="abc";
        // the second splits into boundary and the quoted value, which gives abc.
        String[] contentTypeFields = contentTypeHeader.split(";");
        for (String field : contentTypeFields) {
            String trimmedField = field.trim();
            if (trimmedField.startsWith("boundary")) {
                // Surrounding quotes are removed from the value, and a value that contains "=" is
                // rejected.
                String[] keyValue = trimmedField.split("=");
                if (keyValue.length == 2) {
                    String value = keyValue[1].trim();
                    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    return value;
                }
            }
        }
        // Also reached when no field starts with boundary.
        throw new IllegalArgumentException("Unable to parse boundary from header: " + contentTypeHeader);
    }

    public List<MimeResponsePart> getContent() {
        // Returns the live internal list, not a copy.
        return parts;
    }

    private boolean isClosingBoundary(InputStream stream, String boundary) throws IOException {
        LineReader reader = new LineReader(stream);
        String openingBoundary = "--" + boundary;
        String closingBoundary = openingBoundary + "--";

        String line;
        while (true) {
            line = reader.readLine();
            if (line == null) {
                throw new IllegalArgumentException("Malformed MIME content while searching for boundary");
            }

            System.out.println("Checking possible boundary line: " + line);
            // Lines are compared whole with equals, so a delimiter line with trailing whitespace
            // does not match and is skipped.
            if (line.equals(openingBoundary)) {
                return false;
            } else if (line.equals(closingBoundary)) {
                return true;
            }
        }
    }
}

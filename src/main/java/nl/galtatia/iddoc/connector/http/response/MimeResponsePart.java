/*
 * Base class for parsed incoming MIME parts, holding the parsing helpers they share.
 * partWithContentTypeFromStream is the entry point: it reads the bare Content-Type and builds the
 * matching subclass, whose constructor consumes the stream. HTTP and multipart parts call
 * readHeaders and this factory again for their inner parts, so nesting recurses. Header maps are
 * plain HashMaps keyed by exact, case-sensitive names, so lookups for Content-Type and
 * Content-Length only match that spelling.
 */
package nl.galtatia.iddoc.connector.http.response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.galtatia.iddoc.connector.http.util.LineReader;

import org.json.JSONException;

public abstract class MimeResponsePart {
    final Map<String, List<String>> headers;

    protected MimeResponsePart(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    protected static long getContentLengthFromHeaders(Map<String, List<String>> headers) {
        // When the header repeats, the last value wins. A missing or empty header gives -1, and a
        // non-numeric value throws NumberFormatException.
        if (headers.containsKey("Content-Length")) {
            List<String> lengthHeader = headers.get("Content-Length");
            if (lengthHeader.size() > 0) {
                String lengthString = lengthHeader.get(lengthHeader.size() - 1);
                if (lengthString != null) {
                    return Long.parseLong(lengthString);
                }
            }
        }
        return -1;
    }

    protected static String getContentTypeFromHeaders(Map<String, List<String>> headers, boolean keepParameters) {
        if (headers.containsKey("Content-Type")) {
            String typeField = headers.get("Content-Type").get(0);
            // Unlike the length, the first Content-Type value is used. Dropping parameters turns
            // "multipart/mixed; boundary=abc" into "multipart/mixed".
            if (!keepParameters && typeField.contains(";")) {
                return typeField.split(";")[0];
            }
            return typeField;
        }
        return null;
    }

    public static MimeResponsePart partWithContentTypeFromStream(Map<String, List<String>> headers, InputStream stream) throws IOException {
        String contentType = getContentTypeFromHeaders(headers, false);
        if (contentType == null) {
            throw new IllegalArgumentException("No Content-Type header, unable to determine type of MIME part");
        }
        // Types are compared exactly and case-sensitively, except multipart, which matches by
        // prefix.
        if ("application/http".equals(contentType)) {
            return new HttpResponsePart(headers, stream);
        } else if ("application/json".equals(contentType)) {
            try {
                return new JsonResponsePart(headers, stream);
            } catch (JSONException e) {
                throw new IOException("Unable to parse JSON response", e);
            }
        } else if ("image/jpeg".equals(contentType) ||
                   "image/png".equals(contentType) ||
                   "image/jp2".equals(contentType) ||
                   "image/jpeg2000".equals(contentType)) {
            return new BitmapResponsePart(headers, stream);
        } else if (contentType.startsWith("multipart/mixed")) {
            return new MultipartMimeResponsePart(headers, stream);
        } else {
            throw new IllegalArgumentException("Unknown content type: " + contentType);
        }
    }

    protected static Map<String, List<String>> readHeaders(InputStream stream) throws IOException {
        Map<String, List<String>> headers = new HashMap<>();
        LineReader reader = new LineReader(stream);
        String line;
        while (true) {
            line = reader.readLine();
            if (line == null) throw new IllegalArgumentException("Malformed MIME content while parsing headers");
            // A blank line ends the header block and leaves the stream at the start of the body.
            if (line.isEmpty()) break;
            String[] parts = line.split(":");
            // Lines without a colon are skipped. So are lines whose value contains a colon,
            // because "X: a:b" splits into three pieces.
            if (parts.length == 2) {
                String key = parts[0].trim();
                String value = parts[1].trim();
                List<String> headerValues = headers.get(key);
                if (headerValues == null) {
                    headerValues = new ArrayList<>(1);
                    headers.put(key, headerValues);
                }
                // Values of a repeated header name are collected in the order they arrive.
                headerValues.add(value);
            }
        }
        return headers;
    }

    public String getContentType() {
        return getContentTypeFromHeaders(headers, false);
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }
}

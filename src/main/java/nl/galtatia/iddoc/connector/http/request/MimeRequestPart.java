/*
 * Contract for an outgoing MIME part: headers are written first, then writeContent streams the
 * body.
 */
package nl.galtatia.iddoc.connector.http.request;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public interface MimeRequestPart {
    Map<String, String> getHeaders();
    void writeContent(OutputStream stream) throws IOException;
}

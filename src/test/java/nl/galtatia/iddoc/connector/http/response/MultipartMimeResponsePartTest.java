/*
 * Tests parsing of a multipart/mixed reply into MimeResponsePart objects. parse wraps the body in
 * a BufferedInputStream and passes partWithContentTypeFromStream a Content-Type header that names
 * the boundary, batch_1 unless given. The shared reply holds an embedded HTTP response with a JSON
 * body and a Content-Length, then a plain JSON part with no length, then the closing boundary.
 */
package nl.galtatia.iddoc.connector.http.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultipartMimeResponsePartTest {
    private static final String SESSION = "{\"sessionId\":\"abc\"}";
    /**
     * SESSION.length() equals its byte count only because SESSION is ASCII; the Content-Length
     * must match the UTF-8 bytes that parse sends.
     */
    private static final String BATCH_REPLY = "--batch_1\r\n"
            + "Content-Type: application/http\r\n"
            + "Content-Transfer-Encoding: binary\r\n"
            + "\r\n"
            + "HTTP/1.1 201 Created\r\n"
            + "Content-Type: application/json\r\n"
            + "Content-Length: " + SESSION.length() + "\r\n"
            + "\r\n"
            + SESSION + "\r\n"
            + "--batch_1\r\n"
            + "Content-Type: application/json\r\n"
            + "\r\n"
            + "{\"images\":\r\n2}\r\n"
            + "--batch_1--\r\n";

    private static MimeResponsePart parse(String body) throws Exception {
        return parse("batch_1", body);
    }

    private static MimeResponsePart parse(String boundary, String body) throws Exception {
        Map<String, List<String>> headers = Collections.singletonMap("Content-Type",
                Collections.singletonList("multipart/mixed; boundary=" + boundary));
        return MimeResponsePart.partWithContentTypeFromStream(headers,
                new BufferedInputStream(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void parsesABatchReply() throws Exception {
        List<MimeResponsePart> parts = ((MultipartMimeResponsePart) parse(BATCH_REPLY)).getContent();

        assertEquals(2, parts.size());
        HttpResponsePart created = (HttpResponsePart) parts.get(0);
        assertEquals(201, created.getStatusCode());
        assertEquals("Created", created.getResponseMessage());
        // The embedded response's body is read by its own Content-Type header, so its content
        // comes back as a JsonResponsePart.
        assertEquals("abc", ((JsonResponsePart) created.getContent()).getContent().getString("sessionId"));
        // Without a length, the part ends at the boundary; a line break inside it is kept.
        assertEquals(2, ((JsonResponsePart) parts.get(1)).getContent().getInt("images"));
    }

    @Test
    public void takesAQuotedBoundary() throws Exception {
        // Even wrapped in quotes, the boundary parameter still splits the same reply into 2 parts.
        assertEquals(2, ((MultipartMimeResponsePart) parse("\"batch_1\"", BATCH_REPLY)).getContent().size());
    }

    @Test
    public void rejectsAReplyWithoutItsClosingBoundary() throws Exception {
        try {
            // Cuts the reply just before --batch_1--, so the last part has no closing boundary;
            // parsing must then throw IllegalArgumentException, and any other outcome fails the
            // test.
            parse(BATCH_REPLY.substring(0, BATCH_REPLY.indexOf("--batch_1--")));
            fail("The reply was cut off");
        } catch (IllegalArgumentException expected) {
        }
    }
}

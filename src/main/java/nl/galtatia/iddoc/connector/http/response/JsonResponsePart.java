/*
 * Reads a MIME part's whole remaining stream and parses it as a single JSON object, which
 * getContent returns.
 */
package nl.galtatia.iddoc.connector.http.response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponsePart extends MimeResponsePart {
    final JSONObject content;

    protected JsonResponsePart(Map<String, List<String>> headers, InputStream stream) throws IOException, JSONException {
        super(headers);
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder body = new StringBuilder();
        String line;
        while((line = reader.readLine()) != null) {
            // Lines are joined without their breaks; this does no harm to valid JSON, where raw
            // newlines only appear as whitespace between tokens.
            body.append(line);
        }
        this.content = new JSONObject(body.toString());
    }

    public JSONObject getContent() {
        return content;
    }
}

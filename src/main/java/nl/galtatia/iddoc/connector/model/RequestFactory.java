/*
 * Base for the connector clients: builds an HttpRequest to an endpoint under the configured base
 * URL, with an optional JSON body part. Subclasses call buildRequest and then execute the returned
 * request.
 */
package nl.galtatia.iddoc.connector.model;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.http.HttpRequest;
import nl.galtatia.iddoc.connector.http.request.MimeRequestPart;

import org.json.JSONObject;

abstract class RequestFactory {
    final static Logger log = Logger.getLogger("nl.galtatia");

    static HttpRequest buildRequest(final String endPoint, final JSONObject json, ConnectorConfiguration configuration) throws IOException {
        URL baseURL = configuration.getBaseURL();
        URL url = baseURL;

        try {
            // The endpoint resolves relative to the base: a base path ending in "/api/" with
            // "verifyToken" gives "/api/verifyToken", while a base path "/api" gives
            // "/verifyToken". If resolution fails, the request goes to the base URL itself.
            url = new URL(baseURL, endPoint);

        } catch (MalformedURLException e) {
            log.log(Level.SEVERE, "We should not be able to reach this point with a bad base URL", e);
        }

        MimeRequestPart jsonPart = null;
        if (json != null) {
            jsonPart = new MimeRequestPart() {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }

                @Override
                public void writeContent(OutputStream out) throws IOException {
                    // The writer uses the platform default charset and is flushed but not closed,
                    // leaving the underlying stream open.
                    OutputStreamWriter writer = new OutputStreamWriter(out);
                    writer.write(json.toString());
                    writer.flush();
                }
            };
        }

        return new HttpRequest(url, configuration, jsonPart);
    }
}

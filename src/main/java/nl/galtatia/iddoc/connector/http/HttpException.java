/*
 * An IOException that carries the HTTP status code and reason phrase of a failed connector call,
 * so callers can branch on the code while plain IOException handlers still catch it.
 */
package nl.galtatia.iddoc.connector.http;

import java.io.IOException;

/**
 * Http exception thrown when a call to the iddoc connector was unsuccessful.
 */
public class HttpException extends IOException {
    private final int responseCode;
    private final String responseMessage;

    public HttpException(int responseCode, String responseMessage) {
        // Code 404 with message "Not Found" gives "HTTP 404 : Not Found".
        super("HTTP " + responseCode + " : " + responseMessage);
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}

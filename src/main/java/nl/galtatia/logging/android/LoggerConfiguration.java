/*
 * Holds one process-wide set of remote logging settings: whether logging is enabled, the HTTPS
 * endpoint, the posting interval and how many failed posting rounds are allowed. The instance is
 * created lazily by the holder class on the first getInstance call. The logger and the poster then
 * read its fields.
 */
package nl.galtatia.logging.android;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

public class LoggerConfiguration {
    private static class InstanceHolder {
        private static final LoggerConfiguration INSTANCE = new LoggerConfiguration();
    }

    public static LoggerConfiguration getInstance() {
        return LoggerConfiguration.InstanceHolder.INSTANCE;
    }

    private final Logger logger = Logger.getLogger("nl.galtatia");
    /**
     * Off by default; RemoteLogger checks it both when it is built and for each message.
     */
    private boolean enabled = false;
    private URL url;
    /**
     * Milliseconds; LogPoster reads it only when it starts a timer, so a change applies from the
     * next timer start.
     */
    private long postInterval;
    private int numberOfAllowedErrors;

    public int getNumberOfAllowedErrors() {
        return numberOfAllowedErrors;
    }

    public long getPostInterval() {
        return postInterval;
    }

    public URL getUrl() {
        return url;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setNumberOfAllowedErrors(int numberOfAllowedErrors) {
        this.numberOfAllowedErrors = numberOfAllowedErrors;
    }

    public void setPostInterval(long postInterval) {
        this.postInterval = postInterval;
    }

    public void setUrl(String url) throws MalformedURLException {
        if (TextUtils.isEmpty(url)) {
            throw new MalformedURLException("url is null or empty");
        }

        final URL u = new URL(url);
        // Any other scheme is rejected and the previous url is kept; for example an http address
        // throws with the message Unsupported protocol: http.
        if (!u.getProtocol().equals("https")) {
            // Only support https.
            throw new MalformedURLException("Unsupported protocol: " + u.getProtocol());
        }

        this.url = u;
    }

    private LoggerConfiguration() {
        // Initialize url with the default setting for the logging acceptor
        try {
            setUrl("https://logging-acceptor.example");
        } catch (MalformedURLException ex) {
            // Swallow this exception, silent failure is ok.
            logger.warning("LoggerConfiguration: " + ex.getMessage());
        }

        // Initialize postInterval with 5000 milliseconds
        postInterval = 5000L;

        // Initialize numberOfAllowedErrors with 5
        numberOfAllowedErrors = 5;
    }
}

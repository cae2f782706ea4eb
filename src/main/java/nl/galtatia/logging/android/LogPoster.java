/*
 * Queues log JSON in persistent storage and posts it from a background timer to the configured
 * HTTPS endpoint. enqueue stores a log and makes sure a timer is running. On each tick PostTask
 * calls flushStoredLogs, which sends the stored logs one by one through sendLog and removes each
 * one the server accepted. The timer is cancelled once storage is empty, or after too many failed
 * rounds in a row.
 */
package nl.galtatia.logging.android;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

class LogPoster {
    private final Logger logger = Logger.getLogger("nl.galtatia");
    private final LoggerConfiguration configuration;
    private final LogStorage storage;
    /**
     * Failed posting rounds since the last enqueue, compared against the configured limit in
     * PostTask.
     */
    private int errorCount;
    private Timer timer;

    LogPoster(Context context) {
        errorCount = 0;
        configuration = LoggerConfiguration.getInstance();
        storage = new LogStorage(context);
        schedulePosting();
    }

    private synchronized void schedulePosting() {
        if (timer == null) {
            long postInterval = configuration.getPostInterval();
            timer = new Timer();
            // The first run also waits a full interval, so with the default 5000 ms a log enqueued
            // now is first tried about five seconds later.
            timer.schedule(new PostTask(), postInterval, postInterval);
        }
    }

    private synchronized void cancelPosting() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    void enqueue(String identifier, String log) {
        if (identifier == null || log == null) {
            return;
        }
        storage.store(identifier, log);
        errorCount = 0;
        schedulePosting();
    }

    /**
     * Posts all stored logs to server.
     * @return <code>true</code> if all stored logs were succesfully posted, <code>false</code> otherwise
     */
    private synchronized boolean flushStoredLogs() {
        // getEntries returns a copy, so logs stored while this loop sends do not disturb the
        // iteration; entries come oldest first.
        for (Map.Entry<String, String> entry : storage.getEntries().entrySet()) {
            final String identifier = entry.getKey();
            final String content = entry.getValue();
            if (sendLog(content)) {
                final String first = storage.get(identifier);
                // Remove only if the identifier still holds the sent content; if enqueue replaced
                // it during sending, the newer log stays for the next round.
                if (content.equals(first)) {
                    storage.remove(identifier);
                }
            } else {
                // Stop at the first failure and leave this log and all later ones stored for the
                // next tick.
                return false;
            }
        }
        return true;
    }

    boolean sendLog(String log) {
        HttpURLConnection urlConnection = null;
        OutputStream outputStream = null;
        boolean success = false;
        try {
            urlConnection = (HttpURLConnection)configuration.getUrl().openConnection();
            final byte[] out = log.getBytes(StandardCharsets.UTF_8);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setFixedLengthStreamingMode(out.length);
            outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
            outputStream.write(out);
            outputStream.flush();
            // Only status 200 counts as delivered; any other code, including other 2xx codes,
            // leaves the log stored.
            success = urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (NullPointerException | IOException | AssertionError | ClassCastException e) {
            logger.warning("LogPoster.postLog: " + e.getMessage());
        } finally {
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception ex) {
                    logger.warning("LogPoster.postLog: " + ex.getMessage());
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ex) {
                    logger.warning("LogPoster.postLog: " + ex.getMessage());
                }
            }
        }
        return success;
    }

    private class PostTask extends TimerTask {
        @Override
        public void run() {
            // A fully successful round stops the timer only if nothing new was stored in the
            // meantime.
            if (flushStoredLogs()) {
                if (storage.getEntries().isEmpty()) {
                    cancelPosting();
                }
            } else {
                errorCount++;
                // With the default limit of 5, five failed rounds in a row stop posting until the
                // next enqueue resets the count and restarts the timer.
                if (errorCount >= configuration.getNumberOfAllowedErrors()) {
                    // Too many errors, give up
                    cancelPosting();
                }
            }
        }
    }
}

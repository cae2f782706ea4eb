/*
 * Keeps a background pool of server-issued Active Authentication challenges plus a session
 * configuration, and turns one challenge and the configuration into a new session on demand.
 * start() launches run() on its own thread; run() first requests the configuration, then loops
 * under lock, sleeping until the oldest challenge turns stale or expires, culling expired ones and
 * topping the pool up to five through retrieveChallenges. HTTP callbacks, the backoff thread and
 * takeChallenge change the shared challenges, failureCount and requestActive under the same lock
 * and notify it to wake the loop. Listeners, held weakly, hear of readiness, unavailability and
 * errors through posts to a Handler, and a reported error shuts the factory down.
 */
package nl.galtatia.iddoc.connector.model;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.iddoc.connector.SessionFactoryStatusListener;
import nl.galtatia.iddoc.connector.api.ActiveAuthenticationChallenge;
import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.http.HttpException;
import nl.galtatia.iddoc.connector.http.HttpRequest;
import nl.galtatia.iddoc.connector.http.response.JsonResponsePart;
import nl.galtatia.iddoc.connector.http.response.MimeResponsePart;
import nl.galtatia.iddoc.connector.http.util.CompletableFutureTask;
import nl.galtatia.mrtd.util.ErrorHandler;
import nl.galtatia.mrtd.util.SuccessHandler;

import org.json.JSONException;

/**
 * The session factory requests challenges and configuration from the IDDocConnector middleware and instantiates available sessions.
 *
 */
public class MRTDSessionFactory implements Runnable {

    private static final Logger logger = Logger.getLogger("nl.galtatia");

    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that constructs the
     * factory; every listener callback runs there.
     */
    private final Handler handler = new Handler();

    private final ConnectorConfiguration connectorConfiguration;

    /**
     * Weak references, so registering does not keep a listener alive; cleared entries are dropped
     * whenever the set is walked.
     */
    private final Set<WeakReference<SessionFactoryStatusListener>> listeners = new HashSet<>();

    /**
     * True from the posting of factoryReady until factoryUnavailable is posted, so each signal
     * fires only on a change.
     */
    private volatile boolean ready = false;

    private volatile boolean running = false;

    /**
     * Set while a backoff thread is sleeping; applyRetryBackoff then makes retrieveChallenges skip
     * fetching.
     */
    private volatile boolean backingOff = false;

    /**
     * Guarded by lock; true while a challenges request is in flight, so at most one is
     * outstanding.
     */
    private boolean requestActive = false;

    /**
     * Failed or empty challenge fetches since the last success or backoff reset; once it reaches
     * getHttpRetries, fetching stops and backoff begins.
     */
    private int failureCount = 0;

    private Thread backoffThread = null;

    /**
     * Null until the configuration arrives; a 404 on the config request yields a default
     * SessionConfig, and any other failure leaves it null.
     */
    private SessionConfig config = null;

    /**
     * Monitor guarding the pool, failureCount and requestActive, and the object run() waits on.
     */
    private final Object lock = new Object();

    /**
     * Device clock minus server clock in milliseconds, from the last challenges response; run()
     * subtracts it from device time to get server time.
     */
    private long serverTimeOffset = 0;

    /**
     * Challenges in the order received; takeChallenge hands out the head first.
     */
    private final List<ActiveAuthenticationChallengeImpl> challenges = new LinkedList<>();

    public MRTDSessionFactory(final ConnectorConfiguration connectorConfiguration) {
        this.connectorConfiguration = connectorConfiguration;
    }

    private HttpRequest createConfigRequest() throws IOException {
        URL url = connectorConfiguration.getBaseURL();
        // The command is resolved against the base URL by java.net.URL's relative rules, so
        // whether the base path ends in a slash decides if its last segment is replaced. If
        // resolution fails, the request goes to the unchanged base URL.
        try {
            url = new URL(url, "getConfig()");
        } catch (MalformedURLException e) {
            logger.log(Level.SEVERE, "We should not be able to reach this point with a bad base URL", e);
        }
        return new HttpRequest(url, connectorConfiguration);
    }

    private HttpRequest createChallengesRequest(int numberOfChallenges) throws IOException {
        URL url = connectorConfiguration.getBaseURL();
        try {
            String command = "getChallenges(number=%number%)";
            // For 3 challenges the command becomes getChallenges(number=3).
            command = command.replace("%number%", "" + numberOfChallenges);
            url = new URL(url, command);
        } catch (MalformedURLException e) {
            logger.log(Level.SEVERE, "We should not be able to reach this point with a bad base URL", e);
        }
        return new HttpRequest(url, connectorConfiguration);
    }

    private void applyChallenges(final MimeResponsePart responsePart) {
        if (responsePart instanceof JsonResponsePart) {
            final JsonResponsePart jsonResponsePart = (JsonResponsePart) responsePart;
            // The skew is recomputed on every response and handed to the parser with the content,
            // before the pool is touched.
            serverTimeOffset = computeServerTimeSkew(jsonResponsePart.getHeaders());
            final ActiveAuthenticationChallenges activeAuthenticationChallenges = ActiveAuthenticationChallenges.fromJSON(
                    jsonResponsePart.getContent(), serverTimeOffset);

            synchronized (lock) {
                // A null or empty batch counts as a failure just like an HTTP error, so repeated
                // empty answers also lead to backoff, while a non-empty batch resets the count.
                // The notify wakes run() so it recomputes its wait.
                if (activeAuthenticationChallenges != null && !activeAuthenticationChallenges.getChallenges().isEmpty()) {
                    challenges.addAll(activeAuthenticationChallenges.getChallenges());
                    failureCount = 0;
                    logger.log(Level.INFO, "Received " + activeAuthenticationChallenges.getChallenges().size() + " challenges");
                } else {
                    failureCount++;
                }
                lock.notify();
            }

            // Called after the lock is released; it posts factoryReady only if config is also
            // present and no ready signal is outstanding.
            notifyFactoryReady();
        } else {
            // A non-JSON reply is reported as an error, which shuts the factory down.
            notifyFactoryError(new IllegalArgumentException("Challenges response is not a JSON response!"));
        }
    }

    private ActiveAuthenticationChallenge takeChallenge() {
        synchronized (lock) {
            if (isSessionAvailable()) {
                // Removes the oldest challenge; if the pool is now empty, listeners learn the
                // factory is unavailable, and the notify wakes run() to fetch replacements.
                ActiveAuthenticationChallengeImpl challenge = challenges.remove(0);
                notifyFactoryUnavailable();

                lock.notify();
                return challenge;
            } else {
                throw new IllegalStateException("No session available! Called newSession without checking isSessionAvailable.");
            }
        }
    }

    private void applyConfig(final MimeResponsePart responsePart) {
        if (responsePart instanceof JsonResponsePart) {
            final JsonResponsePart jsonResponsePart = (JsonResponsePart) responsePart;
            try {
                // A parse failure is reported as a factory error, shutting the factory down rather
                // than retrying.
                config = SessionConfig.fromJson(jsonResponsePart.getContent());
                notifyFactoryReady();
            } catch (JSONException | IllegalArgumentException e) {
                notifyFactoryError(e);
            }
        } else {
            notifyFactoryError(new IllegalArgumentException("Config response is not a JSON response!"));
        }
    }

    private void retrieveConfig() {
        try {
            createConfigRequest().execute()
                    .andThen(new SuccessHandler<MimeResponsePart>() {
                        @Override
                        public void onSuccess(final MimeResponsePart result) {
                            Log.d("MRTDSessionFactory", "retrieveConfig onSuccess");
                            applyConfig(result);
                        }
                    }, new ErrorHandler() {
                        @Override
                        public void onError(final Throwable exception) {
                            // A 404 means the server offers no configuration, so defaults are used
                            // and the factory may become ready; any other failure clears config
                            // and reports an error.
                            if (exception instanceof HttpException && ((HttpException) exception).getResponseCode() == 404) {
                                Log.d("MRTDSessionFactory", "retrieveConfig onError: " + exception.getMessage(), exception);
                                config = new SessionConfig();
                                notifyFactoryReady();
                            } else {
                                Log.e("MRTDSessionFactory", "retrieveConfig onError: " + exception.getMessage(), exception);
                                config = null;
                                notifyFactoryError(exception);
                            }
                        }
                    });
        } catch (IOException e) {
            // Failing to build the request is handled like a failed response.
            Log.e("MRTDSessionFactory", "retrieveConfig error: " + e.getMessage(), e);
            config = null;
            notifyFactoryError(e);
        }
    }

    private void retrieveChallenges() {
        synchronized (lock) {
            logger.log(Level.INFO, "retrieveChallenges");
            // Skip if there is still a request for challenges active
            if (requestActive) {
                logger.log(Level.INFO, "request active, not retrieving challenges");
                return;
            }

            // Returns early when the factory has stopped or a backoff is sleeping.
            if (applyRetryBackoff()) {
                return;
            }

            // Retrieve the required number of challenges
            int numberOfChallenges = countChallengesToFetch();
            if (numberOfChallenges > 0) {
                try {
                    CompletableFutureTask<MimeResponsePart> task = createChallengesRequest(numberOfChallenges)
                            .execute();
                    // Set after execute() but before the handlers are attached, with lock still
                    // held, so a handler's reset to false cannot be overwritten by this line.
                    requestActive = true;
                    task.andThen(new SuccessHandler<MimeResponsePart>() {
                                @Override
                                public void onSuccess(final MimeResponsePart result) {
                                    Log.d("MRTDSessionFactory", "retrieveChallenges onSuccess");
                                    applyChallenges(result);

                                    synchronized (lock) {
                                        requestActive = false;
                                        lock.notify();
                                    }
                                }
                            }, new ErrorHandler() {
                                @Override
                                public void onError(final Throwable exception) {
                                    Log.e("MRTDSessionFactory", "retrieveChallenges onError: " + exception.getMessage(), exception);
                                    synchronized (lock) {
                                        failureCount++;
                                        requestActive = false;

                                        // Only a 401 is reported at once; other failures are
                                        // tolerated until failureCount reaches getHttpRetries.
                                        // With 3 retries, the third failure in a row reports the
                                        // error, which also shuts the factory down.
                                        if ((exception instanceof HttpException && ((HttpException) exception).getResponseCode() == 401) ||
                                                failureCount >= connectorConfiguration.getHttpRetries()) {
                                            notifyFactoryError(exception);
                                        }

                                        // Wakes run() so the loop reconsiders fetching or backoff.
                                        lock.notify();
                                    }
                                }
                            });
                } catch (IOException e) {
                    Log.e("MRTDSessionFactory", "retrieveChallenges error: " + e.getMessage(), e);
                    // Building the request failed, so the error is reported at once, whatever the
                    // retry count.
                    failureCount++;
                    requestActive = false;
                    notifyFactoryError(e)                    ;
                }
            }
        }
    }

    private boolean applyRetryBackoff() {
        // Stop when the factory is no longer running
        if (!running) {
            // A stopped factory makes retrieveChallenges do nothing.
            shutdown();
            return true;
        }

        // If http retries have been exhausted then start a thread that will reset the failure count
        // after the backoff period
        if (!backingOff && failureCount >= connectorConfiguration.getHttpRetries()) {
            // Prevent starting a 2nd thread
            backingOff = true;

            // The thread sleeps for getHttpWaitPeriod, then clears failureCount and backingOff
            // under lock and wakes run() to try again. An interrupt from shutdown ends the sleep
            // early but still performs the reset.
            backoffThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(connectorConfiguration.getHttpWaitPeriod());
                    } catch (InterruptedException e) {
                        /* Ignored */
                    }

                    synchronized (lock) {
                        failureCount = 0;
                        backingOff = false;
                        lock.notify();
                    }
                }
            });
            backoffThread.start();
        }
        // True while a backoff is in progress, including one just started, which makes
        // retrieveChallenges skip fetching.
        return backingOff;
    }

    private int countChallengesToFetch() {
        int numberOfChallenges = 0;
        synchronized (lock) {
            if (failureCount < connectorConfiguration.getHttpRetries()) {
                // Tops the pool up to five and asks for one more per stale challenge, since stale
                // ones will be replaced; with 3 held and one of them stale, it asks for 5 - 3 + 1
                // = 3. Once failures reach the retry limit it returns 0.
                numberOfChallenges = 5 - challenges.size();
                logger.log(Level.INFO, "Number of challenges to retrieve before counting stale: " + numberOfChallenges);
                // Add 1 fetch for stale challenge
                for (ActiveAuthenticationChallengeImpl challenge : challenges) {
                    if (challenge.isStale()) numberOfChallenges++;
                }
            }
        }
        logger.log(Level.INFO, "Number of challenges to retrieve after counting stale: " + numberOfChallenges);
        return numberOfChallenges;
    }

    private void notifyFactoryReady() {
        // Fires only on the change into readiness, which needs both a challenge and a config, so
        // repeated calls post at most one factoryReady until unavailability resets the flag.
        if (!ready && !challenges.isEmpty() && config != null) {
            ready = true;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Iterator<WeakReference<SessionFactoryStatusListener>> i = listeners.iterator();
                    while (i.hasNext()) {
                        SessionFactoryStatusListener listener = i.next().get();
                        if (listener != null) {
                            listener.factoryReady();
                        } else {
                            i.remove();
                        }
                    }
                }
            });
        }
    }

    private void notifyFactoryUnavailable() {
        // Fires only when the pool has emptied after a ready signal.
        if (challenges.isEmpty() && ready) {
            ready = false;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Iterator<WeakReference<SessionFactoryStatusListener>> i = listeners.iterator();
                    while (i.hasNext()) {
                        SessionFactoryStatusListener listener = i.next().get();
                        if (listener != null) {
                            listener.factoryUnavailable();
                        } else {
                            i.remove();
                        }
                    }
                }
            });
        }
    }

    private void notifyFactoryError(final Throwable e) {
        // If we're running and we received an error then signal the error to the applications
        if (running) {
            // Shutting down first stops the loop and clears running, so any later error is no
            // longer passed to listeners.
            shutdown();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Iterator<WeakReference<SessionFactoryStatusListener>> i = listeners.iterator();
                    while (i.hasNext()) {
                        SessionFactoryStatusListener listener = i.next().get();
                        if (listener != null) {
                            listener.factoryError(e);
                        } else {
                            i.remove();
                        }
                    }
                }
            });
        }
    }

    private long computeServerTimeSkew(final Map<String, List<String>> headers) {
        // Parses the first header value as UTC yyyy-MM-dd'T'HH:mm:ss and returns device time minus
        // that instant, so a device reading 10:00:05 when the header says 10:00:00 gives 5000. A
        // missing, empty, null or unparsable header gives 0, treating the clocks as aligned.
        if (headers.containsKey("X-Galtatia-Date")) {
            List<String> list = headers.get("X-Galtatia-Date");
            if (list != null && !list.isEmpty()) {
                String dateString = list.get(0);
                if (dateString != null) {
                    Calendar responseDate = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try {
                        responseDate.setTime(sdf.parse(dateString));
                        long now = System.currentTimeMillis();
                        long then = responseDate.getTimeInMillis();
                        return now - then;
                    } catch (ParseException e) {
                        logger.log(Level.WARNING, "Could not parse X-Galtatia-Date: " + dateString);
                    }
                } else {
                    logger.log(Level.WARNING, "Response header X-Galtatia-Date is null!");
                }
            } else {
                logger.log(Level.WARNING, "Response header X-Galtatia-Date does not have a value!");
            }
        } else {
            logger.log(Level.WARNING, "Response header does not contain X-Galtatia-Date!");
        }
        return 0;
    }

    public void addListener(final SessionFactoryStatusListener listener) {
        // Removing first keeps each listener in the set at most once.
        removeListener(listener);
        listeners.add(new WeakReference<>(listener));
    }

    public boolean isSessionAvailable() {
        synchronized (lock) {
            // Both a challenge and a config are needed before newSession may be called.
            return !challenges.isEmpty() && config != null;
        }
    }

    private SessionConfig requireConfig() {
        SessionConfig result = config;
        if (result == null) {
            throw new IllegalStateException("No session available! Called newSession without checking isSessionAvailable.");
        }
        return result;
    }

    public ClientServerReadIDSession newSession(Context pContext) {
        // Arguments are evaluated left to right, so takeChallenge has already removed a challenge,
        // or thrown, before requireConfig checks the config.
        return new ClientServerReadIDSession(pContext, connectorConfiguration, takeChallenge(), requireConfig());
    }

    public void removeListener(final SessionFactoryStatusListener listener) {
        Iterator<WeakReference<SessionFactoryStatusListener>> i = listeners.iterator();
        while (i.hasNext()) {
            WeakReference<SessionFactoryStatusListener> item = i.next();
            final SessionFactoryStatusListener sessionFactoryStatusListener = item.get();
            if (sessionFactoryStatusListener != null) {
                // Matches by identity, not by equals.
                if (sessionFactoryStatusListener == listener) {
                    i.remove();
                }
            } else {
                // Clean up unreachable entries
                i.remove();
            }
        }
    }

    @Override
    public void run() {
        // The configuration is requested once per run() call, before the loop starts.
        retrieveConfig();
        while (running) {
            synchronized (lock) {
                if (!challenges.isEmpty()) {
                    /*
                     * We don't need to get more challenges until after any stale challenges are replaced, so
                     * wait for the first stale challenge in server time or expiry time if none are stale so we
                     * can retrieve new ones.
                     */
                    ActiveAuthenticationChallengeImpl firstChallenge = challenges.get(0);
                    // Server time is device time minus serverTimeOffset. If the oldest challenge
                    // is already stale, the wait falls back to its expiry; if that has passed too,
                    // the loop does not wait. A stale time 60000 ms ahead gives a 60 s wait unless
                    // a notify comes earlier.
                    long timeToWait = firstChallenge.getStaleTime() - (System.currentTimeMillis() - serverTimeOffset);
                    if (timeToWait < 0) timeToWait = firstChallenge.getExpiryTime() - (System.currentTimeMillis() - serverTimeOffset);

                    if (timeToWait > 0) {
                        try {
                            logger.log(Level.INFO, "Waiting " + timeToWait + " ms for next session to expire");
                            // wait releases lock, letting callbacks, takeChallenge and the backoff
                            // thread run and wake the loop early.
                            lock.wait(timeToWait);
                        } catch (InterruptedException e) {
                            /* Ignored */
                        }
                    }

                    // Cull expired challenges
                    Iterator<ActiveAuthenticationChallengeImpl> i = challenges.iterator();
                    // Expired challenges are removed from anywhere in the pool, not just its head;
                    // if that empties it, listeners get factoryUnavailable.
                    while (i.hasNext()) {
                        ActiveAuthenticationChallengeImpl challenge = i.next();
                        if (challenge.isExpired()) {
                            Log.d("MRTDSessionFactory", "Culling challenge with TTL " + (challenge.getExpiryTime() - (System.currentTimeMillis() - serverTimeOffset)));
                            i.remove();
                        }
                    }
                    notifyFactoryUnavailable();

                    // The refill runs after culling, so the count reflects only usable challenges.
                    retrieveChallenges();
                } else {
                    retrieveChallenges();

                    try {
                        // With no challenges, the loop sleeps until a response, an error or a
                        // backoff reset calls notify; once stopped, it leaves instead.
                        if (running) lock.wait();
                    } catch (InterruptedException e) {
                        // Ignored
                    }
                }
            }
        }
    }

    public void shutdown() {
        // The loop exits on its next pass; a thread blocked in lock.wait() is woken so it can
        // see this.
        running = false;
        synchronized (lock) {
            lock.notifyAll();
        }
        // Interrupting cuts a backoff sleep short; that thread still resets failureCount.
        if (backoffThread != null) {
            backoffThread.interrupt();
            backoffThread = null;
        }
    }

    /**
     * Synchronized on the factory itself, apart from lock, so concurrent start calls launch only
     * one thread while running.
     */
    public synchronized void start() {
        if (running) {
            return;
        }

        // running is set before the thread starts so the loop in run() does not exit at once.
        running = true;
        (new Thread(this)).start();

        synchronized (lock) {
            // After a restart the pool and config may already be present, so readiness is
            // signalled straight away unless a ready signal is still outstanding.
            notifyFactoryReady();
        }
    }

}

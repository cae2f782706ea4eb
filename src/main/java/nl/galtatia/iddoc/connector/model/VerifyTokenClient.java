/*
 * Runs two polling loops against the server for a facial check: one waits for a verify token for a
 * session, the other waits until that token has been checked. Each start method submits its loop
 * to a shared two-thread executor with 10 attempts spaced 1000 ms apart. Each attempt posts a JSON
 * body; a reply that is not ready leads to a sleep and a recursive call with one attempt fewer,
 * made from inside the success handler. Results and errors reach the FacialCallback only through
 * the main-looper Handler.
 */
package nl.galtatia.iddoc.connector.model;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.api.FacialCallback;
import nl.galtatia.iddoc.connector.data.VerifyToken;
import nl.galtatia.iddoc.connector.data.VerifyTokenValidation;
import nl.galtatia.iddoc.connector.http.NoResultException;
import nl.galtatia.iddoc.connector.http.response.JsonResponsePart;
import nl.galtatia.iddoc.connector.http.response.MimeResponsePart;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.util.ErrorHandler;
import nl.galtatia.mrtd.util.SuccessHandler;

import org.json.JSONException;
import org.json.JSONObject;

class VerifyTokenClient extends RequestFactory {

    /**
     * Only the first attempt of each loop is submitted here; with two threads, further submissions
     * wait in the queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static void pollVerifyToken(final FacialCallback callback, final ReadIDSession session, final int retries, final int retryDelayMillis, final ConnectorConfiguration configuration) {
        // Zero remaining attempts ends the loop with a NoResultException and no request. Starting
        // from 10, attempts 10 down to 1 each send a request; a tenth not-ready reply sleeps 1000
        // ms and calls with 0, so the error follows ten requests and about ten seconds of
        // sleeping.
        if (retries == 0) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onVerifyTokenError(new NoResultException("No result while polling verify token"));
                }
            });
            return;
        }

        JSONObject body = new JSONObject();
        try {
            // Putting a string under a fixed key on a fresh object is not expected to throw, so a
            // failure is only logged and the request is still sent.
            body.put("sessionID", session.getSessionId());
        } catch (JSONException e) {
            log.severe("Should not happen");
        }

        try {
            buildRequest("verifyToken", body, configuration).execute().andThen(new SuccessHandler<MimeResponsePart>() {
                @Override
                public void onSuccess(MimeResponsePart result) {
                    if (result instanceof JsonResponsePart) {
                        JSONObject json = ((JsonResponsePart) result).getContent();
                        String verifyToken = json.optString("verifyToken", "");
                        // A missing key and an empty string both mean the token is not ready yet.
                        if (verifyToken.isEmpty()) {
                            // Not ready, wait a while
                            try {
                                // The sleep blocks the thread running this success handler; an
                                // interrupt is swallowed and polling goes on.
                                Thread.sleep(retryDelayMillis);
                            } catch (InterruptedException ignored) {

                            }

                            pollVerifyToken(callback, session, retries - 1, retryDelayMillis, configuration);
                            return;
                        }

                        // An absent riskProfile becomes an empty string and an absent attemptsLeft
                        // becomes 0, the optString and optInt defaults.
                        final String token = json.optString("verifyToken");
                        String riskProfile = json.optString("riskProfile");
                        int attemptsLeft = json.optInt("attemptsLeft");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onVerifyTokenResult(new VerifyToken(session.getSessionId(), token, riskProfile, attemptsLeft));
                            }
                        });
                    } else {
                        // A reply that is not JSON ends the loop with an error instead of
                        // retrying.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onVerifyTokenError(new IllegalAccessException("Unknown response"));
                            }
                        });
                    }
                }
            }, new ErrorHandler() {
                @Override
                public void onError(final Throwable throwable) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onVerifyTokenError(throwable);
                        }
                    });
                }
            }, false);
        } catch (final IOException e) {
            // An IOException also ends the loop; no retry is made.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onVerifyTokenError(e);
                }
            });
        }
    }

    static void startVerifyTokenPolling(final FacialCallback callback, final ReadIDSession session, final ConnectorConfiguration configuration) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                pollVerifyToken(callback, session, 10, 1000, configuration);
            }
        });
    }

    static void startVerifyTokenValidation(final FacialCallback callback, final VerifyToken verifyToken, final ConnectorConfiguration configuration) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                pollVerifyTokenValidation(callback, verifyToken, 10, 1000, configuration);
            }
        });
    }

    /**
     * Same loop shape as pollVerifyToken, but posts the session id and token to
     * validateVerifyToken and treats a reply whose "checked" is false or absent as not ready;
     * running out of attempts gives a NoResultException through onVerifyTokenValidationError.
     */
    private static void pollVerifyTokenValidation(final FacialCallback callback, final VerifyToken verifyToken, final int retries, final int retryDelayMillis, final ConnectorConfiguration configuration) {
        if (retries == 0) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onVerifyTokenValidationError(new NoResultException("No result while polling validate verify token"));
                }
            });
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("sessionID", verifyToken.getSessionId());
            body.put("verifyToken", verifyToken.getVerifyToken());
        } catch (JSONException e) {
            log.severe("Should not happen");
        }
        try {
            buildRequest("validateVerifyToken", body, configuration).execute().andThen(new SuccessHandler<MimeResponsePart>() {
                @Override
                public void onSuccess(MimeResponsePart result) {
                    if (result instanceof JsonResponsePart) {
                        JSONObject json = ((JsonResponsePart) result).getContent();
                        if (!json.optBoolean("checked", false)) {
                            // Not ready, wait a while
                            try {
                                Thread.sleep(retryDelayMillis);
                            } catch (InterruptedException ignored) {

                            }

                            pollVerifyTokenValidation(callback, verifyToken, retries - 1, retryDelayMillis, configuration);
                            return;
                        }

                        // This local shadows the verifyToken parameter, so the result carries the
                        // token from the reply, an empty string if absent; missing booleans read
                        // as false and attemptsLeft as 0.
                        String verifyToken = json.optString("verifyToken");
                        int attemptsLeft = json.optInt("attemptsLeft");
                        boolean frameAvailable = json.optBoolean("frameAvailable");
                        boolean passed = json.optBoolean("passed");
                        String reason = json.optString("reason");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onVerifyTokenValidationResult(new VerifyTokenValidation(verifyToken, attemptsLeft, frameAvailable, passed, reason));
                            }
                        });
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onVerifyTokenValidationError(new IllegalAccessException("Unknown response"));
                            }
                        });
                    }
                }
            }, new ErrorHandler() {
                @Override
                public void onError(final Throwable throwable) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onVerifyTokenValidationError(throwable);
                        }
                    });
                }
            }, false);
        } catch (final IOException e) {
            // As in pollVerifyToken, errors and replies that are not JSON end the loop without
            // retrying.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onVerifyTokenValidationError(e);
                }
            });
        }
    }
}

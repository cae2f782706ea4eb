/*
 * Asks the server for the verification outcome of one session and hands it to a
 * VerifyOnfidoCallback. The request has no body and goes to an endpoint built from the session id;
 * the JSON reply must hold "check" and "report" objects, whose status and result strings become
 * OnfidoCheck and OnfidoReport. Every outcome handled here, result or failure, reaches the
 * callback through a Handler on the main looper, so callback methods run on the Android main
 * thread.
 */
package nl.galtatia.iddoc.connector.model;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.api.VerifyOnfidoCallback;
import nl.galtatia.iddoc.connector.data.OnfidoCheck;
import nl.galtatia.iddoc.connector.data.OnfidoReport;
import nl.galtatia.iddoc.connector.http.response.JsonResponsePart;
import nl.galtatia.iddoc.connector.http.response.MimeResponsePart;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.util.ErrorHandler;
import nl.galtatia.mrtd.util.SuccessHandler;

import org.json.JSONObject;

class OnfidoVerificationClient extends RequestFactory {
    /**
     * Shared by all calls; posting through it moves callback delivery onto the main thread,
     * whatever thread the request completes on.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static void verifyOnfido(final VerifyOnfidoCallback callback, final ReadIDSession session, final ConnectorConfiguration configuration) {
        try {
            // Passing null as the JSON makes buildRequest send no body part.
            buildRequest("verifyOnfido/" + session.getSessionId(), null, configuration).execute().andThen(new SuccessHandler<MimeResponsePart>() {
                @Override
                public void onSuccess(final MimeResponsePart result) {
                    if (result instanceof JsonResponsePart) {
                        JSONObject json = ((JsonResponsePart) result).getContent();
                        final JSONObject checkJson = json.optJSONObject("check");
                        final JSONObject reportJson = json.optJSONObject("report");
                        // optJSONObject gives null when the key is absent or not an object; if
                        // either object is missing, an IllegalAccessException is posted and no
                        // result is delivered.
                        if (checkJson == null || checkJson == JSONObject.NULL || reportJson == null || reportJson == JSONObject.NULL) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onVerifyOnfidoError(new IllegalAccessException("Unknown response"));
                                }
                            });
                            return;
                        }

                        // An absent or JSON-null field becomes a Java null, not the text "null" or
                        // an empty string, before it reaches OnfidoCheck and OnfidoReport.
                        final String status = checkJson.isNull("status") ? null : checkJson.optString("status");
                        final String checkResult = checkJson.isNull("result") ? null : checkJson.optString("result");
                        final String reportStatus = reportJson.isNull("status") ? null : reportJson.optString("status");
                        final String reportResult = reportJson.isNull("result") ? null : reportJson.optString("result");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onVerifyOnfidoResult(new OnfidoCheck(status, checkResult), new OnfidoReport(reportStatus, reportResult));
                            }
                        });
                    } else {
                        // A reply that is not JSON is reported the same way as one lacking check
                        // or report.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onVerifyOnfidoError(new IllegalAccessException("Unknown response"));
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
                            callback.onVerifyOnfidoError(throwable);
                        }
                    });
                }
            }, false);
        } catch (final IOException e) {
            // An IOException from building or executing the request reaches the callback the same
            // way as a failure reported through the ErrorHandler.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onVerifyOnfidoError(e);
                }
            });
        }
    }

}

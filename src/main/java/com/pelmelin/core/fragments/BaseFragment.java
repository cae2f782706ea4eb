/*
 * Base class for the screens of a step-by-step document-reading flow. Each instance copies the
 * shared configuration from ReadIDData when it is constructed, styles the common header, progress
 * bar and primary button, and sends back and next navigation to a hosting BaseActivity on the UI
 * thread. Failures are mapped to an ErrorCode stored in ReadIDData, followed by a jump to the
 * Cancel screen. In server mode, meaning an access key or OAuth token is configured, onStart
 * creates a ConnectionListenerWrapper. startReadIDSessionFactory needs that wrapper, the factory
 * and commit callbacks below store the resulting session in ReadIDData, and onStop shuts the
 * factory down.
 */
package com.pelmelin.core.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.fragment.app.Fragment;

import com.pelmelin.core.R;
import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.activities.BaseActivity;
import com.pelmelin.core.configuration.Configuration;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.core.configuration.MRZConfiguration;
import com.pelmelin.core.configuration.NFCConfiguration;
import com.pelmelin.core.configuration.ResourcesConfiguration;
import com.pelmelin.core.connection.ConnectionListener;
import com.pelmelin.core.connection.ConnectionListenerWrapper;
import com.pelmelin.core.connection.SessionFactoryController;
import com.pelmelin.core.events.ReadIDEvent;
import com.pelmelin.core.events.ReadIDTracker;
import com.pelmelin.core.events.ScreenPresented;
import com.pelmelin.core.results.ErrorCode;
import com.pelmelin.core.utils.LogUtils;
import com.pelmelin.core.utils.ScreenshotUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import nl.galtatia.iddoc.connector.MRTDConnectorConfiguration;
import nl.galtatia.iddoc.connector.api.Committable;
import nl.galtatia.iddoc.connector.http.HttpException;
import nl.galtatia.iddoc.connector.http.HttpRequest;
import nl.galtatia.iddoc.connector.model.ClientServerReadIDSession;
import nl.galtatia.iddoc.connector.model.MRTDSessionFactory;
import nl.galtatia.logging.android.LoggerConfiguration;
import nl.galtatia.logging.android.RemoteLogger;
import nl.galtatia.mrtd.model.ReadIDSession;

/**
 * Subclasses supply the back and next targets, the arguments for the next screen and the screen
 * name; the primary button and the header back button use these.
 */
public abstract class BaseFragment extends Fragment implements ConnectionListener {
    private static final String TAG = "base";

    /**
     * Bound in initViews and set to null in onDestroyView, so every method that touches these
     * views checks them for null first.
     */
    private Button btnPrimary;
    private ProgressBar pbProgress;
    /**
     * Holds at most one dialog, because showDialog dismisses the previous one before it stores the
     * new one.
     */
    protected AlertDialog alertDialog;
    /**
     * Set true once the screen-presented event has been sent in onResume, and set false by every
     * trackFragment*Event method. It stops onResume from sending the event twice and limits the
     * onStop and onDestroy tracking to an active screen.
     */
    private boolean isActiveFragment = false;

    /**
     * Bound to the main looper; onDestroy removes all of its pending callbacks and messages.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * These fields are read once, when the instance is built, so later changes in ReadIDData are
     * not seen here. Any of them may be null, which onStart, initViews and
     * startReadIDSessionFactory check.
     */
    protected Configuration configuration = ReadIDData.getConfiguration();
    protected MRZConfiguration mrzConfiguration = ReadIDData.getMRZConfiguration();
    protected NFCConfiguration nfcConfiguration = ReadIDData.getNFCConfiguration();
    protected ResourcesConfiguration resourcesConfiguration = ReadIDData.getResourcesConfiguration();
    protected InternalDocumentType internalDocumentType = ReadIDData.getInternalDocumentType();
    /**
     * Lets only the first factory error run handleError; the retry button of the connection dialog
     * clears it again.
     */
    protected boolean hasReadIDSessionError = false;
    protected ReadIDTracker readIDTracker;
    /**
     * Non-null only in server mode after onStart, and set to null in onDestroy.
     */
    protected ConnectionListenerWrapper connectionListenerWrapper;
    /**
     * Created lazily by startReadIDSessionFactory and set back to null by
     * stopReadIDSessionFactory.
     */
    private SessionFactoryController mrtdSessionFactoryWrapper;

    public abstract Class<? extends Fragment> getBackFragmentClass();

    public abstract Class<? extends Fragment> getNextFragmentClass();

    protected abstract String getScreenName();

    public abstract Bundle getNextFragmentArguments();

    /**
     * Runs the command and joins its standard output line by line, ending each line with CRLF; for
     * example, output lines "a" and "b" give "a\r\nb\r\n". It blocks until the output stream ends,
     * and standard error is not read.
     */
    private String executeProcess(String[] command) throws IOException {
        StringBuilder builder = new StringBuilder();

        Process process = Runtime.getRuntime().exec(command);
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

        String line = "";
        while ((line = reader.readLine()) != null) {
            builder.append(line);
            builder.append("\r\n");
        }

        return builder.toString();
    }

    /**
     * Returns false when the context, the ConnectivityManager or the active network is missing,
     * and otherwise reports whether the active network is connected.
     */
    private boolean isConnected(Context context) {
        boolean result = false;
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                result = activeNetworkInfo != null && activeNetworkInfo.isConnected();
            }
        }

        return result;
    }

    /**
     * Uses getFragmentArguments, so the bundle is never null here; each entry is logged as
     * key=value, with "null" for null values.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getFragmentArguments();

        LogUtils.d(TAG, "ARGUMENTS:");
        for (String key : arguments.keySet()) {
            Object obj = arguments.get(key);
            LogUtils.d(TAG, key + "=" + ((obj != null) ? obj.toString() : "null"));
        }
    }

    /**
     * Whether an access key or OAuth token is present decides server mode here, and the same test
     * is used by startReadIDSessionFactory and restartReadIDAnalytics. Without a configuration the
     * flow ends at once as an expired session.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (configuration != null) {
            readIDTracker = configuration.getReadIDTracker();

            if (configuration.getAccessKey() != null || configuration.getOAuthToken() != null) {
                connectionListenerWrapper = new ConnectionListenerWrapper(this);
            }

        } else {
            LogUtils.e(TAG, "onStart: configuration == null");
            returnSessionExpiredError();
        }
    }

    /**
     * The screen-presented event is sent only when the screen is not already active and the
     * activity is not finishing. trackFragmentStartedEvent then marks the screen active, so a
     * resume after onStop sends the event again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isActiveFragment && getActivity() != null && !getActivity().isFinishing()) {
            LogUtils.i(TAG, "Screen: " + getScreenName());

            trackScreenPresentedEvent(); // Track screen presented
            trackFragmentStartedEvent(); // Track fragment started
        }
    }

    /**
     * The active flag is cleared before super.onStop. The factory is stopped on every stop, so it
     * never outlives the visible screen; startReadIDSessionFactory has to run again to get a new
     * session.
     */
    @Override
    public void onStop() {
        if (isActiveFragment && getActivity() != null && !getActivity().isFinishing()) {
            trackFragmentPausedEvent(); // Track fragment paused
        }

        super.onStop();
        stopReadIDSessionFactory();
    }

    /**
     * Cancel tracking applies only when the activity itself is finishing, not when only the
     * fragment goes away. Pending posts on the handler are then dropped and both connection
     * helpers are released.
     */
    @Override
    public void onDestroy() {
        if (isActiveFragment && getActivity() != null && getActivity().isFinishing()) {
            trackFragmentCanceledEvent(); // Track fragment cancelled
        }

        super.onDestroy();
        handler.removeCallbacksAndMessages(null);

        connectionListenerWrapper = null;
        mrtdSessionFactoryWrapper = null;
    }

    @Override
    public void onDestroyView() {
        // Once the references are cleared, showProgress and setButtonEnabled do nothing until
        // initViews binds new views.
        super.onDestroyView();
        pbProgress = null;
        btnPrimary = null;
    }

    /**
     * Returns without styling anything when there is no context or no configuration. A
     * primaryButtonTextId of 0 hides the primary button instead of wiring it.
     */
    protected void initViews(@NonNull View view, int primaryButtonTextId) {
        final Context context = getContext();

        if (context == null) {
            return;
        }

        if (configuration == null || resourcesConfiguration == null) {
            return;
        }

        view.setBackgroundColor(resourcesConfiguration.getBackgroundColor(context));

        View header = view.findViewById(R.id.header);
        if (header instanceof ViewGroup) {
            ViewGroup headerGroup = (ViewGroup) header;

            headerGroup.setBackgroundColor(resourcesConfiguration.getHeaderColor(context));

            // The logo, back and debug views are looked up by resource name because a layout may
            // not define them; an id of 0 means the name does not exist in the package, so that
            // part is skipped.
            int headerLogoId = getResources().getIdentifier("ivLogo", "id", context.getPackageName());
            if (headerLogoId != 0) {
                View viewHeaderLogo = headerGroup.findViewById(headerLogoId);
                if (viewHeaderLogo instanceof ImageView) {
                    ImageView ivLogo = (ImageView) viewHeaderLogo;
                    Bitmap logoBitmap = resourcesConfiguration.getHeaderLogo(context);
                    ivLogo.setImageBitmap(logoBitmap);
                }
            }

            int backButtonId = getResources().getIdentifier("back", "id", context.getPackageName());
            if (backButtonId != 0) {
                View viewBackButton = headerGroup.findViewById(backButtonId);
                if (viewBackButton != null) {
                    viewBackButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            backTo(getBackFragmentClass());
                        }
                    });
                }
            }

            int ivDebugId = getResources().getIdentifier("ivDebug", "id", context.getPackageName());
            if (ivDebugId != 0) {
                View viewIvDebug = headerGroup.findViewById(ivDebugId);
                if (viewIvDebug instanceof ImageView) {
                    ImageView ivDebug = (ImageView) viewIvDebug;
                    // The debug icon shows and sends the debug log only when debug is enabled in
                    // the configuration; otherwise it is hidden with GONE.
                    if (configuration.isDebugEnabled()) {
                        ivDebug.setImageTintList(resourcesConfiguration.getIconButtonState(context));
                        ivDebug.setVisibility(View.VISIBLE);
                        ivDebug.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                sendDebugLog();
                            }
                        });
                    } else {
                        ivDebug.setVisibility(View.GONE);
                    }
                }
            }
        }

        TextView tvText = view.findViewById(R.id.tvText);
        if (tvText != null) {
            tvText.setTextColor(resourcesConfiguration.getTextColor(context));
        }

        pbProgress = view.findViewById(R.id.pbProgress);
        if (pbProgress != null) {
            // Tints the spinner with the configured color and hides it until showProgress(true) is
            // called.
            pbProgress.getIndeterminateDrawable().setColorFilter(resourcesConfiguration.getProgressBarColor(context), PorterDuff.Mode.SRC_IN);
            pbProgress.setVisibility(View.GONE);
        }

        btnPrimary = view.findViewById(R.id.btnPrimary);

        // On a click, the next arguments are fetched first. trackFragmentButtonSucceededEvent then
        // clears the active flag, and navigation follows with the back button kept visible.
        if (btnPrimary != null && primaryButtonTextId != 0) {
            btnPrimary.setText(primaryButtonTextId);
            btnPrimary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle arguments = getNextFragmentArguments();
                    trackFragmentButtonSucceededEvent(); // Track fragment button succeeded
                    nextTo(getNextFragmentClass(), arguments, false);
                }
            });
            btnPrimary.setBackground(resourcesConfiguration.getPrimaryButtonBackground(context));
            btnPrimary.setTextColor(resourcesConfiguration.getPrimaryButtonTextState(context));
            btnPrimary.setVisibility(View.VISIBLE);
        } else if (btnPrimary != null) {
            btnPrimary.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a debug report from the app version, a logcat dump and the system properties, using a
     * string template, and writes it to debuglog.txt. That file, plus logs/apdulog.txt when it
     * exists, goes to an email chooser through the FileProvider authority made of the package name
     * plus ".fileprovider". Any failure ends in a toast.
     */
    protected void sendDebugLog() {
        LogUtils.i(TAG, "Send debug log");

        final Context context = getContext();
        if (context == null) {
            return;
        }

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            // PackageInfoCompat gives the full long version code on every API level.
            long versionCode = PackageInfoCompat.getLongVersionCode(packageInfo);

            String logcat = executeProcess(new String[]{"logcat", "-d"});
            String props = executeProcess(new String[]{"getprop"});

            String debugLogFile = getString(R.string.readid_send_debug_log_file_text,
                    context.getPackageName(),
                    versionName,
                    versionCode,
                    "4.74.1",
                    logcat,
                    props);

            File debugFile = ReadIDData.writeDebugFile(context, "debuglog.txt", debugLogFile);
            // This method does not create the APDU log; it only attaches the file when it is
            // already there.
            File apduFile = new File(new File(context.getFilesDir(), "logs"), "apdulog.txt");

            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            // message/rfc822 is the MIME type of an email message, so the chooser offers mail
            // apps.
            intent.setType("message/rfc822");
            if (configuration != null && configuration.getDebugEmailAddress() != null) {
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{configuration.getDebugEmailAddress()});
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.readid_send_debug_log_mail_title));
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.readid_send_debug_log_mail_text));

            // EXTRA_STREAM is added only when at least one file exists; otherwise the mail carries
            // just the subject and text.
            if ((debugFile != null && debugFile.exists()) || apduFile.exists()) {
                ArrayList<Uri> uris = new ArrayList<>();

                if (debugFile != null && debugFile.exists()) {
                    uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", debugFile));
                }

                if (apduFile.exists()) {
                    uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apduFile));
                }

                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }

            // Having no email app gets its own toast. The outer catch covers the remaining
            // failures, such as the package lookup, process I/O and FileProvider errors.
            try {
                startActivity(Intent.createChooser(intent, getString(R.string.readid_send_debug_log_title)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, getString(R.string.readid_send_debug_log_no_email_clients), Toast.LENGTH_SHORT).show();
                LogUtils.e(TAG, "sendDebugLog: " + e.getMessage());
            }

        } catch (Exception e) {
            Toast.makeText(context, getString(R.string.readid_send_debug_log_send_error), Toast.LENGTH_SHORT).show();
            LogUtils.e(TAG, "sendDebugLog: " + e.getMessage());
        }
    }

    protected boolean isDialogShown() {
        return alertDialog != null && alertDialog.isShowing();
    }

    /**
     * Non-cancelable shorthand for the eight-argument overload, with no cancel listener.
     */
    protected void showDialog(@NonNull String title, @NonNull String message, @StringRes int positiveTextId, @Nullable DialogInterface.OnClickListener positiveClickListener, @StringRes int negativeTextId, @Nullable DialogInterface.OnClickListener negativeClickListener) {
        showDialog(title, message, positiveTextId, positiveClickListener, negativeTextId, negativeClickListener, false, null);
    }

    /**
     * Returns quietly when the fragment has no context, because getString would throw on a
     * detached fragment.
     */
    protected void showDialog(@StringRes int titleId, @StringRes int messageId, @StringRes int positiveTextId, @Nullable DialogInterface.OnClickListener positiveClickListener, @StringRes int negativeTextId, @Nullable DialogInterface.OnClickListener negativeClickListener) {
        if (getContext() == null) {
            return;
        }
        showDialog(getString(titleId), getString(messageId), positiveTextId, positiveClickListener, negativeTextId, negativeClickListener);
    }

    /**
     * Does nothing if the activity is gone, finishing or destroyed, and builds the dialog on the
     * UI thread so background callbacks can call it. A button text id of 0 leaves that button out.
     * The cancel listener is set only for cancelable dialogs, and the screenshot flag is applied
     * to each dialog window.
     */
    protected void showDialog(@NonNull String title, @NonNull String message, @StringRes int positiveTextId, @Nullable DialogInterface.OnClickListener positiveClickListener, @StringRes int negativeTextId, @Nullable DialogInterface.OnClickListener negativeClickListener, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        final Activity activity = getActivity();

        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideDialog();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                if (positiveTextId != 0) {
                    builder.setPositiveButton(positiveTextId, positiveClickListener);
                }
                if (negativeTextId != 0) {
                    builder.setNegativeButton(negativeTextId, negativeClickListener);
                }
                builder.setCancelable(cancelable);
                if (cancelable) {
                    builder.setOnCancelListener(cancelListener);
                }
                alertDialog = builder.show();
                ScreenshotUtils.applyScreenshotFlag(alertDialog.getWindow());
            }
        });
    }

    /**
     * Resolves the three string ids, then delegates to the string-based overload.
     */
    protected void showDialog(@StringRes int titleId, @StringRes int messageId, @StringRes int positiveTextId, @Nullable DialogInterface.OnClickListener positiveClickListener, @StringRes int negativeTextId, @Nullable DialogInterface.OnClickListener negativeClickListener, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        showDialog(getString(titleId), getString(messageId), positiveTextId, positiveClickListener, negativeTextId, negativeClickListener, cancelable, cancelListener);
    }

    /**
     * Clears the reference even when the dialog is no longer showing, so isDialogShown reports
     * false afterwards.
     */
    protected void hideDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = null;
    }

    /**
     * The negative id comes before the positive one here. The negative button clears all data with
     * false and goes back to Cancel, while the positive button runs the caller's listener.
     */
    protected void showCancelDialog(@StringRes int titleId, @StringRes int messageId, @StringRes int negativeTextId, @StringRes int positiveTextId, @Nullable DialogInterface.OnClickListener positiveClickListener) {
        showDialog(titleId, messageId, positiveTextId, positiveClickListener, negativeTextId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ReadIDData.clearAllData(false);
                backTo(Cancel.class);
            }
        });
    }

    /**
     * CONNECTION_ERROR is recorded before the user chooses, so it is still the stored error if
     * they cancel. "Try again" runs retryClickListener.
     */
    protected void showConnectionError(@Nullable DialogInterface.OnClickListener retryClickListener) {
        LogUtils.w(TAG, "Connection error");
        ReadIDData.setError(ErrorCode.CONNECTION_ERROR);
        showCancelDialog(R.string.readid_connection_error_title, R.string.readid_connection_error_message,
                R.string.readid_cancel, R.string.readid_try_again, retryClickListener);
    }

    /**
     * The progress bar is copied to a local variable, so the posted runnable still has a view even
     * if onDestroyView clears the field before it runs.
     */
    protected void showProgress(boolean show) {
        final Activity activity = getActivity();
        if (activity != null && pbProgress != null) {
            final ProgressBar progressBar = pbProgress;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    protected void setButtonEnabled(boolean enabled) {
        if (btnPrimary != null) {
            btnPrimary.setEnabled(enabled);
        }
    }

    /**
     * Never returns null: when no arguments are set, an empty bundle is attached and returned, so
     * later writes to it remain on the fragment.
     */
    protected Bundle getFragmentArguments() {
        Bundle arguments = super.getArguments();
        if (arguments != null) {
            return arguments;
        }

        arguments = new Bundle();
        setArguments(arguments);

        return arguments;
    }

    /**
     * Measures only the first line and tries text sizes 50, 49, 48 and so on until the measured
     * width drops below maxWidth. Starting textSize at maxWidth makes the loop run at least once.
     * For example, widths of 300 at size 50 and 294 at size 49 with maxWidth 295 stop at 49. If no
     * size fits, the text stays at size 1.
     */
    protected void setFittingTextSize(@NonNull TextView textView, float maxWidth) {
        String string = textView.getText().toString();
        if (string.contains("\n")) {
            string = string.substring(0, string.indexOf("\n"));
        }
        float textSize = maxWidth;
        TextPaint paint = textView.getPaint();
        // measureText uses the TextView's own paint, so the typeface has to match; each
        // setTextSize call updates that same paint before it is measured.
        paint.setTypeface(textView.getTypeface());

        for (float size = 50.0F; size > 0.0F && textSize >= maxWidth; --size) {
            textView.setTextSize(size);
            textSize = paint.measureText(string);
        }
    }

    /**
     * Analytics are turned off in server mode, when there is no configuration, or when the logger
     * is already disabled. Otherwise they stay on only if the Gson class can be loaded.
     * RemoteLogger.create runs in every case.
     */
    protected void restartReadIDAnalytics(ReadIDSession readIDSession) {
        if (configuration == null || configuration.getAccessKey() != null || configuration.getOAuthToken() != null || !LoggerConfiguration.getInstance().isEnabled()) {
            LoggerConfiguration.getInstance().setEnabled(false);
        } else {
            LogUtils.d(TAG, "Restart ReadID analytics");
            try {
                Class.forName("com.google.gson.Gson");
            } catch (ClassNotFoundException e) {
                LoggerConfiguration.getInstance().setEnabled(false);
                LogUtils.e(TAG, "ReadID-Analytics is disabled! Dependency 'com.google.code.gson:gson' is missing!");
            }
        }

        RemoteLogger.create(getContext(), readIDSession);
    }

    /**
     * Does nothing unless the host is a BaseActivity; the switch is posted to the UI thread, so
     * network callbacks can call it.
     */
    public void backTo(final Class<? extends Fragment> fragmentClass) {
        final Activity activity = getActivity();

        if (activity instanceof BaseActivity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((BaseActivity) activity).backTo(fragmentClass);
                }
            });
        }
    }

    /**
     * Same threading and host rule as backTo; hideBackButton goes on to the activity unchanged.
     */
    public void nextTo(final Class<? extends Fragment> fragmentClass, @NonNull final Bundle arguments, final boolean hideBackButton) {
        final Activity activity = getActivity();

        if (activity instanceof BaseActivity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((BaseActivity) activity).nextTo(fragmentClass, arguments, hideBackButton);
                }
            });
        }
    }

    /**
     * The order of checks matters. SSL failures win even when offline. The offline check comes
     * before the other types, so an UnknownHostException while offline shows the retry dialog,
     * which is the only path that uses clickListener. For HTTP errors, 401 gives an authorization
     * error, 500 to 599 a server error, and any other code such as 404 an unknown error. The
     * remaining errors count as an expired session only outside the factory and when the stored
     * session is missing, expired or already committed.
     */
    public void handleError(@Nullable Throwable exception, @Nullable DialogInterface.OnClickListener clickListener, boolean isFactory) {
        if (exception instanceof SSLHandshakeException || exception instanceof SSLProtocolException) { // Cert mismatch
            returnSecurityError();

        } else if (!isConnected(getContext())) { // Network offline
            showConnectionError(clickListener);

        } else if (exception instanceof UnknownHostException || exception instanceof SocketTimeoutException) { // Network online but server offline
            returnServiceUnavailableError();

        } else if (exception instanceof IllegalArgumentException) {
            returnServerError();

        } else if (exception instanceof HttpException) {
            int responseCode = ((HttpException) exception).getResponseCode();
            if (responseCode == 401) { // Unauthorized access
                returnAuthorizationError();
            } else if (responseCode >= 500 && responseCode < 600) { // Internal server errors
                returnServerError();
            } else {
                returnUnknownError();
            }

        } else {
            if (!isFactory && (isReadIDSessionExpired() || isReadIDSessionCommitted())) {
                returnSessionExpiredError();
            } else {
                returnUnknownError();
            }
        }
    }

    /**
     * Unlike the other return*Error methods, this one keeps the collected data and only clears the
     * task id.
     */
    protected void returnNoChipError() {
        LogUtils.e(TAG, "No chip");
        ReadIDData.setTaskId(null);
        ReadIDData.setError(ErrorCode.NO_CHIP);
        backTo(Cancel.class);
    }

    /**
     * A handshake or pinning failure is reported as AUTHORIZATION_ERROR, and the error is set
     * after the data is cleared.
     */
    protected void returnSecurityError() {
        LogUtils.e(TAG, "SSL pinning error");
        ReadIDData.setTaskId(null);
        ReadIDData.clearAllData(true);
        ReadIDData.setError(ErrorCode.AUTHORIZATION_ERROR);
        backTo(Cancel.class);
    }

    protected void returnAuthorizationError() {
        LogUtils.w(TAG, "Authorization error");
        ReadIDData.setTaskId(null);
        ReadIDData.clearAllData(true);
        ReadIDData.setError(ErrorCode.AUTHORIZATION_ERROR);
        backTo(Cancel.class);
    }

    /**
     * Each return*Error method clears the task id, clears all data with true, records its
     * ErrorCode and then goes back to Cancel.
     */
    protected void returnUnknownError() {
        LogUtils.w(TAG, "Unknown error");
        ReadIDData.setTaskId(null);
        ReadIDData.clearAllData(true);
        ReadIDData.setError(ErrorCode.UNKNOWN_ERROR);
        backTo(Cancel.class);
    }

    protected void returnServerError() {
        LogUtils.w(TAG, "Server error");
        ReadIDData.setTaskId(null);
        ReadIDData.clearAllData(true);
        ReadIDData.setError(ErrorCode.SERVER_ERROR);
        backTo(Cancel.class);
    }

    protected void returnSessionExpiredError() {
        LogUtils.w(TAG, "Session expired error");
        ReadIDData.setTaskId(null);
        ReadIDData.clearAllData(true);
        ReadIDData.setError(ErrorCode.SESSION_EXPIRED);
        backTo(Cancel.class);
    }

    /**
     * An unreachable or timed-out server is reported with the same SERVER_ERROR code as a 5xx
     * response.
     */
    protected void returnServiceUnavailableError() {
        LogUtils.w(TAG, "Service unavailable error");
        ReadIDData.setTaskId(null);
        ReadIDData.clearAllData(true);
        ReadIDData.setError(ErrorCode.SERVER_ERROR);
        backTo(Cancel.class);
    }

    /**
     * Takes exactly one session, then stops the factory. If stopReadIDSessionFactory has already
     * cleared the wrapper, the callback is ignored.
     */
    @Override
    public void factoryReady() {
        Context context = getContext();
        if (context != null && mrtdSessionFactoryWrapper != null && mrtdSessionFactoryWrapper.isSessionAvailable()) {
            LogUtils.i(TAG, "Got ReadIDSession from server");
            ReadIDData.setReadIDSession(mrtdSessionFactoryWrapper.newSession(context));
            // Cleanup resources. We'll only ask for 1 ReadIDSession.
            stopReadIDSessionFactory();

            showProgress(false);
        }
    }

    /**
     * Keeps the spinner showing while the factory has no session to give yet.
     */
    @Override
    public void factoryUnavailable() {
        LogUtils.i(TAG, "ReadIDSession unavailable");
        showProgress(true);
    }

    /**
     * The factory is stopped before handleError runs, and the retry listener clears the guard and
     * starts a new factory.
     */
    @Override
    public void factoryError(Throwable exception) {
        LogUtils.w(TAG, "ReadIDSession factory error: " + (exception == null ? "" : exception.getMessage()));

        if (!hasReadIDSessionError) {
            hasReadIDSessionError = true;
            stopReadIDSessionFactory();

            handleError(exception, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hasReadIDSessionError = false;
                    startReadIDSessionFactory();
                }
            }, true);
        }
    }

    /**
     * A successful commit replaces the stored session with the one returned.
     */
    @Override
    public void requestSucceeded(ReadIDSession session) {
        LogUtils.i(TAG, "Committed ReadIDSession");
        ReadIDData.setReadIDSession(session);
        showProgress(false);
    }

    /**
     * The retry commits the stored session again through the wrapper's handlers. The session
     * counts as expired if it is not Committable, if the wrapper is gone, or if commit throws
     * IllegalStateException.
     */
    @Override
    public void onError(Throwable exception) {
        LogUtils.w(TAG, "ReadIDSession commit error: " + (exception == null ? "" : exception.getMessage()));

        handleError(exception, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ReadIDSession readIDSession = ReadIDData.getReadIDSession();
                if (readIDSession instanceof Committable && connectionListenerWrapper != null) {
                    Committable committableSession = (Committable) readIDSession;
                    try {
                        committableSession.commit(connectionListenerWrapper.getCompletionHandler(), connectionListenerWrapper.getErrorHandler());
                    } catch (IllegalStateException e) {
                        returnSessionExpiredError();
                    }
                } else {
                    returnSessionExpiredError();
                }
            }
        }, false);
    }

    /**
     * A missing session counts as expired; a session that is not a ClientServerReadIDSession, such
     * as the local one, never does.
     */
    protected boolean isReadIDSessionExpired() {
        ReadIDSession readIDSession = ReadIDData.getReadIDSession();

        return readIDSession == null || readIDSession instanceof ClientServerReadIDSession && ((ClientServerReadIDSession) readIDSession).isExpired();
    }

    /**
     * A missing session counts as committed, and so does any commit status other than UNCOMMITTED.
     */
    protected boolean isReadIDSessionCommitted() {
        ReadIDSession readIDSession = ReadIDData.getReadIDSession();

        return readIDSession == null || (readIDSession instanceof ClientServerReadIDSession && ((ClientServerReadIDSession) readIDSession).getCommitStatus() != Committable.CommitStatus.UNCOMMITTED);
    }

    /**
     * Returns true only when a factory was actually started. Local mode creates one local session
     * the first time and returns false. A stored session that is neither expired nor committed is
     * kept as it is. Missing configuration or a missing wrapper ends the flow as an expired
     * session.
     */
    protected boolean startReadIDSessionFactory() {
        if (configuration == null) {
            LogUtils.e(TAG, "startReadIDSessionFactory: configuration == null");
            returnSessionExpiredError();
            return false;
        }

        if (configuration.getAccessKey() == null && configuration.getOAuthToken() == null) {
            if (ReadIDData.getReadIDSession() == null) {
                LogUtils.i(TAG, "Use local ReadIDSession");
                ReadIDData.setReadIDSession(new ReadIDSession());
            }
            showProgress(false);
            return false;
        }

        if (connectionListenerWrapper == null) {
            LogUtils.e(TAG, "startReadIDSessionFactory: connectionListenerWrapper == null");
            returnSessionExpiredError();
            return false;
        }

        if (!isReadIDSessionExpired() && !isReadIDSessionCommitted()) {
            showProgress(false);
            return false;
        }

        LogUtils.i(TAG, "Start ReadIDSession factory");

        if (mrtdSessionFactoryWrapper == null) {
            // Pinning is set up from the bundled certificate resource before the factory exists. A
            // missing context or a bad certificate ends the flow as a security error.
            if (configuration.isPinningEnabled()) {
                Context context = getContext();
                if (context == null) {
                    returnSecurityError();
                    return false;
                }

                try {
                    HttpRequest.setupPinning(context, R.raw.readid_certificates);
                } catch (CertificateException e) {
                    returnSecurityError();
                    return false;
                }
            }

            MRTDConnectorConfiguration mrtdConnectorConfiguration = new MRTDConnectorConfiguration();
            try {
                URL url = new URL(configuration.getBaseUrl());
                mrtdConnectorConfiguration.setBaseURL(url);

                // The access key and OAuth token are set only when present; either one alone is
                // enough for server mode.
                if (configuration.getAccessKey() != null) {
                    mrtdConnectorConfiguration.setAccessKey(configuration.getAccessKey());
                }

                if (configuration.getOAuthToken() != null) {
                    mrtdConnectorConfiguration.setOAuthToken(configuration.getOAuthToken());
                }

            } catch (MalformedURLException e) {
                LogUtils.e(TAG, "Malformed URL configuring MRTD session factory: " + e.getMessage(), e);
            }

            MRTDSessionFactory mrtdSessionFactory = new MRTDSessionFactory(mrtdConnectorConfiguration);
            mrtdSessionFactoryWrapper = new SessionFactoryController(mrtdSessionFactory);
        } else {
            // An existing controller is shut down first and then started again with the listener
            // below.
            mrtdSessionFactoryWrapper.shutdown();
        }

        // The spinner shows until factoryReady or a commit result hides it.
        showProgress(true);
        mrtdSessionFactoryWrapper.addStatusListener(connectionListenerWrapper.getSessionFactoryStatusListener());
        mrtdSessionFactoryWrapper.start();

        return true;
    }

    /**
     * Does nothing unless both the controller and the wrapper exist; it removes the listener
     * before shutdown, then drops the controller so the next start builds a new one.
     */
    protected void stopReadIDSessionFactory() {
        if (mrtdSessionFactoryWrapper != null && connectionListenerWrapper != null) {
            LogUtils.i(TAG, "Stop ReadIDSession factory");
            mrtdSessionFactoryWrapper.removeStatusListener(connectionListenerWrapper.getSessionFactoryStatusListener());
            mrtdSessionFactoryWrapper.shutdown();
            mrtdSessionFactoryWrapper = null;
        }
    }

    /**
     * Event callbacks
     **/
    protected void trackEvent(ReadIDEvent readIDEvent) {
        if (readIDTracker != null) {
            readIDTracker.trackEvent(readIDEvent);
        }
    }

    /**
     * Turns the internal document type into a lowercase label such as "visa" for VISA; any other
     * type, or no type at all, sends a null label along with the screen name.
     */
    protected void trackScreenPresentedEvent() {
        if (readIDTracker != null) {
            String documentType = null;

            if (internalDocumentType != null) {
                switch (internalDocumentType) {
                    case PASSPORT:
                        documentType = "passport";
                        break;

                    case ID_CARD:
                        documentType = "id_card";
                        break;

                    case VISA:
                        documentType = "visa";
                        break;

                    case DRIVERS_LICENSE:
                        documentType = "drivers_license";
                        break;

                    case DRIVERS_LICENSE_FRA:
                        documentType = "french_drivers_license";
                        break;

                    case CNIS:
                        documentType = "cnis";
                        break;

                    case VEHICLE_REGISTRATION:
                        documentType = "vehicle_registration";
                        break;

                    default:
                        break;
                }
            }

            readIDTracker.trackEvent(new ScreenPresented(getScreenName(), documentType));
        }
    }

    /**
     * Only sets the active flag that onResume, onStop and onDestroy test.
     */
    protected void trackFragmentStartedEvent() {
        isActiveFragment = true;
    }

    /**
     * This and the methods below only clear the active flag; they differ only in the path that
     * calls them.
     */
    protected void trackFragmentPausedEvent() {
        isActiveFragment = false;
    }

    public void trackFragmentCanceledEvent() {
        isActiveFragment = false;
    }

    protected void trackFragmentSucceededEvent() {
        isActiveFragment = false;
    }

    protected void trackFragmentButtonSucceededEvent() {
        isActiveFragment = false;
    }

    protected void trackFragmentAutoSucceededEvent() {
        isActiveFragment = false;
    }
}

/*
 * Base activity that hosts the flow's fragments in one container and moves between them by class,
 * treating the Cancel and Finish classes as orders to end the activity instead of screens. It
 * forces the configured language into the activity's context and resources, records the task ID
 * from the intent or saved state into ReadIDData, and in onStart ends the activity with an error
 * when the configuration is gone, the task ID no longer matches, or it stayed in the background
 * past the configured timeout. While an NFC configuration exists it turns foreground dispatch on
 * in onResume and off in onPause. Calls to goTo and backTo are throttled through
 * isNavigationBlocked, which blocks further navigation for 500 ms after each allowed call.
 */
package com.pelmelin.core.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelmelin.core.R;
import com.pelmelin.core.ReadID;
import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.configuration.ResourcesConfiguration;
import com.pelmelin.core.events.ReadIDEvent;
import com.pelmelin.core.fragments.BaseFragment;
import com.pelmelin.core.fragments.Cancel;
import com.pelmelin.core.fragments.Finish;
import com.pelmelin.core.results.ErrorCode;
import com.pelmelin.core.utils.LogUtils;
import com.pelmelin.core.utils.ScreenshotUtils;

import java.util.Locale;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * KEY_TASK_ID is read both as an intent extra and from saved state; KEY_WENT_TO_BACKGROUND
     * only from saved state.
     */
    public static final String KEY_TASK_ID = "key_task_id", KEY_WENT_TO_BACKGROUND = "key_went_to_background";

    private static final String TAG = "BaseActivity";

    /**
     * Main-looper handler that clears the navigation block 500 ms after it was set.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    protected AlertDialog alertDialog;
    protected boolean isNavigationBlocked = false;
    protected String taskId = null;
    private boolean ignoreBackgroundTimeout = false, ignoreTaskIdChange = false;
    /**
     * Zero means no background time was recorded yet, which makes onStart skip the timeout check.
     */
    private long wentToBackgroundTime = 0;

    /**
     * Returns null when there is no context, resources configuration or configured language,
     * leaving the system locale in place. Otherwise it also sets the JVM default locale and
     * returns a configuration carrying the configured locale.
     */
    @SuppressWarnings("deprecation")
    private Configuration setLocale(@NonNull Context context, @Nullable Configuration config) {
        com.pelmelin.core.configuration.Configuration readIDConfiguration = ReadIDData.getConfiguration();

        if (context == null || context.getResources() == null || context.getResources().getConfiguration() == null ||
                readIDConfiguration == null || readIDConfiguration.getLanguage() == null) {
            return null;
        }

        Configuration configuration = context.getResources().getConfiguration();
        Locale locale = readIDConfiguration.getLanguage().getLocale();

        LogUtils.i(TAG, "Overriding user set language with " + locale.getDisplayLanguage());

        Locale.setDefault(locale);

        // With no config passed in, the context's own resources configuration object is changed
        // and returned; otherwise the passed config first takes over all of its values.
        if (config == null) {
            config = configuration;
        } else {
            config.setTo(configuration);
        }

        config.setLocale(locale);

        return config;
    }

    /**
     * On API 25 and below the override configuration is changed in place to carry the configured
     * locale before it is applied.
     */
    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            setLocale(getBaseContext(), overrideConfiguration);
        }

        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // createConfigurationContext makes the base context, and so every resource lookup in this
        // activity, use the configured locale.
        Configuration config = setLocale(newBase, null);

        if (config != null) {
            newBase = newBase.createConfigurationContext(config);
        }

        super.attachBaseContext(newBase);
    }

    /**
     * Navigates back to the nearest back-stack entry of fragmentClass; Cancel and Finish end the
     * activity and bypass the navigation throttle, which is checked only after them.
     */
    public void backTo(Class<? extends Fragment> fragmentClass) {
        if (fragmentClass == null || isDestroyed() || isFinishing()) {
            return;
        }

        if (fragmentClass == Cancel.class) {
            cancel();
            return;
        }

        if (fragmentClass == Finish.class) {
            setResult(RESULT_OK);
            finish(true);
            return;
        }

        if (isNavigationBlocked()) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Walks from the top entry down, popping each entry inclusively until one holds a fragment
        // of the target class. Example: stack [A, B, C] and backTo(A): C is popped, then B, and A
        // stops the loop. If no entry matches, every entry with a fragment is popped.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            for (int i = fragmentManager.getBackStackEntryCount() - 1; i >= 0; i--) {
                String tag = fragmentManager.getBackStackEntryAt(i).getName();
                Fragment fragment = fragmentManager.findFragmentByTag(tag);

                if (fragment != null && fragment.getClass() == fragmentClass) {
                    break;
                }

                // Fragments whose state is already saved are skipped rather than popped.
                if (fragment != null && !fragment.isStateSaved()) {
                    fragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        } else {
            // With an empty back stack there is nowhere to go back to, so the read data is cleared
            // (errors kept) and the activity is cancelled.
            ReadIDData.clearAllData(false);
            cancel();
        }
    }

    /**
     * Records CANCELED only if no error is recorded yet, so an earlier reason such as
     * SESSION_EXPIRED or BACKGROUND_TIMEOUT is the one reported.
     */
    protected void cancel() {
        LogUtils.i(TAG, "Cancel");

        if (ReadIDData.getErrors().size() == 0) {
            ReadIDData.setError(ErrorCode.CANCELED);
        }

        finish(false);
        overridePendingTransition(R.anim.readid_slide_in_left, R.anim.readid_slide_out_right);
    }

    /**
     * The framework finish always goes through finish(false), so no transition is applied here.
     */
    @Override
    public void finish() {
        finish(false);
    }

    /**
     * When setNoAnimation is true the slide-in-right/slide-out-left transition is applied; when
     * false no transition is set here.
     */
    public void finish(boolean setNoAnimation) {
        LogUtils.i(TAG, "Finish");

        super.finish();

        if (setNoAnimation) {
            overridePendingTransition(R.anim.readid_slide_in_right, R.anim.readid_slide_out_left);
        }
    }

    /**
     * Builds the fragment by reflection, so fragmentClass needs a public no-argument constructor;
     * any failure is logged and yields null, which makes goTo do nothing.
     */
    private Fragment getFragment(@Nullable Class<? extends Fragment> fragmentClass, @Nullable Bundle arguments) {
        if (fragmentClass == null) {
            return null;
        }

        try {
            Fragment fragment = fragmentClass.getConstructor().newInstance();
            fragment.setArguments(arguments);

            return fragment;
        } catch (Exception e) {
            LogUtils.e(TAG, "getFragment: " + e.getMessage());

            return null;
        }
    }

    protected void goTo(Class<? extends Fragment> fragmentClass, boolean replaceFragment, Bundle arguments, boolean useAnimationSlideUp) {
        goTo(fragmentClass, replaceFragment, arguments, useAnimationSlideUp, null);
    }

    /**
     * Shows a new instance of fragmentClass in the fragment container, tagged with its canonical
     * name so back-stack entries and tags line up for backTo and onBackPressed. Calling
     * isNavigationBlocked here also starts the 500 ms block.
     */
    protected void goTo(Class<? extends Fragment> fragmentClass, boolean replaceFragment, Bundle arguments, boolean useAnimationSlideUp, View sharedElement) {
        if (fragmentClass == null || isNavigationBlocked() || isDestroyed() || isFinishing()) {
            return;
        }

        if (fragmentClass == Cancel.class) {
            cancel();
            return;
        }

        if (fragmentClass == Finish.class) {
            setResult(RESULT_OK);
            finish(true);
            return;
        }

        Fragment fragment = getFragment(fragmentClass, arguments);

        if (fragment == null) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // When replaceFragment is true the fragment is added on top without a back-stack entry or
        // animations, so back navigation cannot return past it by class.
        if (replaceFragment) {
            fragmentTransaction.add(R.id.fragmentContainer, fragment, fragmentClass.getCanonicalName());
        } else {
            // A shared-element move transition is used only when the view has a transition name;
            // the fragment being shown must name its matching view "transition_name_image".
            if (sharedElement != null && sharedElement.getTransitionName() != null) {
                Transition transition = TransitionInflater.from(this).inflateTransition(android.R.transition.move);

                fragment.setSharedElementEnterTransition(transition);

                fragmentTransaction.addSharedElement(sharedElement, "transition_name_image");
            } else {
                if (useAnimationSlideUp) {
                    fragmentTransaction.setCustomAnimations(R.anim.readid_slide_up, 0, 0, R.anim.readid_slide_down);
                } else {
                    fragmentTransaction.setCustomAnimations(R.anim.readid_slide_in_right, R.anim.readid_slide_out_left, R.anim.readid_slide_in_left, R.anim.readid_slide_out_right);
                }
            }

            // The back-stack entry name equals the fragment tag, which is what backTo and
            // onBackPressed use to find the fragment.
            fragmentTransaction.addToBackStack(fragmentClass.getCanonicalName());
            fragmentTransaction.replace(R.id.fragmentContainer, fragment, fragmentClass.getCanonicalName());
        }

        fragmentTransaction.setReorderingAllowed(true);
        // Commits even after state is saved, so navigation can happen while the activity is in the
        // background at the cost of that change being lost if state is restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Dismisses a showing dialog and drops the reference, so showRemoveDocumentError can show a
     * new one.
     */
    private void hideDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        alertDialog = null;
    }

    /**
     * Not a pure query: when navigation is free it returns false and blocks navigation for the
     * next 500 ms, so of two calls within that time only the first goes through.
     */
    public boolean isNavigationBlocked() {
        if (isNavigationBlocked) {
            return true;
        }

        isNavigationBlocked = true;

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                isNavigationBlocked = false;
            }

        }, 500L);

        return false;
    }

    public void nextTo(Class<? extends Fragment> fragmentClass, @Nullable Bundle arguments, boolean useAnimationSlideUp) {
        goTo(fragmentClass, false, arguments, useAnimationSlideUp);
    }

    public void nextTo(Class<? extends Fragment> fragmentClass, @Nullable Bundle arguments, View sharedElement) {
        goTo(fragmentClass, false, arguments, false, sharedElement);
    }

    /**
     * Looks from the top of the back stack for visible fragments: a BaseFragment is tracked as
     * cancelled and sent back to its own back class, while any other fragment gets the default
     * back handling.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (fragmentManager.getBackStackEntryCount() > 0) {
            for (int i = fragmentManager.getBackStackEntryCount() - 1; i >= 0; i--) {
                Fragment fragment = fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(i).getName());

                if (fragment != null && fragment.isVisible()) {
                    if (fragment instanceof BaseFragment) {
                        ((BaseFragment) fragment).trackFragmentCanceledEvent();

                        backTo(((BaseFragment) fragment).getBackFragmentClass());
                    } else {
                        super.onBackPressed();

                        return;
                    }
                }
            }
        } else {
            // With an empty back stack the fragment in the container decides; when it names no
            // back class, or is not a BaseFragment, the back press is ignored.
            Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContainer);

            if (fragment instanceof BaseFragment) {
                Class<? extends Fragment> backFragmentClass = ((BaseFragment) fragment).getBackFragmentClass();

                if (backFragmentClass != null) {
                    ((BaseFragment) fragment).trackFragmentCanceledEvent();

                    backTo(backFragmentClass);
                }
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Intent intent;

        // Saved state wins over the intent so a recreated activity keeps the task ID and
        // background time it had before.
        if (savedInstanceState != null) {
            taskId = savedInstanceState.getString(KEY_TASK_ID);
            wentToBackgroundTime = savedInstanceState.getLong(KEY_WENT_TO_BACKGROUND);
        } else {
            intent = getIntent();

            taskId = intent.getStringExtra(KEY_TASK_ID);
        }

        // Set before super.onCreate so fragments restored during it see the current task ID.
        ReadIDData.setTaskId(taskId);

        // Applied to the window before content is set so the flag holds from the first frame.
        ScreenshotUtils.applyScreenshotFlag(getWindow());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.readid_activity_base);

        ResourcesConfiguration resourcesConfiguration = ReadIDData.getResourcesConfiguration();

        getWindow().setStatusBarColor(resourcesConfiguration.getStatusBarColor(this));

        // The light status bar flag is API 23 and up; otherwise the current flags are kept
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View view = getWindow().getDecorView();

            view.setSystemUiVisibility(resourcesConfiguration.isStatusBarDarkTextEnabled(this) ? view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : view.getSystemUiVisibility());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        hideDialog();
    }

    /**
     * A new task ID replaces the current one; without one, a tag discovered while an NFC
     * configuration exists and the chip is not yet read shows the remove-document dialog.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        LogUtils.i(TAG, "On new intent");

        super.onNewIntent(intent);

        if (intent != null && intent.hasExtra(KEY_TASK_ID)) {
            taskId = intent.getStringExtra(KEY_TASK_ID);

            ReadIDData.setTaskId(taskId);
        } else if (ReadIDData.getNFCConfiguration() != null && intent != null && NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()) && !ReadIDData.isChipRead()) {
            showRemoveDocumentError();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Foreground dispatch is turned off only when an NFC configuration exists, matching the
        // condition in onResume.
        if (ReadIDData.getNFCConfiguration() != null) {
            ReadID.disableForegroundDispatcher(this);
        }

        // The pause time is what onStart compares against the background timeout.
        wentToBackgroundTime = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (ReadIDData.getNFCConfiguration() != null) {
            ReadID.enabledForegroundDispatcher(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keeps an existing pause time and records one only when none exists, so the saved value
        // reflects when the activity left the foreground.
        if (wentToBackgroundTime == 0) {
            wentToBackgroundTime = System.currentTimeMillis();
        }

        outState.putString(KEY_TASK_ID, taskId);
        outState.putLong(KEY_WENT_TO_BACKGROUND, wentToBackgroundTime);
    }

    /**
     * Decides on each start whether the session is still valid; any failure clears the task ID and
     * all data, records one error and cancels, and cancel keeps that error because the error map
     * is then not empty.
     */
    @Override
    protected void onStart() {
        super.onStart();

        boolean doFinish = true;
        com.pelmelin.core.configuration.Configuration configuration = ReadIDData.getConfiguration();
        String taskId = ReadIDData.getTaskId();

        // The session stays valid only while a configuration exists and the task ID is unchanged (unless ignored)
        if (configuration != null && (ignoreTaskIdChange || (this.taskId != null && this.taskId.equals(taskId)))) {
            doFinish = false;

            // Runs only when a pause time exists and the timeout is positive; the timeout is
            // compared in the same milliseconds as currentTimeMillis. Example: pause at 1000,
            // timeout 60000, start at 62000: 62000 > 61000, so the session ends with
            // BACKGROUND_TIMEOUT.
            if (!ignoreBackgroundTimeout && wentToBackgroundTime > 0 && configuration.getBackgroundTimeout() > 0 && System.currentTimeMillis() > wentToBackgroundTime + configuration.getBackgroundTimeout()) {
                LogUtils.i(TAG, "Background timeout");

                ReadIDData.setTaskId(null);
                ReadIDData.clearAllData(true);
                ReadIDData.setError(ErrorCode.BACKGROUND_TIMEOUT);

                backTo(Cancel.class);
            }
        }

        // Reached when the configuration is missing or the task ID is null or different, unless
        // the task ID check is being ignored; the log lines only say which case applied.
        if (doFinish) {
            if (configuration == null) {
                LogUtils.e(TAG, "onStart: configuration == null, finishing activity!");
            }

            if (this.taskId == null) {
                LogUtils.e(TAG, "onStart: Task ID is not set, finishing activity!");
            } else if (!this.taskId.equals(taskId)) {
                LogUtils.e(TAG, "onStart: Task ID changed, finishing activity!");
            }

            ReadIDData.setTaskId(null);
            ReadIDData.clearAllData(true);
            ReadIDData.setError(ErrorCode.SESSION_EXPIRED);

            backTo(Cancel.class);
        }
    }

    /**
     * A zero resource ID leaves out its title, message or button; the dialog is built on the UI
     * thread and kept in alertDialog so hideDialog can dismiss it in onDestroy.
     */
    private void showDialog(final int title, final int message, final int positiveButtonText, final DialogInterface.OnClickListener positiveButtonClickListener, final int negativeButtonText, final DialogInterface.OnClickListener negativeButtonClickListener, final boolean cancelable) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);

                if (title != 0) {
                    builder.setTitle(title);
                }

                if (message != 0) {
                    builder.setMessage(message);
                }

                if (positiveButtonText != 0) {
                    builder.setPositiveButton(positiveButtonText, positiveButtonClickListener);
                }

                if (negativeButtonText != 0) {
                    builder.setNegativeButton(negativeButtonText, negativeButtonClickListener);
                }

                builder.setCancelable(cancelable);

                alertDialog = builder.show();

                // The dialog has its own window, so the screenshot flag is applied to it
                // separately.
                ScreenshotUtils.applyScreenshotFlag(alertDialog.getWindow());
            }

        });
    }

    /**
     * When true, onStart skips the background timeout check but still checks configuration and
     * task ID.
     */
    protected void setIgnoreBackgroundTimeout(boolean ignoreBackgroundTimeout) {
        this.ignoreBackgroundTimeout = ignoreBackgroundTimeout;
    }

    /**
     * When true, onStart accepts any task ID, but still needs a configuration.
     */
    protected void setIgnoreTaskIdChange(boolean ignoreTaskIdChange) {
        this.ignoreTaskIdChange = ignoreTaskIdChange;
    }

    private void showRemoveDocumentError() {
        // Keeps repeated tag discoveries from stacking more than one dialog.
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }

        showDialog(0, R.string.readid_remove_document_message, R.string.readid_ok, null, 0, null, true);
    }

    /**
     * Does nothing when there is no configuration or no tracker set.
     */
    protected void trackEvent(ReadIDEvent event) {
        com.pelmelin.core.configuration.Configuration configuration = ReadIDData.getConfiguration();

        if (configuration == null || configuration.getReadIDTracker() == null) {
            return;
        }

        configuration.getReadIDTracker().trackEvent(event);
    }

}

package com.pelmelin.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.pelmelin.core.activities.BaseActivity;
import com.pelmelin.core.activities.ReadIDActivity;
import com.pelmelin.core.configuration.Configuration;
import com.pelmelin.core.configuration.MRZConfiguration;
import com.pelmelin.core.configuration.NFCConfiguration;
import com.pelmelin.core.results.BaseResult;
import com.pelmelin.core.results.ErrorCode;

import java.util.Map;
import java.util.UUID;

import nl.galtatia.nfcjmrtd.MRTDManager;

/**
 * Entry point of a reading flow: hands the configurations to {@link ReadIDData}, starts
 * {@link ReadIDActivity} under a new task id and gives the results back from the store.
 */
public final class ReadID {

    private ReadID() {
    }

    /**
     * The task id goes both into the store and into the intent, so BaseActivity.onStart can tell
     * this flow from an older one.
     */
    public static Intent createIntent(Context context, Configuration configuration,
                                      @Nullable MRZConfiguration mrzConfiguration,
                                      @Nullable NFCConfiguration nfcConfiguration) {
        // A new random id for every call, so each started flow carries its own task id.
        String taskId = UUID.randomUUID().toString();

        // The store is filled before the intent is built, so the configurations are in place by
        // the time the activity starts. Null MRZ or NFC configurations are passed on as they are.
        ReadIDData.setConfiguration(configuration);
        ReadIDData.setMRZConfiguration(mrzConfiguration);
        ReadIDData.setNFCConfiguration(nfcConfiguration);
        ReadIDData.setTaskId(taskId);

        // The same id is put in the intent that was stored above; the two must match for this flow
        // to be recognised.
        return new Intent(context, ReadIDActivity.class).putExtra(BaseActivity.KEY_TASK_ID, taskId);
    }

    /**
     * The activity finishes without a result intent, so data is not read: results come from the
     * store.
     */
    public static <T extends BaseResult> T getResult(Class<T> resultClass, @Nullable Intent data) {
        return ReadIDData.getResult(resultClass);
    }

    public static Map<ErrorCode, String> getErrors() {
        return ReadIDData.getErrors();
    }

    public static void clearAllData() {
        ReadIDData.clearAllData(true);
    }

    public static void enabledForegroundDispatcher(Activity activity) {
        MRTDManager.enabledForegroundDispatcher(activity);
    }

    public static void disableForegroundDispatcher(Activity activity) {
        MRTDManager.disableForegroundDispatcher(activity);
    }
}

/*
 * Thin wrappers over android.util.Log that gate output on the current configuration. Debug, info
 * and warning messages pass only when debug is enabled, errors always pass, and verbose messages
 * are dropped.
 */
package com.pelmelin.core.utils;

import android.util.Log;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.configuration.Configuration;

public class LogUtils {

    /**
     * Intentionally empty, so verbose messages are never emitted whatever the configuration.
     */
    public static void v(String tag, String msg) {
        // Verbose logging is disabled.
    }

    public static void d(String tag, String msg) {
        if (isDebugEnabled()) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isDebugEnabled()) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isDebugEnabled()) {
            Log.w(tag, msg);
        }
    }

    /**
     * Errors bypass the debug check and are written even when no configuration is set.
     */
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        // Verbose logging is disabled.
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (isDebugEnabled()) {
            Log.d(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (isDebugEnabled()) {
            Log.i(tag, msg, tr);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (isDebugEnabled()) {
            Log.w(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /**
     * Check if the logs are enabled for the current configuration.
     *
     * @return True if the logs are enabled; false otherwise.
     */
    private static boolean isDebugEnabled() {
        // Read on every call, so toggling debug takes effect immediately. A null configuration
        // suppresses all non-error output.
        Configuration config = ReadIDData.getConfiguration();
        return config != null && config.isDebugEnabled();
    }

}

package com.pelmelin.core.utils;

import android.view.Window;
import android.view.WindowManager;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.configuration.Configuration;

/**
 * Controls whether app windows may be captured in screenshots.
 */
public class ScreenshotUtils {

    /**
     * Set or clear the secure flag on the passed window, depending on whether screenshots are allowed.
     *
     * @param window Window to apply the flag to.
     */
    public static void applyScreenshotFlag(Window window){
        if(window != null){
            Configuration config = ReadIDData.getConfiguration();

            // Screenshots are blocked unless the configuration exists and explicitly allows them.
            if(config != null && config.isAllowScreenShotsEnabled()){
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }else{
                window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
    }
}

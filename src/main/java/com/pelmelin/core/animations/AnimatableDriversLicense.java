/*
 * Drivers licence variant of AnimatableIdCard2 that keeps its behaviour and only sets the starting
 * front and back images to the drivers licence drawables.
 */
package com.pelmelin.core.animations;

import android.content.Context;
import android.util.AttributeSet;

import com.pelmelin.core.R;

/**
 * This class provides animations for drivers license.
 */
public class AnimatableDriversLicense extends AnimatableIdCard2 {

    public AnimatableDriversLicense(Context context) {
        super(context);
    }

    public AnimatableDriversLicense(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatableDriversLicense(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context) {
        // The parent setup runs first, so the images set afterwards replace any initial images it
        // assigns.
        super.init(context);

        setInitialFrontImageResource(R.drawable.readid_svg_drivers_license_front);
        setInitialBackImageResource(R.drawable.readid_svg_drivers_license_back);
    }
}

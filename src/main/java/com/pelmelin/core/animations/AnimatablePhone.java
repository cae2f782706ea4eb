package com.pelmelin.core.animations;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Phone object animation class for {@link InstructionView}
 * It is based on {@link AnimatableObject}, but proposes a different initial width
 */
@SuppressWarnings("WeakerAccess")
public class AnimatablePhone extends AnimatableObject {

    public AnimatablePhone(Context context) {
        super(context);
    }

    public AnimatablePhone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatablePhone(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        // initial width of the phone relative to the canvas
        setInitialImageWidthPercentage(0.33f);
    }
}

package com.pelmelin.core.animations;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Animation class for {@link InstructionView}
 * It is based on {@link AnimatableObject}, but sets the touch point scale factor to zero
 */
@SuppressWarnings("WeakerAccess")
public class AnimatableSimpleObject extends AnimatableObject {

    public AnimatableSimpleObject(Context context) {
        super(context);
    }

    public AnimatableSimpleObject(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatableSimpleObject(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        // scale the touch point image down to nothing
        setTouchPointScaleFactor(0);
    }
}

package com.pelmelin.core.animations;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Animation class for {@link InstructionView}
 * It is based on {@link AnimatableDocument}, but proposes a different size of object
 */
@SuppressWarnings("WeakerAccess")
abstract class AnimatableIdCard2 extends AnimatableDocument {

    public AnimatableIdCard2(Context context) {
        super(context);
    }

    public AnimatableIdCard2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatableIdCard2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        // Card width is 43 percent of the canvas width; subclasses still choose the images.
        setInitialImageWidthPercentage(0.43f);
    }

}

package com.pelmelin.core.animations;

import android.content.Context;
import android.util.AttributeSet;

import com.pelmelin.core.R;

/**
 * Passport object animation class for {@link InstructionView}
 * It is based on {@link AnimatableDocument}, but uses passport images and a different size of object
 */
@SuppressWarnings("WeakerAccess")
public class AnimatablePassport extends AnimatableDocument {

    public AnimatablePassport(Context context) {
        super(context);
    }

    public AnimatablePassport(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatablePassport(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        // Passport width is 40 percent of the canvas width.
        setInitialImageWidthPercentage(0.4f);

        // Overrides whatever images the parent init set; subclasses may override these again after
        // calling super.
        setInitialFrontImageResource(R.drawable.readid_svg_passport_front);
        setInitialBackImageResource(R.drawable.readid_svg_passport_back);
    }

}

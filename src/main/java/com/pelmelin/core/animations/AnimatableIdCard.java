/*
 * Id card variant of AnimatableIdCard2 that keeps its behaviour and only sets the starting front
 * and back images to the id card drawables.
 */
package com.pelmelin.core.animations;

import android.content.Context;
import android.util.AttributeSet;

import com.pelmelin.core.R;

/**
 * This class provides animations for id card.
 */
public class AnimatableIdCard extends AnimatableIdCard2 {
    public AnimatableIdCard(Context context) {
        super(context);
    }

    public AnimatableIdCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatableIdCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context) {
        // Calling the parent first lets these images replace any initial images set during its
        // setup.
        super.init(context);

        setInitialFrontImageResource(R.drawable.readid_svg_id_card_front);
        setInitialBackImageResource(R.drawable.readid_svg_id_card_back);
    }
}

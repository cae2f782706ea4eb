/*
 * Abstract base for animated document views that adds no behaviour of its own, only passing the
 * three standard View constructors up to AnimatableObject.
 */
package com.pelmelin.core.animations;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Animatable document.
 */
public abstract class AnimatableDocument extends AnimatableObject {

    public AnimatableDocument(Context context) {
        super(context);
    }

    public AnimatableDocument(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatableDocument(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

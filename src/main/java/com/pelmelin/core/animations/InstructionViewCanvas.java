/*
 * Sizes the instruction canvas to the largest 3:4 box that fits the space it is given, capped at
 * 960x1280. Before measuring as a plain RelativeLayout, it passes that size to every animatable
 * child.
 */
package com.pelmelin.core.animations;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class InstructionViewCanvas extends RelativeLayout {

    public InstructionViewCanvas(Context context) {
        super(context);
    }

    public InstructionViewCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InstructionViewCanvas(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // canvas is at most 960x1280 and keeps a 3:4 aspect ratio
        int width = Math.min(View.MeasureSpec.getSize(widthMeasureSpec), 960);
        int height = Math.min(View.MeasureSpec.getSize(heightMeasureSpec), 1280);
        // Available space of 600x700 gives a fitted height of 800, which is over 700, so the width
        // becomes 525 at a height of 700. A space of 1080x1920 is capped to 960x1280 and keeps
        // that size.
        int fittedHeight = Math.round(width / 0.75f);
        if (fittedHeight > height) {
            // height is limiting
            width = Math.round(height * 0.75f);
        } else {
            // width is limiting
            height = fittedHeight;
        }

        // set all canvas as size inside father
        for (int idx = 0; idx < getChildCount(); idx++) {
            // Children learn the canvas size before super.onMeasure measures them, so they can
            // size themselves from it.
            View v = getChildAt(idx);
            if (v instanceof AnimatableObject) {
                ((AnimatableObject) v).setInstructionCanvasSize(width, height);
            }
        }

        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }
}

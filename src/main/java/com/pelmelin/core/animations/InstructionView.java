/*
 * Shows the instruction animation on a canvas of animatable objects, with an optional top and
 * bottom tip that stay hidden until a subclass sets their text. Subclasses add objects through
 * addAnimatableObject and build the shared instruction set; start() resets every object on the
 * canvas and then plays that set. When the set ends, this view, registered as its listener, passes
 * the end on to the completion listener.
 */
package com.pelmelin.core.animations;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelmelin.core.R;
import com.pelmelin.core.ReadIDData;

/**
 * Custom animation view which displays animated instruction on how to properly scan the object.
 * It holds animatable objects on an {@link InstructionViewCanvas} and optional top and bottom tips.
 * Subclasses build the {@link #instruction} animation, which is started by {@link #start()}.
 */
@SuppressWarnings("WeakerAccess")
public abstract class InstructionView extends RelativeLayout implements Animator.AnimatorListener {

    /**
     * Marker in a tip string at which the passport symbol image is drawn inline.
     */
    private static final String E_PASSPORT_SYMBOL_PLACEHOLDER = "#ePassportSymbolPlaceholder#";
    protected final AnimatorSet instruction = new AnimatorSet();  // animation played by this view
    private TextView tvTopTip;
    private TextView tvBottomTip;
    private InstructionViewCanvas instructionViewCanvas;

    /**
     * Stays null until setOnCompletionListener is called, in which case the end of the animation
     * is not reported.
     */
    private OnCompletionListener onCompletionListener;

    public InstructionView(Context context) {
        super(context);

        init(context);
    }

    public InstructionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public InstructionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void setText(TextView textView, int resourceId) {
        Context ctx = getContext();
        if (ctx != null) {
            String tmpStr = ctx.getString(resourceId);
            // A string without the marker is shown as plain text; otherwise it is rebuilt with the
            // symbol image in place of each marker.
            if (!tmpStr.contains(E_PASSPORT_SYMBOL_PLACEHOLDER)) {
                textView.setText(tmpStr);
            } else {
                SpannableStringBuilder sb = new SpannableStringBuilder();
                Drawable d = ContextCompat.getDrawable(ctx, R.drawable.readid_e_passport);

                if (d != null) {
                    // The image is scaled to one text line high, keeping its aspect ratio: a line
                    // height of 40 and an intrinsic size of 30x20 give a ratio of 1.5 and a width
                    // of 60.
                    int height = textView.getLineHeight();
                    float ratio = (float) d.getIntrinsicWidth() / (float) d.getIntrinsicHeight();
                    int width = Math.round(height * ratio);
                    d.setBounds(0, 0, width, height);

                    // Each text piece is followed by a space that carries the image span, so the
                    // image takes the place of that one character.
                    for (String tmpStrSplit : tmpStr.split(E_PASSPORT_SYMBOL_PLACEHOLDER)) {
                        sb.append(tmpStrSplit);
                        sb.append(" ");
                        sb.setSpan(new ImageSpan(d), sb.length() - 1, sb.length(), 0);
                    }
                }

                textView.setText(sb);
            }

            textView.setVisibility(View.VISIBLE);
        }
    }

    public void addAnimatableObject(AnimatableObject o) {
        // A fresh generated id keeps each added object distinct among the canvas children; it
        // stays invisible until the animation makes it visible.
        o.setId(View.generateViewId());
        o.setVisibility(View.INVISIBLE);

        // add view child to layout child for InstructionViewCanvas to handle measures
        if (instructionViewCanvas != null) {
            // The zero width is a placeholder, since the canvas tells each object its size while
            // it measures.
            instructionViewCanvas.addView(o, new LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    protected void init(Context context) {
        // The listener is added once here, so each run of the set reports its end through
        // onAnimationEnd.
        instruction.addListener(this);

        // The layout must be inflated first, because the lookups below find the canvas and the tip
        // views in it.
        inflate(context, R.layout.readid_view_instruction, this);

        instructionViewCanvas = (InstructionViewCanvas) findViewById(R.id.instructionCanvas);

        tvTopTip = (TextView) findViewById(R.id.tvTopTip);
        tvTopTip.setTextColor(ReadIDData.getResourcesConfiguration().getTextColor(context));
        tvTopTip.setVisibility(View.GONE);
        tvBottomTip = (TextView) findViewById(R.id.tvBottomTip);
        tvBottomTip.setTextColor(ReadIDData.getResourcesConfiguration().getTextColor(context));
        tvBottomTip.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // An AnimatorSet also calls this after cancel(), so stop() reports completion as well.
        if (onCompletionListener != null) {
            onCompletionListener.onCompletion(this);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    protected void setBottomTip(int resourceId) {
        if (tvBottomTip != null) {
            setText(tvBottomTip, resourceId);
        }
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        this.onCompletionListener = listener;
    }

    protected void setTopTip(int resourceId) {
        if (tvTopTip != null) {
            setText(tvTopTip, resourceId);
        }
    }

    /**
     * Starts the animation.
     * Before animation is called current state of animation objects is cleared up
     */
    public void start() {
        Context ctx = getContext();
        if (ctx != null) {
            // reset all animation objects before starting
            if (instructionViewCanvas != null) {
                // Only AnimatableObject children are reset; any other child view is left as it is.
                for (int i = 0; i < instructionViewCanvas.getChildCount(); i++) {
                    View v = instructionViewCanvas.getChildAt(i);
                    if (v instanceof AnimatableObject) {
                        ((AnimatableObject) v).reset();
                    }
                }
            }

            // start only if the animator duration scale is unset (-1) or positive
            float durationScale = Settings.Global.getFloat(ctx.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, -1.0f);
            // A scale of 0 means animations are turned off, so the set never starts and no
            // completion is reported.
            if ((durationScale == -1f) || (durationScale > 0f)) {
                instruction.start();
            }
        }
    }

    public void stop() {
        // Cancelling stops the set where it is; the objects are put back only by the reset in the
        // next start().
        instruction.cancel();
    }

    /**
     * Interface definition for a callback to be invoked when animation ends
     */
    public interface OnCompletionListener {
        /**
         * Receives the view whose animation has ended or was cancelled.
         */
        void onCompletion(InstructionView v);
    }
}

package com.pelmelin.core.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.pelmelin.core.R;
import com.pelmelin.core.animations.InstructionView;
import com.pelmelin.core.interfaces.AnimationTopic;

/**
 * A screen that plays the instruction animation of its topic in the view flAnimation. The
 * animation plays once and then as many replays as the configuration asks for; with
 * autoStartEnabled the screen then moves on by itself.
 */
public abstract class BaseAnimationFragment extends BaseFragment {

    protected boolean autoStartEnabled = true;
    private InstructionView instructionView;
    private boolean playing = false;
    private int replaysLeft = 0;

    protected abstract AnimationTopic getAnimationTopic();

    @Override
    protected void initViews(@NonNull View view, int primaryButtonTextId) {
        // The button under the animation is left out when the configuration hides it.
        boolean showButton = configuration == null || configuration.isShowInstructionButtonEnabled();
        super.initViews(view, showButton ? primaryButtonTextId : 0);

        ViewGroup container = view.findViewById(R.id.flAnimation);
        Context context = getContext();
        AnimationTopic topic = getAnimationTopic();

        if (container == null || context == null || topic == null) {
            return;
        }

        // Stopping first clears playing, so a late completion from the old view is ignored before
        // it is removed.
        stopAnimation(false);
        container.removeAllViews();

        instructionView = topic.getInstructionView(context);
        instructionView.setOnCompletionListener(new InstructionView.OnCompletionListener() {
            @Override
            public void onCompletion(final InstructionView v) {
                // Stopping also ends the animation; only an animation that ran to its end counts.
                if (!playing || v != instructionView) {
                    return;
                }

                if (replaysLeft > 0) {
                    replaysLeft--;
                    // The restart is posted rather than run inside the completion callback. The
                    // check is repeated in run because a stop or a new view may come between post
                    // and run.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (playing && v == instructionView) {
                                v.start();
                            }
                        }
                    });
                } else {
                    playing = false;
                    onAnimationFinished();
                }
            }
        });
        container.addView(instructionView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onDestroyView() {
        stopAnimation(false);
        // Nulled after stopping so later start and stop calls return early, and pending restarts
        // fail their view check.
        instructionView = null;
        super.onDestroyView();
    }

    /**
     * Shows the animation and plays it from the start when visible; otherwise keeps it hidden.
     */
    protected void startAnimation(boolean visible) {
        if (instructionView == null) {
            return;
        }

        instructionView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        if (visible) {
            stopAnimation(false);
            // The count is of replays after the first play: 2 gives three plays in total.
            replaysLeft = configuration != null ? configuration.getInstructionsReplays() : 0;
            playing = true;
            instructionView.start();
        }
    }

    /**
     * Stops the animation, and hides it when hide is true.
     */
    protected void stopAnimation(boolean hide) {
        if (instructionView == null) {
            return;
        }

        playing = false;
        instructionView.stop();

        if (hide) {
            instructionView.setVisibility(View.INVISIBLE);
        }
    }

    private void onAnimationFinished() {
        // A completion after the fragment is detached does not navigate.
        if (autoStartEnabled && isAdded()) {
            Bundle arguments = getNextFragmentArguments();
            trackFragmentAutoSucceededEvent();
            nextTo(getNextFragmentClass(), arguments, false);
        }
    }

    @Override
    public Bundle getNextFragmentArguments() {
        // A copy, so the next screen's arguments can change without touching this screen's Bundle.
        return new Bundle(getFragmentArguments());
    }
}

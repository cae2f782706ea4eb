/*
 * Animates a passport in a cover next to a plain passport. The covered passport opens, its back
 * cover image is swapped, and it then closes while the two passports slide apart. init creates
 * both objects, plain first, and chains the steps on the inherited instruction set. Listeners
 * raise the plain passport's elevation after opening and put it back to 0 each time the
 * instruction starts, so every replay begins from the same layering.
 */
package com.pelmelin.nfc.instruction;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;

import com.pelmelin.core.animations.AnimatableObject;
import com.pelmelin.core.animations.AnimatableOpenablePassport;
import com.pelmelin.core.animations.AnimatablePassport;
import com.pelmelin.nfc.R;

/**
 * Container of animations for the CoverPlacement instruction.
 * Passport in a cover opening, closing again and moving apart from the plain passport.
 */
public class PassportCoverPage extends InstructionPage {

	public PassportCoverPage(Context context) {
		super(context);
	}

    private AnimatableOpenablePassport createCoverPassport() {
        AnimatableOpenablePassport passport = new AnimatableOpenablePassport(getContext());
        passport.setCanvasAlignment(AnimatableObject.CanvasAlignment.CENTER);
        passport.setInitialFrontImageResource(R.drawable.readid_svg_passport_cover);
        passport.setInitialPageImageResource(R.drawable.readid_svg_passport_cover_innerpage);
        passport.setInitialBackCoverImageResource(R.drawable.readid_svg_passport_front);
        passport.setInitialBackImageResource(R.drawable.readid_svg_passport_cover);
        // The covered passport starts shifted left by 0.32 of its horizontal percentage range.
        // Like the plain passport, it uses content scale 0.8 and touch point scale 0.
        passport.setInitialTranslationXPercentage(-0.32f);
        passport.setContentScaleFactor(0.8f);
        passport.setTouchPointScaleFactor(0.0f);

        addAnimatableObject(passport);

        return passport;
    }

    private AnimatablePassport createPlainPassport() {
        AnimatablePassport passport = new AnimatablePassport(getContext());
        passport.setCanvasAlignment(AnimatableObject.CanvasAlignment.CENTER);
        passport.setContentScaleFactor(0.8f);
        passport.setTouchPointScaleFactor(0.0f);

        addAnimatableObject(passport);

        return passport;
    }

    @Override
    protected void init(Context context) {
        super.init(context);

		final AnimatablePassport plainPassport = createPlainPassport();
		final AnimatableOpenablePassport coverPassport = createCoverPassport();

		Animator openCovers = coverPassport.open();
		// The image swap runs from this listener when opening ends. replaceBackCoverImageResource
		// returns an animator that is started on its own, outside the instruction set.
		openCovers.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				coverPassport.replaceBackCoverImageResource(R.drawable.readid_svg_passport_cover_innerpage).start();
				// Raising the plain passport to elevation 1 lifts it above the elevation 0 it had
				// when the instruction started. The start listener below undoes this.
				plainPassport.setElevation(1.0f);
			}
		});

        // The close and both moves play together, in opposite directions: the covered passport
        // moves by -0.2 and the plain one by +0.2. The duration set on this set later applies to
        // all three children.
        AnimatorSet moveCovers = new AnimatorSet();
        moveCovers.playTogether(
			coverPassport.close(),
			coverPassport.moveHorizontal(-0.2f),
			plainPassport.moveHorizontal(0.2f)
		);

        // This resets the elevation at the start of every run, including replays. Otherwise the
        // value 1 set after the previous opening would remain.
        instruction.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				plainPassport.setElevation(0.0f);
			}
		});

        // Timeline: 1000 ms pause, 3000 ms opening, 3000 ms close-and-separate, then 1000 ms
        // pause, for 8000 ms in total.
        instruction.playSequentially(
			ValueAnimator.ofInt(1).setDuration(1000),
			openCovers.setDuration(3000),
			moveCovers.setDuration(3000),
			ValueAnimator.ofInt(1).setDuration(1000)
		);
    }

	@Override
	public void start() {
		super.start();

		setBottomTip(R.string.readid_carousel_general_remove_document_covers);
	}
}

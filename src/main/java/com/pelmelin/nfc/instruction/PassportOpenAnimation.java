/*
 * An openable passport whose inner page and back cover use fixed drawables. Its open animation
 * turns the front cover and the first page together to -180 degrees around Y. reset puts
 * rotations, elevations and the touch point pivot back to the closed state, so a replay starts
 * from a closed passport.
 */
package com.pelmelin.nfc.instruction;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;

import com.pelmelin.core.animations.AnimatableOpenablePassport;
import com.pelmelin.nfc.R;

/**
 * Container for an openable passport animation.
 */
public class PassportOpenAnimation extends AnimatableOpenablePassport {

	public PassportOpenAnimation(Context context) {
		super(context);
	}

	@Override
	protected void init(Context context) {
		super.init(context);
		setInitialPageImageResource(R.drawable.readid_svg_passport_front_inner);
		setInitialBackCoverImageResource(R.drawable.readid_svg_passport_back_barcode);
	}

	@Override
	public AnimatorSet open() {
		AnimatorSet set = new AnimatorSet();
		// While turning, the front cover's elevation drops from 3 to 1 and the page stays at 2.
		// After opening, the cover therefore lies below the page instead of above it.
		set.playTogether(
			ObjectAnimator.ofFloat(frontImage, ROTATION_Y, 0, -180),
			ObjectAnimator.ofFloat(frontImage, "elevation", 3, 1),
			ObjectAnimator.ofFloat(pageImage, ROTATION_Y, 0, -180),
			ObjectAnimator.ofFloat(pageImage, "elevation", 2, 2)
		);
		return set;
	}

	@Override
	protected void reset() {
		super.reset();

		// If any of these views is null, only super.reset() takes effect.
		if (null == frontImage || null == pageImage || null == touchPoint) return;

		frontImage.setElevation(3f);
		pageImage.setElevation(2f);
		// A pivot of (touchPointWidth / 2, touchPointWidth / 2) is the centre only when the touch
		// point is as tall as it is wide.
		touchPoint.setPivotX(touchPointWidth / 2.0f);
		touchPoint.setPivotY(touchPointWidth / 2.0f);
		frontImage.setRotationY(0f);
		pageImage.setRotationY(0f);
		touchPoint.setRotationY(0f);
	}
}

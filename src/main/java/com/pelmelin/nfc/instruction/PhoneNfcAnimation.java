/*
 * Extends the animatable phone with front and back images and a progress-coloured slide bar under
 * a translucent overlay. It also adds a sound icon and a checkmark icon, all placed in contentView
 * by init. onMeasure sizes the bar and overlay from the main image, and reset returns every added
 * view to its hidden start state, rotating the content when markFlipped was called. animateSound,
 * hide and show return animators that toggle these views for the page sequences. setNFCLocation
 * maps a DeviceNFCLocation to touch point offsets.
 */
package com.pelmelin.nfc.instruction;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.animations.AnimatablePhone;
import com.pelmelin.core.animations.TouchPointLocation;
import com.pelmelin.nfc.R;
import com.pelmelin.nfc.location.DeviceLocator;

import nl.galtatia.nfclocation.DeviceNFCLocation;

/**
 * Container for the animatable phone.
 */
public class PhoneNfcAnimation extends AnimatablePhone {

	// Tracks whether the animation represents a flipped phone.
	private boolean flipped;

	/**
	 * The icons are null until init gets past its early returns. The animators and reset check for
	 * null before using them.
	 */
	protected ImageView soundIcon;
	protected ImageView checkmarkIcon;

	/**
	 * The slide bar and its overlay share the progress colour. The overlay is drawn at alpha 0.6,
	 * and reset places the slide above it by elevation.
	 */
	protected View overlayView;
	protected View slideView;

	public PhoneNfcAnimation(Context context) {
		super(context);
	}

	/**
	 * The update listener makes the checkmark visible on frames while the animator runs. It
	 * therefore appears at the start, and the caller's duration only holds it on screen. Only
	 * reset hides it again.
	 */
	public AnimatorSet show() {
		ValueAnimator delay = ValueAnimator.ofInt(0);
		delay.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				if (animation.isRunning()) {
					if (checkmarkIcon != null) {
						checkmarkIcon.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		AnimatorSet set = new AnimatorSet();
		set.play(delay);
		return set;
	}

	/**
	 * The slide bar grows to full width: scale X goes from 0 to 1 while translation X goes from
	 * -w/2 to 0, both linear. With the default centre pivot, the left edge stays fixed. At half
	 * progress the scaled half-width is w/4 and the centre sits at -w/4, so the edge is at -w/2,
	 * the same as at the start.
	 */
	public Animator hide() {
		final ObjectAnimator moveRight = ObjectAnimator.ofFloat(slideView, TRANSLATION_X, 0);
		moveRight.setStartDelay(1);

		AnimatorSet set = new AnimatorSet();
		set.setInterpolator(new LinearInterpolator());
		set.playTogether(
			ObjectAnimator.ofFloat(slideView, SCALE_X, 0.0f, 1.0f),
			moveRight
		);
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				if (null != slideView && null != overlayView) {
					// The bar width is only known after onMeasure, so the start value is computed
					// here. For example, a width of 300 starts the slide at -150.
					moveRight.setFloatValues(-0.5f * slideView.getLayoutParams().width, 0);
					slideView.setVisibility(View.VISIBLE);
					overlayView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// End and cancel both hide the bar and overlay, so a run that is stopped does not
				// leave them showing.
				if (null != slideView && null != overlayView) {
					slideView.setVisibility(View.INVISIBLE);
					overlayView.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				if (null != slideView && null != overlayView) {
					slideView.setVisibility(View.INVISIBLE);
					overlayView.setVisibility(View.INVISIBLE);
				}
			}
		});
		return set;
	}

	/**
	 * The sound icon is visible from the start to the end or cancel of this set. The pages set its
	 * duration to 1000 ms.
	 */
	public Animator animateSound() {
		AnimatorSet set = new AnimatorSet();
		set.play(ValueAnimator.ofInt(1));
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				if (null != soundIcon) {
					soundIcon.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (null != soundIcon) {
					soundIcon.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				if (null != soundIcon) {
					soundIcon.setVisibility(View.INVISIBLE);
				}
			}
		});
		return set;
	}

	/**
	 * This only sets the flag, and reset applies it. Nothing here sets it back to false.
	 */
	public void markFlipped() {
		this.flipped = true;
	}

	@Override
	protected void init(Context context) {
		super.init(context);
		// If super.init left contentView or frontImage null, none of the extra views are created,
		// and every later method sees nulls and skips its work.
		if (null == contentView) return;
		if (null == frontImage) return;

		setInitialFrontImageResource(R.drawable.readid_svg_phone_front);
		setInitialBackImageResource(R.drawable.readid_svg_phone_back);

		slideView = new View(context);
		RelativeLayout.LayoutParams slideViewParams = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT
		);
		slideViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		slideView.setLayoutParams(slideViewParams);
		contentView.addView(slideView);

		overlayView = new View(context);
		RelativeLayout.LayoutParams overlayViewParams = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT
		);
		overlayViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		overlayView.setLayoutParams(overlayViewParams);
		contentView.addView(overlayView);

		final int progressColor = ReadIDData.getResourcesConfiguration().getProgressBarColor(context);
		slideView.setBackgroundColor(progressColor);
		overlayView.setBackgroundColor(progressColor);
		overlayView.setAlpha(0.6f);

		soundIcon = new ImageView(context);
		soundIcon.setAdjustViewBounds(true);
		soundIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Both icons take frontImage's LayoutParams object itself, so a size change on that object
		// applies to all three views.
		soundIcon.setLayoutParams(frontImage.getLayoutParams());
		soundIcon.setImageResource(R.drawable.readid_svg_sound);
		contentView.addView(soundIcon);

		checkmarkIcon = new ImageView(context);
		checkmarkIcon.setAdjustViewBounds(true);
		checkmarkIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		checkmarkIcon.setLayoutParams(frontImage.getLayoutParams());
		checkmarkIcon.setImageResource(R.drawable.readid_svg_checkmark);
		contentView.addView(checkmarkIcon);

		// This sets the initial touch point from the device NFC location. A page may call
		// setNFCLocation again to replace it.
		setNFCLocation(DeviceLocator.getDeviceNFCLocation(context));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (null == slideView || null == overlayView) return;

		// For example, a main image of 400 × 800 gives a bar of 300 × 16. Because reset sets scale
		// Y to 2, it is drawn 32 high.
		final int w = (int) (0.75f * mainImageWidth);
		final int h = (int) (0.02f * mainImageHeight);

		slideView.getLayoutParams().width = w;
		slideView.getLayoutParams().height = h;

		overlayView.getLayoutParams().width = w;
		overlayView.getLayoutParams().height = h;
	}

	@Override
	protected void reset() {
		super.reset();

		if (null == contentView) return;
		if (null == frontImage) return;
		if (null == touchPoint) return;
		if (null == slideView || null == overlayView) return;
		if (null == soundIcon) return;
		if (null == checkmarkIcon) return;

		// Scale X 0 keeps the bar at zero width until hide grows it. Elevation 2 over 1 puts the
		// slide above the overlay.
		slideView.setTranslationX(0.0f);
		slideView.setScaleX(0.0f);
		slideView.setScaleY(2.0f);
		slideView.setVisibility(View.INVISIBLE);
		overlayView.setVisibility(View.INVISIBLE);
		overlayView.setScaleY(2.0f);
		slideView.setElevation(2.0f);
		overlayView.setElevation(1.0f);

		soundIcon.setVisibility(View.INVISIBLE);
		soundIcon.setScaleX(0.5f);
		soundIcon.setScaleY(0.5f);
		// The sound icon sits at half scale, shifted right by one main image width and aligned to
		// the touch point's Y translation as it is at reset time.
		soundIcon.setTranslationX(mainImageWidth);
		soundIcon.setTranslationY(touchPoint.getTranslationY());

		checkmarkIcon.setElevation(2.0f);
		checkmarkIcon.setVisibility(View.INVISIBLE);
		checkmarkIcon.setScaleX(0.35f);
		checkmarkIcon.setScaleY(0.35f);

		// A flipped phone has its content rotated 180 degrees around Y. The front image goes to
		// elevation -1, below the touch point at 1.
		if (flipped) {
			contentView.setRotationY(180.0f);
			frontImage.setElevation(-1.0f);
			touchPoint.setElevation(1.0f);
		}
	}

	/**
	 * Move the touch point based on the given location.
	 *
	 * @param location Specifies where to move the PhoneTouchPoint.
	 */
	public void setNFCLocation(final DeviceNFCLocation location) {
		// The anonymous TouchPointLocation keeps location and switches on it each time an offset
		// is read, so location must not be null; switching on a null enum throws
		// NullPointerException. For example, FRONT_TOP_LEFT gives (-0.4, -0.86) and
		// BACK_MIDDLE_LEFT gives (0.4, 0). Any value not listed falls to the default of 0 in that
		// axis.
		setTouchPointLocation(new TouchPointLocation() {

			@Override
			public float getOffsetXPercentage() {
				switch (location) {
					case BACK_TOP_LEFT:
					case BACK_ABOVE_MIDDLE_LEFT:
					case BACK_MIDDLE_LEFT:
					case BACK_BOTTOM_LEFT: {
						return 0.4f;
					}
					case BACK_TOP_RIGHT:
					case BACK_ABOVE_MIDDLE_RIGHT:
					case BACK_MIDDLE_RIGHT:
					case BACK_BOTTOM_RIGHT:
					case FRONT_TOP_LEFT: {
						return -0.4f;
					}
					default: {
						return 0f;
					}
				}
			}

			@Override
			public float getOffsetYPercentage() {
				switch (location) {
					case BACK_TOP_LEFT:
					case BACK_TOP_RIGHT:
					case FRONT_TOP_LEFT:
					case BACK_TOP_MIDDLE: {
						return -0.86f;
					}
					case BACK_ABOVE_MIDDLE_LEFT:
					case BACK_ABOVE_MIDDLE_RIGHT:
					case BACK_ABOVE_MIDDLE: {
						return -0.65f;
					}
					case BACK_BOTTOM_LEFT:
					case BACK_BOTTOM_RIGHT:
					case BACK_BOTTOM_MIDDLE: {
						return 0.6f;
					}
					default: {
						return 0f;
					}
				}
			}
		});
	}
}

/*
 * Shows a phone coming to an opened passport. After a pause the passport opens, both touch points
 * blink, and the phone flips. Both objects then move so their touch points meet at the canvas
 * centre, and a sound and checkmark step ends the run. The NFC location, looked up once in init,
 * decides whether the phone starts flipped and which checkmark chain plays.
 */
package com.pelmelin.nfc.instruction;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;

import com.pelmelin.core.animations.AnimatableObject;
import com.pelmelin.core.animations.AnimatableOpenablePassport;
import com.pelmelin.nfc.R;
import com.pelmelin.nfc.location.DeviceLocator;

import nl.galtatia.nfclocation.DeviceNFCLocation;

/**
 * Container of animations for the PassportPhone instruction.
 * Phone coming to an (opened) passport and flipping.
 */
public class PassportPhonePage extends InstructionPage {

	public PassportPhonePage(Context context) {
		super(context);
	}

	private PhoneNfcAnimation createPhone(DeviceNFCLocation location) {
		PhoneNfcAnimation phone = new PhoneNfcAnimation(getContext());
		phone.setCanvasAlignment(AnimatableObject.CanvasAlignment.BOTTOM_RIGHT);
		phone.setContentScaleFactor(0.8f);

		// Every location except FRONT_TOP_LEFT marks the phone flipped. Its reset then turns the
		// content 180 degrees around Y before the sequence runs.
		if (location != DeviceNFCLocation.FRONT_TOP_LEFT) {
			phone.markFlipped();
		}

		addAnimatableObject(phone);

		return phone;
	}

	private AnimatableOpenablePassport createPassport() {
		AnimatableOpenablePassport passport = new PassportOpenAnimation(getContext());
		passport.setCanvasAlignment(AnimatableObject.CanvasAlignment.TOP_LEFT);
		passport.setContentScaleFactor(0.8f);

		passport.setTouchPointLocation(2.0f, 0.0f);

		addAnimatableObject(passport);

		return passport;
	}

	@Override
	protected void init(Context context) {
		super.init(context);

		DeviceNFCLocation location = DeviceLocator.getDeviceNFCLocation(context);

		AnimatableOpenablePassport passport = createPassport();
		PhoneNfcAnimation phone = createPhone(location);

		AnimatorSet touchPassport = new AnimatorSet();
		touchPassport.playTogether(
			phone.blinkTouchPoint(),
			passport.blinkTouchPoint()
		);

		AnimatorSet movePhone = new AnimatorSet();
		// Both objects call moveWithTouchPointToCanvasCenter with the same argument, so they head
		// for the same centre point at the same time.
		movePhone.playTogether(
			phone.moveWithTouchPointToCanvasCenter(0),
			passport.moveWithTouchPointToCanvasCenter(0)
		);

		AnimatorSet checkmark = new AnimatorSet();
		// FRONT_TOP_LEFT plays only the sound and a pause, 1000 + 3000 = 4000 ms. Every other
		// location adds the progress slide, a short gap and the checkmark, 1000 + 3000 + 300 +
		// 3000 = 7300 ms.
		if (location == DeviceNFCLocation.FRONT_TOP_LEFT) {
			checkmark.playSequentially(
				phone.animateSound().setDuration(1000),
				ValueAnimator.ofInt(1).setDuration(3000)
			);
		} else {
			checkmark.playSequentially(
				phone.animateSound().setDuration(1000),
				phone.hide().setDuration(3000),
				ValueAnimator.ofInt(1).setDuration(300),
				phone.show().setDuration(3000)
			);
		}

		// checkmark gets no duration here, so its children keep their own. The total is 1000 +
		// 3000 + 1000 + 3000 + 3000 + 4000 + 1 = 15001 ms for FRONT_TOP_LEFT, and 18301 ms for
		// other locations.
		instruction.playSequentially(
			ValueAnimator.ofInt(1).setDuration(1000),
			passport.open().setDuration(3000),
			touchPassport.setDuration(1000),
			phone.flipHorizontal(false).setDuration(3000),
			movePhone.setDuration(3000),
			checkmark,
			ValueAnimator.ofInt(1).setDuration(1)
		);
	}

	@Override
	public void start() {
		super.start();

		setBottomTip(R.string.readid_carousel_passport_last_page);
	}
}

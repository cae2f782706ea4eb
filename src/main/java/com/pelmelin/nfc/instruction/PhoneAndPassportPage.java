/*
 * Animates a passport opening and a phone flipping and moving until both touch points meet at the
 * canvas centre. It then plays a sound and, for any NFC location except FRONT_TOP_LEFT, a progress
 * slide and a checkmark. init reads the device NFC location once and uses it for the phone's
 * initial flip, its touch point position and the closing chain. Steps are wrapped in AnimatorSets
 * and chained on the inherited instruction set, and start shows the photo-page bottom tip.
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
 * Container of animations for the PhoneAndPassport instruction.
 * Passport opening and phone flipping.
 */
public class PhoneAndPassportPage extends InstructionPage {

	public PhoneAndPassportPage(Context context) {
		super(context);
	}

	private PhoneNfcAnimation createPhone(DeviceNFCLocation location) {
        PhoneNfcAnimation phone = new PhoneNfcAnimation(getContext());
        phone.setCanvasAlignment(AnimatableObject.CanvasAlignment.BOTTOM_RIGHT);
        phone.setContentScaleFactor(0.8f);

        // Any location other than FRONT_TOP_LEFT marks the phone flipped, so its reset rotates the
        // content 180 degrees around Y.
        if (location != DeviceNFCLocation.FRONT_TOP_LEFT) {
            phone.markFlipped();
        }

        // PhoneNfcAnimation.init already sets a touch point location. This call sets it again from
        // the location passed in, and the later call is the one that holds.
        phone.setNFCLocation(location);

		addAnimatableObject(phone);

		return phone;
	}

	private AnimatableOpenablePassport createPassport() {
        AnimatableOpenablePassport passport = new AnimatableOpenablePassport(getContext());
        passport.setCanvasAlignment(AnimatableObject.CanvasAlignment.TOP_LEFT);
        passport.setContentScaleFactor(0.8f);

		addAnimatableObject(passport);

		return passport;
	}

	@Override
	protected void init(Context context) {
		super.init(context);

		DeviceNFCLocation location = DeviceLocator.getDeviceNFCLocation(context);

		AnimatableOpenablePassport passport = createPassport();
		PhoneNfcAnimation phone = createPhone(location);

        AnimatorSet openPassport = new AnimatorSet();
        // The wrapping set has no duration of its own, so the opening keeps the 3000 ms set on it.
        openPassport.play(passport.open().setDuration(3000));

        AnimatorSet touchPassport = new AnimatorSet();
        // Both touch points blink together. The 1000 ms set later on this set applies to each
        // blink.
        touchPassport.playTogether(
			phone.blinkTouchPoint(),
			passport.blinkTouchPoint()
		);

        AnimatorSet flipPhone = new AnimatorSet();
        flipPhone.play(phone.flipHorizontal(false).setDuration(3000));

        AnimatorSet hidePassport = new AnimatorSet();

        AnimatorSet movePhone = new AnimatorSet();
        // Both moves target the canvas centre with the same argument, so the two touch points end
        // up at the same place.
        movePhone.playTogether(
			phone.moveWithTouchPointToCanvasCenter(0),
			passport.moveWithTouchPointToCanvasCenter(0)
		);

        AnimatorSet checkmark = new AnimatorSet();
        // FRONT_TOP_LEFT ends with the sound and a pause, 4000 ms. Every other location also shows
        // the progress slide and the checkmark, 1000 + 3000 + 300 + 3000 = 7300 ms.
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

        AnimatorSet i = this.instruction;
        // After the 1000 ms pause, the run is 3000 ms opening, 1000 ms blink, 3000 ms flip, 3000
        // ms move, then checkmark and 1 ms. That gives 15001 ms in total for FRONT_TOP_LEFT and
        // 18301 ms otherwise.
        i.playSequentially(
			ValueAnimator.ofInt(1).setDuration(1000),
			openPassport,
			touchPassport.setDuration(1000),
			hidePassport,
			flipPhone,
			movePhone.setDuration(3000),
			checkmark,
			ValueAnimator.ofInt(1).setDuration(1)
		);
	}

	@Override
	public void start() {
		super.start();

		setBottomTip(R.string.readid_carousel_passport_photo_page);
	}
}

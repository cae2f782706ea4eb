/*
 * Animates a document at the canvas top-left and a phone at the bottom-right, which blink their
 * touch points, flip, move together, play a sound, then hide and show the phone. init reads both
 * NFC locations from DeviceLocator and the document type from ReadIDData, defaulting to passport.
 * These choose the document class, which object flips, the elevation, and whether an opening
 * passport and centring step are added. start shows the touch-to-read tip, and a listener swaps in
 * the hold-together tip once the sound finishes.
 */
package com.pelmelin.nfc.instruction;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.animations.AnimatableDocument;
import com.pelmelin.core.animations.AnimatableDriversLicense;
import com.pelmelin.core.animations.AnimatableIdCard;
import com.pelmelin.core.animations.AnimatableObject;
import com.pelmelin.core.animations.AnimatablePassport;
import com.pelmelin.core.animations.InstructionView;
import com.pelmelin.core.animations.TouchPointLocation;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.nfc.R;
import com.pelmelin.nfc.location.DeviceLocator;

import nl.galtatia.nfclocation.DeviceNFCLocation;
import nl.galtatia.nfclocation.DocNFCLocation;

public class TouchToReadInstruction extends InstructionView {

	public TouchToReadInstruction(Context context) {
		super(context);
	}

	@Override
	protected void init(Context context) {
		super.init(context);

		final DocNFCLocation docNFCLocation = DeviceLocator.getDocNFCLocation(context);
		final InternalDocumentType documentType = ReadIDData.getInternalDocumentType() != null ? ReadIDData.getInternalDocumentType() : InternalDocumentType.PASSPORT;
		final AnimatableDocument document;
		switch (documentType) {
		case ID_CARD:
			document = createIdCard(docNFCLocation);
			break;
		case DRIVERS_LICENSE:
			document = createDriversLicense(docNFCLocation);
			break;
		case PASSPORT:
		default:
			document = createPassport(docNFCLocation);
		}
		// The document is pinned top-left here, and createPhone pins the phone bottom-right, so
		// the two begin apart.
		document.setCanvasAlignment(AnimatableObject.CanvasAlignment.TOP_LEFT);

		final DeviceNFCLocation deviceNFCLocation = DeviceLocator.getDeviceNFCLocation(context);
		final PhoneNfcAnimation phone = createPhone(deviceNFCLocation, docNFCLocation);

		// open, flipDoc and flipPhone start empty and are filled only by the branches below. An
		// unfilled set still sits in the sequence but shows nothing.
		AnimatorSet open = new AnimatorSet();
		AnimatorSet blinkDoc = new AnimatorSet();
		blinkDoc.playTogether(phone.blinkTouchPoint(), document.blinkTouchPoint());
		AnimatorSet flipDoc = new AnimatorSet();
		AnimatorSet flipPhone = new AnimatorSet();

		AnimatorSet moveTogetherAndFlip = new AnimatorSet();
		moveTogetherAndFlip.playTogether(
				phone.moveWithTouchPointHalfwayTo(document),
				document.moveWithTouchPointHalfwayTo(phone)
				);

		// The exclusion of inner-back-middle matches the remap in createPhone, which treats that
		// pairing as BACK_TOP_RIGHT. In that case the phone flips instead.
		if (deviceNFCLocation == DeviceNFCLocation.FRONT_TOP_LEFT && docNFCLocation != DocNFCLocation.PASSPORT_INNER_BACK_MIDDLE) {
			// keep the phone behind the document and flip the passport instead:
			phone.setElevation(-1f);

			// Only a passport flips. An ID card or licence in this branch flips nothing.
			if (documentType == InternalDocumentType.PASSPORT) {
				flipDoc.play(document.flipHorizontal(true).setDuration(3000));
			}
		} else {
			// flip phone:
			flipPhone.play(phone.flipHorizontal(false).setDuration(3000));
		}

		// Only createPassport builds a PassportOpenAnimation, and only for an inner-back-middle
		// chip. That case adds the 3000 ms opening and also moves both touch points to the canvas
		// centre, alongside the halfway moves.
		if (document instanceof PassportOpenAnimation) {
			open.play(((PassportOpenAnimation) document).open().setDuration(3000));

			// center everything:
			moveTogetherAndFlip.playTogether(
							phone.moveWithTouchPointToCanvasCenter(0),
							document.moveWithTouchPointToCanvasCenter(0)
					);
		}
		// Once the sound ends, the top tip changes from touch-to-read to hold-together.
		Animator sound = phone.animateSound();
		sound.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				setTopTip(R.string.readid_hold_together);
			}
		});

		// For example, an open passport with a back antenna runs 1000 + 3000 (open) + 1000 + 3000
		// (phone flip) + 3000 + 1000 + 3000 + 300 + 3000 + 1 = 18301 ms. flipDoc is empty in that
		// case.
		instruction.playSequentially(
				ValueAnimator.ofInt(1).setDuration(1000),
				open,
				blinkDoc.setDuration(1000),
				flipDoc,
				flipPhone,
				moveTogetherAndFlip.setDuration(3000),
				sound.setDuration(1000),
				phone.hide().setDuration(3000),
				ValueAnimator.ofInt(1).setDuration(300),
				phone.show().setDuration(3000),
				ValueAnimator.ofInt(1).setDuration(1)
				);
	}

	@Override
	public void start() {
		super.start();
		setTopTip(R.string.readid_touch_to_read);
	}

	/**
	 * The open passport is scaled to 0.8, the same factor createPhone uses for this chip location,
	 * so the two sizes stay in proportion.
	 */
	private AnimatableDocument createPassport(DocNFCLocation docNFCLocation) {
		final AnimatablePassport document;
		if (docNFCLocation == DocNFCLocation.PASSPORT_INNER_BACK_MIDDLE) {
			document = new PassportOpenAnimation(getContext());
			document.setContentScaleFactor(0.8f);
		} else {
			document = new AnimatablePassport(getContext());
		}
		document.setTouchPointLocation(touchPointFor(docNFCLocation));
		addAnimatableObject(document);
		return document;
	}

	private AnimatableDocument createDriversLicense(DocNFCLocation docNFCLocation) {
		final AnimatableDriversLicense document = new AnimatableDriversLicense(getContext());
		document.setTouchPointLocation(touchPointFor(docNFCLocation));
		addAnimatableObject(document);
		return document;
	}

	private AnimatableDocument createIdCard(DocNFCLocation docNFCLocation) {
		final AnimatableIdCard document = new AnimatableIdCard(getContext());
		document.setTouchPointLocation(touchPointFor(docNFCLocation));
		addAnimatableObject(document);
		return document;
	}

	/**
	 * All three document kinds share this mapping. An inner-back-middle chip gives X = 2, a
	 * front-low chip gives Y = 0.4, and every other location gives (0, 0).
	 */
	private TouchPointLocation touchPointFor(final DocNFCLocation docNFCLocation) {
		return new TouchPointLocation() {
			@Override
			public float getOffsetXPercentage() {
				switch (docNFCLocation) {
					case PASSPORT_INNER_BACK_MIDDLE:
						return 2f;
					default:
						return 0f;
				}
			}
			@Override
			public float getOffsetYPercentage() {
				switch (docNFCLocation) {
					case PASSPORT_FRONT_LOW:
						return 0.4f;
					default:
						return 0.00f;
				}
			}
		};
	}

	private PhoneNfcAnimation createPhone(DeviceNFCLocation deviceNFCLocation, DocNFCLocation docNFCLocation) {
		// FRONT_TOP_LEFT is rewritten as BACK_TOP_RIGHT for the open passport, so the phone is set
		// up as a back-antenna device.
		if (deviceNFCLocation == DeviceNFCLocation.FRONT_TOP_LEFT && docNFCLocation == DocNFCLocation.PASSPORT_INNER_BACK_MIDDLE) {
			deviceNFCLocation = DeviceNFCLocation.BACK_TOP_RIGHT;
		}

		final PhoneNfcAnimation phone = new PhoneNfcAnimation(getContext());
		phone.setCanvasAlignment(AnimatableObject.CanvasAlignment.BOTTOM_RIGHT);
		if (docNFCLocation == DocNFCLocation.PASSPORT_INNER_BACK_MIDDLE) {
			// This matches the 0.8 scale set on the open passport in createPassport.
			phone.setContentScaleFactor(0.8f);
		}

		// After the remap, every location other than FRONT_TOP_LEFT starts marked flipped.
		if (deviceNFCLocation != DeviceNFCLocation.FRONT_TOP_LEFT) {
			phone.markFlipped();
		}

		phone.setNFCLocation(deviceNFCLocation);
		addAnimatableObject(phone);
		return phone;
	}
}

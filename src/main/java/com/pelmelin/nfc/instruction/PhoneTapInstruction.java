/*
 * Animates a phone moving onto an identity document until their touch points meet, then swaps the
 * phone's front image twice to show a read and then a check. init takes the document type from
 * ReadIDData, falling back to passport when none is set, and builds the matching side-view
 * document. It then builds the phone, whose touch point offsets come from the device NFC location
 * reported by DeviceLocator, and chains the timed steps into the inherited instruction set. start
 * shows a tip for the document type, and a listener replaces it with a general keep-still tip once
 * the approach ends.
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
import com.pelmelin.core.animations.AnimatablePassport;
import com.pelmelin.core.animations.AnimatablePhone;
import com.pelmelin.core.animations.TouchPointLocation;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.nfc.R;
import com.pelmelin.nfc.location.DeviceLocator;

import nl.galtatia.nfclocation.DeviceNFCLocation;
import nl.galtatia.nfclocation.DocNFCLocation;

public class PhoneTapInstruction extends InstructionPage {

	public PhoneTapInstruction(Context context) {
		super(context);
	}

	@Override
	protected void init(Context context) {
		super.init(context);

		// A null type is drawn as a passport, and start applies the same fallback so the tip text
		// matches the drawing.
		final InternalDocumentType documentType = ReadIDData.getInternalDocumentType() != null ? ReadIDData.getInternalDocumentType() : InternalDocumentType.PASSPORT;
		final AnimatableDocument document;
		// PASSPORT falls through to default, so any unlisted type also gets the passport drawing.
		switch (documentType) {
		case ID_CARD:
			document = createIdCard(context);
			break;
		case DRIVERS_LICENSE:
			document = createDriversLicense(context);
			break;
		case PASSPORT:
		default:
			document = createPassport(context);
		}

		// The phone is built after the document, so it is added to the page second and can target
		// the finished document.
		final AnimatablePhone phone = createPhone(context);
		AnimatorSet approach = phone.moveWithTouchPointTo(document);
		// This fires only when the approach finishes, overwriting the document-specific tip that
		// start set.
		approach.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				setBottomTip(R.string.readid_carousel_general_keep_still);
			}
		});

		// The ofInt(1) animators change nothing and only hold time. The steps are a 100 ms pause,
		// a 2000 ms approach, a 500 ms pause, 3000 ms of the read image, 2000 ms of the check
		// image and a 1 ms tail, 7601 ms in all.
		instruction.playSequentially(
				ValueAnimator.ofInt(1).setDuration(100),
				approach.setDuration(2000),
				ValueAnimator.ofInt(1).setDuration(500),
				phone.replaceFrontImageResource(R.drawable.readid_svg_phone_front_sideview_read).setDuration(3000),
				phone.replaceFrontImageResource(R.drawable.readid_svg_phone_front_sideview_check).setDuration(2000),
				ValueAnimator.ofInt(1).setDuration(1)
				);
	}

	@Override
	public void start() {
		super.start();
		// This uses the same null-to-passport fallback as init, so the tip always names the
		// document that is drawn.
		InternalDocumentType documentType = ReadIDData.getInternalDocumentType() != null ? ReadIDData.getInternalDocumentType() : InternalDocumentType.PASSPORT;
		switch (documentType) {
		case ID_CARD:
			setBottomTip(R.string.readid_carousel_id_card_keep);
			break;
		case DRIVERS_LICENSE:
			setBottomTip(R.string.readid_carousel_drivers_license_keep);
			break;
		case PASSPORT:
		default:
			setBottomTip(R.string.readid_carousel_passport_keep);
			break;
		}
	}

	/**
	 * The phone is drawn at 60% width and shifted 7% left and 20% up. Its touch point has zero
	 * width and is placed only by the offsets below.
	 */
	private AnimatablePhone createPhone(final Context context) {
		final AnimatablePhone phone = new AnimatablePhone(context);
		phone.setInitialFrontImageResource(R.drawable.readid_svg_phone_front_sideview);
		phone.setInitialImageWidthPercentage(0.60f);

		phone.setInitialTranslationXPercentage(-0.07f);
		phone.setInitialTranslationYPercentage(-0.20f);

		phone.setInitialTouchPointWidthPercentage(0);
		// The location is read once here. The anonymous object captures it and switches on it each
		// time an offset is asked for.
		final DeviceNFCLocation location = DeviceLocator.getDeviceNFCLocation(context);
		phone.setTouchPointLocation(new TouchPointLocation() {
			@Override
			public float getOffsetXPercentage() {
				// The X offset follows the antenna's column and row. For example, BACK_TOP_RIGHT
				// and FRONT_TOP_LEFT both give 0.85, every bottom location gives -0.40, and any
				// unlisted location gives 0.
				switch (location) {
				case BACK_TOP_LEFT:
					return 0.65f;
				case BACK_TOP_MIDDLE:
					return 0.75f;
				case BACK_TOP_RIGHT:
				case FRONT_TOP_LEFT:
					return 0.85f;
				case BACK_ABOVE_MIDDLE_LEFT:
					return 0.40f;
				case BACK_ABOVE_MIDDLE:
					return 0.50f;
				case BACK_ABOVE_MIDDLE_RIGHT:
					return 0.60f;
				case BACK_MIDDLE_LEFT:
					return -0.10f;
				case BACK_MIDDLE_RIGHT:
					return 0.10f;
				case BACK_BOTTOM_LEFT:
				case BACK_BOTTOM_MIDDLE:
				case BACK_BOTTOM_RIGHT:
					return -0.40f;
				default:
					return 0f;
				}
			}
			@Override
			public float getOffsetYPercentage() {
				// Left-side locations give 0.5, right-side ones and FRONT_TOP_LEFT give -0.6, and
				// the rest give -0.15. So BACK_TOP_MIDDLE resolves to (0.75, -0.15).
				switch (location) {
				case BACK_TOP_LEFT:
				case BACK_ABOVE_MIDDLE_LEFT:
				case BACK_MIDDLE_LEFT:
				case BACK_BOTTOM_LEFT:
					return 0.5f;
				case BACK_TOP_RIGHT:
				case FRONT_TOP_LEFT:
				case BACK_ABOVE_MIDDLE_RIGHT:
				case BACK_MIDDLE_RIGHT:
				case BACK_BOTTOM_RIGHT:
					return -0.6f;
				default:
					return -0.15f;
				}
			}
		});
		addAnimatableObject(phone);
		return phone;
	}

	/**
	 * This matches createIdCard apart from the class and drawing: 35% width, shifted 7% right, no
	 * back image, and a zero-width touch point at (0, -0.2).
	 */
	private AnimatableDocument createDriversLicense(final Context context) {
		final AnimatableDriversLicense document = new AnimatableDriversLicense(context);
		document.setInitialFrontImageResource(R.drawable.readid_svg_drivers_license_front_sideview);
		document.setInitialBackImageResource(0);

		document.setInitialImageWidthPercentage(0.35f);
		document.setInitialTranslationXPercentage(0.07f);

		document.setInitialTouchPointWidthPercentage(0);
		document.setTouchPointLocation(0f, -0.2f);
		addAnimatableObject(document);
		return document;
	}

	private AnimatableDocument createIdCard(final Context context) {
		final AnimatableIdCard document = new AnimatableIdCard(context);
		document.setInitialFrontImageResource(R.drawable.readid_svg_id_card_front_sideview);
		document.setInitialBackImageResource(0);

		document.setInitialImageWidthPercentage(0.35f);
		document.setInitialTranslationXPercentage(0.07f);

		document.setInitialTouchPointWidthPercentage(0);
		document.setTouchPointLocation(0f, -0.2f);
		addAnimatableObject(document);
		return document;
	}

	private AnimatableDocument createPassport(final Context context) {
		// Both the document and the device locations are needed, because the passport's shift
		// depends on the two together.
		final DocNFCLocation docNFCLocation = DeviceLocator.getDocNFCLocation(context);
		final DeviceNFCLocation deviceNFCLocation = DeviceLocator.getDeviceNFCLocation(context);
		final AnimatablePassport document = new AnimatablePassport(context);

		// The open layout is used only for an inner-back-middle chip: half width, the open
		// drawing, and the touch point low at (0, 0.65).
		if (docNFCLocation == DocNFCLocation.PASSPORT_INNER_BACK_MIDDLE) {
			document.setInitialImageWidthPercentage(0.5f);
			document.setInitialFrontImageResource(R.drawable.readid_svg_passport_front_sideview_open);
			document.setTouchPointLocation(0f, 0.65f);
		} else {
			document.setInitialImageWidthPercentage(0.6f);
			document.setInitialFrontImageResource(R.drawable.readid_svg_passport_front_sideview);
			// A front-low chip moves the touch point left to -0.3. Any other chip keeps it centred
			// at 0.
			document.setTouchPointLocation(docNFCLocation == DocNFCLocation.PASSPORT_FRONT_LOW ? -0.3f : 0.0f, -0.2f);
		}
		document.setInitialBackImageResource(0);

		document.setInitialTouchPointWidthPercentage(0);
		// 0.07 is the default shift, and the block below may overwrite it.
		document.setInitialTranslationXPercentage(0.07f);
		// A front-low passport paired with a device antenna in a top or above-middle row is
		// shifted further, to 0.17. Every other pairing keeps 0.07.
		if (docNFCLocation == DocNFCLocation.PASSPORT_FRONT_LOW) {
			switch (deviceNFCLocation) {
			case BACK_TOP_LEFT:
			case BACK_TOP_MIDDLE:
			case BACK_TOP_RIGHT:
			case BACK_ABOVE_MIDDLE_LEFT:
			case BACK_ABOVE_MIDDLE:
			case BACK_ABOVE_MIDDLE_RIGHT:
				document.setInitialTranslationXPercentage(0.17f);
				break;
			default:
				break;
			}
		}
		addAnimatableObject(document);
		return document;
	}
}

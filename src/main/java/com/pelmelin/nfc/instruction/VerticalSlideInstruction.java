/*
 * Animates a side-view document sliding vertically past a fixed side-view phone and back to its
 * start. init takes the document type from ReadIDData, defaulting to passport. The type picks the
 * document drawing, the phone's horizontal shift and scale, and the slide distance deltaY, and for
 * passports the chip location from DeviceLocator refines these. start only sets the
 * slide-up-and-down tip.
 */
package com.pelmelin.nfc.instruction;

import android.animation.ValueAnimator;
import android.content.Context;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.animations.AnimatableSimpleObject;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.nfc.R;
import com.pelmelin.nfc.location.DeviceLocator;

import nl.galtatia.nfclocation.DocNFCLocation;

public class VerticalSlideInstruction extends InstructionPage {

	public VerticalSlideInstruction(Context context) {
		super(context);
	}

	@Override
	protected void init(Context context) {
		super.init(context);

		final AnimatableSimpleObject phone = createPhoneVertical(context);

		// 0.46 holds for ID cards and licences. A passport lowers it to 0.38, or to 0.28 when the
		// chip is inner-back-middle.
		float deltaY = 0.46f;
		final AnimatableSimpleObject document;
		final InternalDocumentType documentType = ReadIDData.getInternalDocumentType() != null ? ReadIDData.getInternalDocumentType() : InternalDocumentType.PASSPORT;
		switch (documentType) {
		case ID_CARD:
			document = createIdCardVertical(context);
			phone.setInitialTranslationXPercentage(0.02f);
			phone.setContentScaleFactor(1.00f);
			break;
		case DRIVERS_LICENSE:
			document = createDriversLicenseVertical(context);
			phone.setInitialTranslationXPercentage(0.02f);
			phone.setContentScaleFactor(1.00f);
			break;
		case PASSPORT:
		default:
			// The chip location is looked up only for passports, because only the passport drawing
			// and distances depend on it.
			DocNFCLocation docNFCLocation = DeviceLocator.getDocNFCLocation(context);
			document = createPassportVertical(context, docNFCLocation);
			deltaY = 0.38f;
			if (docNFCLocation == DocNFCLocation.PASSPORT_INNER_BACK_MIDDLE) {
				deltaY = 0.28f;
				// The open passport is wider, so the phone is shifted further right (0.09) and
				// shrunk to 0.75.
				phone.setInitialTranslationXPercentage(0.09f);
				phone.setContentScaleFactor(0.75f);
			} else {
				phone.setInitialTranslationXPercentage(0.01f);
				phone.setContentScaleFactor(1.00f);
			}
			break;
		}

		// The create methods do not register their objects, so both are added here, the document
		// first.
		addAnimatableObject(document);
		addAnimatableObject(phone);

		// The second move uses -deltaY, so the document ends where it started. For an ID card that
		// is +0.46 then -0.46. The whole cycle is 100 + 7000 + 7000 + 1 = 14101 ms.
		instruction.playSequentially(
				ValueAnimator.ofInt(1).setDuration(100),
				document.moveVertical(deltaY).setDuration(7000),
				document.moveVertical(-deltaY).setDuration(7000),
				ValueAnimator.ofInt(1).setDuration(1)
				);
	}

	@Override
	public void start() {
		super.start();
		setBottomTip(R.string.readid_carousel_general_slide_up_down);
	}

	/**
	 * The open drawing is wider (0.28 against 0.20) and sits lower (-0.10 against -0.18) than the
	 * closed one.
	 */
	private AnimatableSimpleObject createPassportVertical(final Context context, final DocNFCLocation docNFCLocation) {
		final AnimatableSimpleObject document;
		if (docNFCLocation == DocNFCLocation.PASSPORT_INNER_BACK_MIDDLE) {
			document = new AnimatableSimpleObject(context);
			document.setInitialFrontImageResource(R.drawable.readid_svg_passport_front_vertical_sideview_open);
			document.setInitialImageWidthPercentage(0.28f);
			document.setInitialTranslationYPercentage(-0.10f);
		} else {
			document = new AnimatableSimpleObject(context);
			document.setInitialFrontImageResource(R.drawable.readid_svg_passport_front_vertical_sideview);
			document.setInitialImageWidthPercentage(0.20f);
			document.setInitialTranslationYPercentage(-0.18f);
		}
		return document;
	}

	/**
	 * This sizing and offset match createIdCardVertical: 21% width, 28% up.
	 */
	private AnimatableSimpleObject createDriversLicenseVertical(final Context context) {
		final AnimatableSimpleObject document = new AnimatableSimpleObject(context);
		document.setInitialFrontImageResource(R.drawable.readid_svg_drivers_license_front_vertical_sideview);
		document.setInitialImageWidthPercentage(0.21f);
		document.setInitialTranslationYPercentage(-0.28f);
		return document;
	}

	private AnimatableSimpleObject createIdCardVertical(final Context context) {
		final AnimatableSimpleObject document = new AnimatableSimpleObject(context);
		document.setInitialFrontImageResource(R.drawable.readid_svg_id_card_front_vertical_sideview);
		document.setInitialImageWidthPercentage(0.21f);
		document.setInitialTranslationYPercentage(-0.28f);
		return document;
	}

	/**
	 * Only the drawing and width are set here. init sets the phone's horizontal shift and scale
	 * once the document type is known.
	 */
	private AnimatableSimpleObject createPhoneVertical(final Context context) {
		AnimatableSimpleObject result = new AnimatableSimpleObject(context);
		result.setInitialFrontImageResource(R.drawable.readid_svg_phone_front_vertical_sideview);
		result.setInitialImageWidthPercentage(0.20f);
		return result;
	}
}

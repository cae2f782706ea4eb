/*
 * Builds an instruction page that blinks a touch point on either an ID card or a passport, picking
 * the document from the type held in ReadIDData. init creates the chosen document, sets its touch
 * point image, width and location, and registers it with addAnimatableObject. It then fills the
 * inherited instruction AnimatorSet with a fixed chain of fades and pauses. start shows the
 * check-symbol bottom tip after the base class has started.
 */
package com.pelmelin.nfc.instruction;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.animations.AnimatableDocument;
import com.pelmelin.core.animations.AnimatableIdCard;
import com.pelmelin.core.animations.AnimatablePassport;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.nfc.R;

/**
 * Container of animations for the DocumentTouchPoint instruction.
 * DocumentTouchPoint animation of an ID card or a passport.
 */
public class DocumentTouchPointPage extends InstructionPage {

	public DocumentTouchPointPage(Context context) {
		super(context);
	}

	private AnimatableIdCard createIdCard(Context context) {
		AnimatableIdCard document = new AnimatableIdCard(context);
		document.setInitialTouchPointWidthPercentage(0.2f);
		document.setInitialTouchPointImageResource(R.drawable.readid_touch_point_oval_red);
		document.setTouchPointLocation(0.31f, -0.5f);

		addAnimatableObject(document);

		return document;
	}

	private AnimatablePassport createPassport(Context context) {
		AnimatablePassport document = new AnimatablePassport(context);

		document.setInitialTouchPointImageResource(R.drawable.readid_touch_point_oval_green);
		document.setInitialTouchPointWidthPercentage(0.2f);

		document.setTouchPointLocation(0f, 0.7f);

		addAnimatableObject(document);

		return document;
	}

	@Override
	protected void init(Context context) {
		super.init(context);

		InternalDocumentType documentType = ReadIDData.getInternalDocumentType();
		// A null type falls back to PASSPORT. Any type other than ID_CARD, null included,
		// therefore gets the passport.
		documentType = documentType != null ? documentType : InternalDocumentType.PASSPORT;

		AnimatableDocument document;
		if (documentType == InternalDocumentType.ID_CARD) {
			document = createIdCard(context);
		} else {
			document = createPassport(context);
		}

		// ValueAnimator.ofInt(1) has no listener, so each one only pauses the chain. The 1 ms
		// fade-out hides the touch point almost at once, and the three fades in and out then blink
		// it. The timeline is 1 + 1000 + 500 × 9 + 2000 = 7501 ms. The touch point ends visible.
		AnimatorSet i = this.instruction;
		i.playSequentially(
			document.fadeOutTouchPoint().setDuration(1),
			ValueAnimator.ofInt(1).setDuration(1000),
			document.fadeInTouchPoint().setDuration(500),

			ValueAnimator.ofInt(1).setDuration(500),
			document.fadeOutTouchPoint().setDuration(500),
			ValueAnimator.ofInt(1).setDuration(500),
			document.fadeInTouchPoint().setDuration(500),
			ValueAnimator.ofInt(1).setDuration(500),

			document.fadeOutTouchPoint().setDuration(500),
			ValueAnimator.ofInt(1).setDuration(500),
			document.fadeInTouchPoint().setDuration(500),

			ValueAnimator.ofInt(1).setDuration(2000)
		);
	}

	@Override
	public void start() {
		super.start();

		setBottomTip(R.string.readid_carousel_general_check_symbol);
	}
}

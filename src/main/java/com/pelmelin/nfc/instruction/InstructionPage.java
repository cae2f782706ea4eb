/*
 * Base class for the instruction pages. init leaves the page invisible, and show and hide pair
 * start or stop with a visibility change. Each returns early when the page is already in the
 * target state, so repeated calls neither restart nor stop it twice.
 */
package com.pelmelin.nfc.instruction;

import android.content.Context;
import android.view.View;

import com.pelmelin.core.animations.InstructionView;

// Container of animations for NFC instructions
public abstract class InstructionPage extends InstructionView {

	public InstructionPage(Context context) {
		super(context);
	}

	public void show() {
		if (getVisibility() == View.VISIBLE) {
			return;
		}

		start();
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		if (getVisibility() == View.INVISIBLE) {
			return;
		}

		stop();
		setVisibility(View.INVISIBLE);
	}

	@Override
	protected void init(Context context) {
		super.init(context);
		setVisibility(View.INVISIBLE);
	}
}

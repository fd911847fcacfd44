package com.elvalio.itelmobiledialer.dialer;

import android.animation.Animator;
import android.view.View;

/**
 * End of the keypad's closing animation: the keypad leaves the layout. The animator keeps this
 * listener for the next (opening) animation too, so a keypad shown again meanwhile stays.
 */
final class KeyPadHideListener implements Animator.AnimatorListener {
	private final CallFrameGUIActivity activity;

	KeyPadHideListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		if (!activity.keyPadVisible) {
			activity.keyPad.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationStart(Animator animation) {
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}
}

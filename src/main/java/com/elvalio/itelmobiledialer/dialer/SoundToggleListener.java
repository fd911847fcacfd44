package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/**
 * The call screen's sound button: its state goes to CallFrameGUIActivity.toggleSound.
 */
final class SoundToggleListener implements CompoundButton.OnCheckedChangeListener {
	private final CallFrameGUIActivity activity;

	SoundToggleListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		CallFrameGUIActivity.toggleSound(activity, checked);
	}
}

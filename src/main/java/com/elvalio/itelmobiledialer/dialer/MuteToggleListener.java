package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/**
 * The call screen's mute button: its state goes to CallFrameGUIActivity.toggleMute.
 */
final class MuteToggleListener implements CompoundButton.OnCheckedChangeListener {
	private final CallFrameGUIActivity activity;

	MuteToggleListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		CallFrameGUIActivity.toggleMute(activity, checked);
	}
}

package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/**
 * The call screen's speaker button: its state goes to CallFrameGUIActivity.toggleSpeaker.
 */
final class SpeakerToggleListener implements CompoundButton.OnCheckedChangeListener {
	private final CallFrameGUIActivity activity;

	SpeakerToggleListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		CallFrameGUIActivity.toggleSpeaker(activity, checked);
	}
}

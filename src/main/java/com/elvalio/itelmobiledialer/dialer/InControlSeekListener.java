package com.elvalio.itelmobiledialer.dialer;

import android.widget.SeekBar;

/**
 * The in level seek bar of the call screen: the label of the new level is highlighted in place of
 * the previous one.
 */
class InControlSeekListener implements SeekBar.OnSeekBarChangeListener {
	private final CallFrameGUIActivity activity;

	InControlSeekListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		CallFrameGUIActivity.resetSeekBarLabel(activity, bar);
		CallFrameGUIActivity.highlightSeekBarLabel(activity, bar, progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
	}
}

/*
 * Passes every checked-state change of the bluetooth toggle to CallFrameGUIActivity's static
 * handler, together with the activity given at construction.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/**
 * The call screen's bluetooth button: its state goes to CallFrameGUIActivity.toggleBluetooth.
 */
final class BluetoothToggleListener implements CompoundButton.OnCheckedChangeListener {
	private final CallFrameGUIActivity activity;

	BluetoothToggleListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		CallFrameGUIActivity.toggleBluetooth(activity, checked);
	}
}

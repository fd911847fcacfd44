/*
 * Closes its dialog, then launches the system wireless settings, with the held RootActivity
 * serving only as the launching context.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Connect on the no-network dialog: the phone's wireless settings open.
 */
final class NetworkConnectListener implements DialogInterface.OnClickListener {
	private final RootActivity activity;

	NetworkConnectListener(RootActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// Plain startActivity, unlike the credentials dialog's startActivityForResult, so
		// RootActivity.onActivityResult gets nothing back when the user returns.
		activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}
}

package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/**
 * Work offline on the no-network dialog: the dialog closes and the app stays as it is.
 */
final class NetworkOfflineListener implements DialogInterface.OnClickListener {
	private final RootActivity activity;

	NetworkOfflineListener(RootActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}

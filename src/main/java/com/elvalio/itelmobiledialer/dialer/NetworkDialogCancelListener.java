package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/**
 * Back on the no-network dialog: the same as work offline.
 */
final class NetworkDialogCancelListener implements DialogInterface.OnCancelListener {
	private final RootActivity activity;

	NetworkDialogCancelListener(RootActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
	}
}

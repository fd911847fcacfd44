package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/**
 * OK on the operator-code-changed dialog: the dialer restarts its SIP provider with the new settings.
 */
final class OpCodeChangedOkListener implements DialogInterface.OnClickListener {
	private final RootActivity activity;

	OpCodeChangedOkListener(RootActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.restartSipProvider();
	}
}

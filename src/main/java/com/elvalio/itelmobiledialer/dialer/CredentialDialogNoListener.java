package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/**
 * No on the missing-credentials dialog: the dialog closes and the dialer stays unregistered.
 */
final class CredentialDialogNoListener implements DialogInterface.OnClickListener {
	private final RootActivity activity;

	CredentialDialogNoListener(RootActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}

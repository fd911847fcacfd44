package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/**
 * Back on the missing-credentials dialog: the same as No.
 */
final class CredentialDialogCancelListener implements DialogInterface.OnCancelListener {
	private final RootActivity activity;

	CredentialDialogCancelListener(RootActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
	}
}

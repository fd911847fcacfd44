package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Yes on the missing-credentials dialog: the settings screen opens for the username and password,
 * as at start (its result comes back to RootActivity.onActivityResult as 100010).
 */
final class CredentialDialogYesListener implements DialogInterface.OnClickListener {
	private final RootActivity activity;

	CredentialDialogYesListener(RootActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		Intent showSettings = new Intent(activity, SettingsActivity.class);
		showSettings.putExtra("started_from", "root_check_for_settings");
		activity.startActivityForResult(showSettings, 100010);
	}
}

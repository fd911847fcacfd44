/*
 * onCreate and onNewIntent both go through show(), so a newer message replaces the one on screen.
 * show() picks a title and marks a push message read. It then dismisses any earlier dialog without
 * letting that dismissal finish the activity, and builds OK plus an optional Open button. Any
 * later dismissal of the new dialog finishes the activity.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.hellopak_46013.R;

import data.local.db.messages.MessageDatabase;

/**
 * Shows one message over whatever is on screen, started with the extras KEY_DIALOG_TYPE (a
 * DialogType), KEY_DIALOG_MESSAGE, KEY_DIALOG_TITLE (else a title by type) and KEY_DIALOG_LINK
 * (optional: an Open button views it). The activity finishes when the dialog goes away. A push
 * message counts as read once shown.
 */
public class DialogActivity extends BaseActivity {

    /**
     * The type chooses the fallback title, and MESSAGE_FROM_FCM also marks the message read.
     */
    public enum DialogType {
        MESSAGE_FROM_FCM,
        CALL_LIMIT_EXCEED,
        SIP_REGISTRATION_ERROR_MSG
    }

    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        show(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // REORDER_TO_FRONT brings this activity back with the newer message
        setIntent(intent);
        show(intent);
    }

    private void show(Intent intent) {
        // With no type extra this is null, which takes the app-name title.
        DialogType type = (DialogType) intent.getSerializableExtra("KEY_DIALOG_TYPE");
        String message = intent.getStringExtra("KEY_DIALOG_MESSAGE");
        String title = intent.getStringExtra("KEY_DIALOG_TITLE");
        final String link = intent.getStringExtra("KEY_DIALOG_LINK");
        if (TextUtils.isEmpty(title)) {
            if (type == DialogType.CALL_LIMIT_EXCEED) {
                title = getString(R.string.dialog_title_call_limit);
            } else if (type == DialogType.SIP_REGISTRATION_ERROR_MSG) {
                title = getString(R.string.dialog_title_registration_error);
            } else {
                title = getString(R.string.app_name);
            }
        }
        // The raw title extra is used here, not the fallback title, so a push message with no
        // title is not marked read.
        if (type == DialogType.MESSAGE_FROM_FCM && message != null && intent.getStringExtra("KEY_DIALOG_TITLE") != null) {
            MessageDatabase.getInstance(this).markAsRead(intent.getStringExtra("KEY_DIALOG_TITLE"), message);
        }

        if (dialog != null) {
            // the older dialog is replaced without finishing the activity
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, null);
        if (!TextUtils.isEmpty(link)) {
            builder.setNeutralButton(R.string.dialog_open_link, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.contains("://") ? link : "http://" + link)));
                    } catch (Exception e) {
                        Log.e("DialogActivity", "cannot open link " + link + ": " + e);
                    }
                }
            });
        }
        dialog = builder.create();
        // Every dismissal, by OK, Open, back or touching outside, ends the activity.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                finish();
            }
        });
        dialog.show();
    }
}

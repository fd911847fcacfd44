package com.elvalio.itelmobiledialer.dialogues;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.hellopak_46013.R;

/**
 * Shown for a native outgoing call that DialerService caught (extra "phonenumber"): call it
 * through the app, or let the native call go. The outgoingcall broadcast tells the service to let
 * the next native call pass once.
 */
public class OutgoingCallDialogue extends BaseActivity {
    private String number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outgoing_call_dialogue);
        number = getIntent().getStringExtra("phonenumber");
        ((TextView) findViewById(R.id.outgoing_call_message)).setText(getString(R.string.outgoing_call_dialogue_title, number));
        findViewById(R.id.outgoing_call_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                i.putExtra("startcall", number);
                LocalBroadcastManager.getInstance(OutgoingCallDialogue.this).sendBroadcast(i);
                finish();
            }
        });
        findViewById(R.id.outgoing_call_native).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendBroadcast(new Intent("com.elvalio.itelmobiledialer.outgoingcall").setPackage(getPackageName()));
                // Without CALL_PHONE granted the native call cannot be placed from here.
                if (ContextCompat.checkSelfPermission(OutgoingCallDialogue.this, "android.permission.CALL_PHONE") == PackageManager.PERMISSION_GRANTED) {
                    Intent callIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + Uri.encode(number)));
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(callIntent);
                }
                finish();
            }
        });
    }
}

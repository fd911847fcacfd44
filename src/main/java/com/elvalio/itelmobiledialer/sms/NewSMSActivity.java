/*
 * Reads an optional prefilled recipient from the launching intent. When send is pressed, it posts
 * the trimmed recipient and the message text as an in-process local broadcast and closes the
 * screen. A blank recipient sends nothing and keeps the screen open.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.hellopak_46013.R;

/**
 * Composes an SMS to the number of the to1 extra; the service sends it to the SMS server.
 */
public class NewSMSActivity extends BaseActivity {
    private EditText toInput;
    private EditText textInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_sms);
        toInput = (EditText) findViewById(R.id.sms_to);
        textInput = (EditText) findViewById(R.id.sms_text);
        // The incoming to1 extra is read as a single String, while the outgoing to1 put at the
        // send step is a one-element String array.
        String number = getIntent().getStringExtra("to1");
        if (number != null) {
            toInput.setText(number);
        }
        findViewById(R.id.sms_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String to = toInput.getText().toString().trim();
                // Nothing is sent without a recipient.
                if (to.length() == 0) {
                    return;
                }
                Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                // The sendsms extra carries an empty string, so the broadcast holds the key itself
                // and no content under it.
                intent.putExtra("sendsms", "");
                intent.putExtra("to1", new String[] {to});
                intent.putExtra("compose", textInput.getText().toString());
                // LocalBroadcastManager delivers only to receivers registered in this process at
                // the moment of sending.
                LocalBroadcastManager.getInstance(NewSMSActivity.this).sendBroadcast(intent);
                // The screen closes right after the broadcast whether or not a receiver took it,
                // and the typed text is not kept.
                finish();
            }
        });
    }
}

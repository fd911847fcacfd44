/*
 * Keeps the dialpad's views in step with local broadcasts from the service and sends the user's
 * actions back as local broadcasts. Each broadcast is handled by the first matching key in an
 * else-if chain. Registration and balance are also mirrored to RootActivity when this screen is
 * hosted as its tab. Key presses insert at the cursor and ask for a rate, delete removes the
 * character before the cursor, and call sends the trimmed number. The receiver is registered in
 * onCreate before the status request and unregistered in onDestroy.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.mobiledialer.hellopak_46013.R;

/**
 * The dialpad tab: number entry and keys, the call button (startcall), and the lines DialerService
 * keeps up to date through "com.elvalio.dialer.dialpad_intent_filter".
 */
public class ITelMobileDialerGUI extends Activity {
    // read from and written to the preference "first_launch" by RootActivity and SettingsActivity
    public static boolean firstLaunch = true;

    /**
     * KEYS and KEY_CHARS are parallel: the button at index i types the character at index i, so
     * KEYS[10] (key_star) types '*'. Both must keep the same length and order.
     */
    private static final int[] KEYS = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5,
            R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9, R.id.key_star, R.id.key_hash};
    private static final String KEY_CHARS = "0123456789*#";

    private EditText numberText;
    private TextView operatorNameText;
    private TextView statusText;
    private TextView balanceText;
    private TextView infoText;
    private TextView rateText;
    private ImageView registrationImage;

    /**
     * Only one update is applied per broadcast; if a bundle held two known keys, the one earlier
     * in the chain wins. A broadcast with no extras is ignored.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            if (b == null) {
                return;
            }
            if (b.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                boolean registered = b.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image");
                registrationImage.setBackgroundResource(registered ? R.drawable.active : R.drawable.inactive);
                // When this activity runs outside a RootActivity tab host, only its own views are
                // updated.
                if (getParent() instanceof RootActivity) {
                    ((RootActivity) getParent()).setRegistrationStatus(registered);
                }
            } else if (b.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                String balance = b.getString("com.elvalio.itelmobiledialer.message.update_balance");
                balanceText.setText(balance);
                if (getParent() instanceof RootActivity) {
                    ((RootActivity) getParent()).setBalance(balance);
                }
            } else if (b.containsKey("com.elvalio.itelmobiledialer.message.update_operator_name")) {
                operatorNameText.setText(b.getString("com.elvalio.itelmobiledialer.message.update_operator_name"));
            } else if (b.containsKey("com.elvalio.itelmobiledialer.message.update_display_status")) {
                statusText.setText(b.getString("com.elvalio.itelmobiledialer.message.update_display_status"));
            } else if (b.containsKey("com.elvalio.itelmobiledialer.message.update_number")) {
                String number = b.getString("com.elvalio.itelmobiledialer.message.update_number");
                numberText.setText(number);
                // Puts the cursor at the end of the replaced number, so the next key or delete
                // acts there.
                numberText.setSelection(numberText.length());
            } else if (b.containsKey("com.elvalio.itelmobiledialer.message.update_info")) {
                infoText.setText(b.getString("com.elvalio.itelmobiledialer.message.update_info"));
            } else if (b.containsKey("com.elvalio.itelmobiledialer.message.update_operator_website")) {
                // The operator's website goes into the same view as the info text and replaces it.
                infoText.setText(b.getString("com.elvalio.itelmobiledialer.message.update_operator_website"));
            } else if (b.containsKey("rate_duration")) {
                rateText.setText(b.getString("rate_duration"));
            } else if (b.containsKey("com.elvalio.itelmobiledialer.message.reset_text")) {
                // Reset clears only the number and the rate; operator name, status, balance and
                // info keep their text.
                numberText.setText("");
                rateText.setText("");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialpad);
        numberText = (EditText) findViewById(R.id.dialpad_number);
        operatorNameText = (TextView) findViewById(R.id.dialpad_operator_name);
        statusText = (TextView) findViewById(R.id.dialpad_status);
        balanceText = (TextView) findViewById(R.id.dialpad_balance);
        infoText = (TextView) findViewById(R.id.dialpad_info);
        rateText = (TextView) findViewById(R.id.dialpad_rate);
        registrationImage = (ImageView) findViewById(R.id.dialpad_registration_image);
        // The operator's name went out before the tabs were built: RootActivity kept it.
        if (getParent() instanceof RootActivity) {
            operatorNameText.setText(((RootActivity) getParent()).getOperatorName());
        }

        for (int i = 0; i < KEYS.length; i++) {
            final char key = KEY_CHARS.charAt(i);
            findViewById(KEYS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A selection start below 0 means there is no cursor, so the digit is
                    // appended. Otherwise it goes in at the cursor: with "123" and the cursor at
                    // 1, pressing 9 gives "1923".
                    numberText.getText().insert(numberText.getSelectionStart() < 0 ? numberText.length()
                            : numberText.getSelectionStart(), String.valueOf(key));
                    // the rate and duration for the number so far (answered only when the operator allows rate queries)
                    sendToService("get_rate_duration", numberText.getText().toString());
                }
            });
        }
        findViewById(R.id.dialpad_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the character just before the cursor: "1923" with the cursor at 2
                // becomes "123". At position 0 nothing is deleted.
                int end = numberText.getSelectionStart() < 0 ? numberText.length() : numberText.getSelectionStart();
                if (end > 0) {
                    numberText.getText().delete(end - 1, end);
                }
            }
        });
        findViewById(R.id.dialpad_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A number that is empty or only spaces starts no call.
                String number = numberText.getText().toString().trim();
                if (number.length() > 0) {
                    sendToService("startcall", number);
                }
            }
        });

        // Registering before the request below means the service's replies find a receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        // the service replays balance, registration image and status to a screen that asks
        sendToService("GET_REGISTRATION_STATUS", "");
    }

    /**
     * Each message carries a single extra whose key is the command and whose value is its
     * argument, on the action the service listens on.
     */
    private void sendToService(String key, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; the receiver writes to this activity's views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }
}

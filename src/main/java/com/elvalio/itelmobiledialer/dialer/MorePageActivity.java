/*
 * Runs the more tab's buttons through one click handler that switches on the view id. The handler
 * also keeps a service binding open from onCreate to onDestroy for mobile top-up. Recharge reads
 * the stored username and password when the button is pressed. The operator numbers go through
 * sendCommand, and exit goes through RootActivity when this screen is its tab.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.recharge.RechargeManager;
import com.elvalio.itelmobiledialer.service.DialerServiceClient;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.hellopak_46013.R;

/**
 * The more tab: recharge by card, the operator's IVR / voicemail / support numbers, mobile top-up,
 * change password, check for update and exit.
 */
public class MorePageActivity extends Activity implements View.OnClickListener {
    private SharedPreferences prefs;
    private DialerServiceClient serviceClient;
    private EditText cardNumberInput;
    private EditText cardSerialInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        // The username and password are read from here at recharge time; if missing, they are sent
        // as empty strings.
        prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        cardNumberInput = (EditText) findViewById(R.id.more_card_number);
        cardSerialInput = (EditText) findViewById(R.id.more_card_serial);
        // Each id here gets this activity as its click listener, so a new button needs both an
        // entry here and a case in onClick.
        int[] buttons = {R.id.more_recharge, R.id.more_call_ivr, R.id.more_call_voicemail, R.id.more_call_support,
                R.id.more_mobile_topup, R.id.more_change_password, R.id.more_check_update, R.id.more_exit};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
        // Until the service is available, getService() may return null, which the top-up case
        // checks.
        serviceClient = new DialerServiceClient(this);
        serviceClient.bind();
    }

    @Override
    protected void onDestroy() {
        serviceClient.unbind();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // A tab's dialogs need the hosting activity's window.
        Activity host = getParent() != null ? getParent() : this;
        switch (v.getId()) {
            case R.id.more_recharge:
                // An empty card number shows a hint and starts no recharge; the serial may be
                // empty.
                String cardNo = cardNumberInput.getText().toString().trim();
                if (cardNo.length() == 0) {
                    Toast.makeText(this, R.string.more_enter_card_number, Toast.LENGTH_SHORT).show();
                    break;
                }
                new RechargeManager(host).startRecharge(getString(R.string.recharge_url), prefs.getString("username", ""),
                        prefs.getString("password", ""), cardNo, cardSerialInput.getText().toString().trim());
                break;
            case R.id.more_call_ivr:
                sendCommand("callivr");
                break;
            case R.id.more_call_voicemail:
                sendCommand("callvoicemail");
                break;
            case R.id.more_call_support:
                sendCommand("callsupport");
                break;
            case R.id.more_mobile_topup:
                // the top-up server is on the switch's host, known once registered
                if (!SIPProvider.registered || serviceClient.getService() == null) {
                    Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
                } else {
                    serviceClient.getService().startMobileTopUp();
                }
                break;
            case R.id.more_change_password:
                startActivity(new Intent(this, SettingsChangeActivity.class));
                break;
            case R.id.more_check_update:
                // The update check is a local broadcast on "splash_intent" with the key
                // check_for_update and an empty value, handled by whatever receiver is registered
                // for that action.
                Intent update = new Intent("splash_intent");
                update.putExtra("check_for_update", "");
                LocalBroadcastManager.getInstance(this).sendBroadcast(update);
                break;
            case R.id.more_exit:
                // Inside the tab host, RootActivity exits the app; on its own, only this activity
                // finishes.
                if (getParent() instanceof RootActivity) {
                    ((RootActivity) getParent()).exitApp();
                } else {
                    finish();
                }
                break;
        }
    }

    /**
     * Calls the operator's numbers through RootActivity, which drops them while not registered.
     */
    private void sendCommand(String command) {
        // Standalone, the command is broadcast as a key with an empty value, and only while
        // SIPProvider reports registration.
        if (getParent() instanceof RootActivity) {
            ((RootActivity) getParent()).sendCommand(command);
        } else if (SIPProvider.registered) {
            Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            intent.putExtra(command, "");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }
}

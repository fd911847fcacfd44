/*
 * Lets the user edit account and dialing settings kept in the "MobileDialer" shared preferences,
 * and turns a save into the matching signalling action. onCreate reads a serialized StunInfo
 * cached per operator code and uses its flags to decide which rows are shown. onOk validates and
 * stores the form, then either re-registers under the same operator code or switches codes,
 * deleting cached STUN files and resetting the SIPProvider. Commands reach the rest of the dialer
 * only as local broadcasts whose extra key names the action. Radio choices are written the moment
 * they are clicked, while text fields are written only by onOk.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.ActivityThemeHelper;
import com.elvalio.itelmobiledialer.util.AnalyticsHelper;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.EventParam;
import com.elvalio.mobiledialer.hellopak_46013.R;

import java.io.File;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class SettingsActivity extends BaseActivity {

    public static boolean active = false;
    private SharedPreferences prefs;
    private EditText usernameInput;
    private EditText passwordInput;
    private EditText phoneInput;
    private EditText networkIdInput;
    private EditText operatorCodeInput;
    private Spinner accessNumberSpinner;
    private Spinner languageSpinner;
    private Spinner languageSelectSpinner;
    private EditText pinInput;
    private EditText callThroughPassInput;
    private Toolbar toolbar;
    private LinearLayout voipOptions;
    private TextView changePassText;
    private LinearLayout passwordOptions;
    private StunInfo stunInfo;
    /**
     * Extra "started_from" from the launching intent; when it is non-empty the action bar gets an
     * up arrow and the Clear data menu item is hidden.
     */
    private String startedFrom;
    private LinearLayout callThroughOptions;
    private LinearLayout callThroughOptionalOptions;

    /**
     * Linear search for the first entry equal to value, used to turn a stored preference into a
     * spinner position. A value that is absent, e.g. "C" in ["A", "B"], yields 0, so the spinner
     * falls back to its first entry instead of failing.
     */
    private int indexOfValue(ArrayList<String> arr, String value) {
        for (int i = 0; i < arr.size(); i++) {
            if (arr.get(i).equals(value)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Posts a local broadcast on the dialer GUI action. The command is the extra's key and its
     * value is empty, so receivers must test for the key. The sibling senders below follow the
     * same pattern.
     */
    synchronized private void sendPauseRegistrationBroadcast() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("pauseRegistrationAndSendStunRequest", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Deletes the app-private STUN_INFO files cached for both the current and the previous
     * operator code, then resets the SIPProvider singleton. deleteFile returns false for a missing
     * file, and that is only logged.
     */
    private void clearStunInfoFiles() {
        String fileName = "STUN_INFO_" + prefs.getString("op_code", "");
        Boolean fileDeleted = deleteFile(fileName);
        Log.e("RootActivity", "Changing opcode. deleting old file: " + fileName + " Status: " + fileDeleted);

        String fileNameForLastOpcode = "STUN_INFO_" + prefs.getString("last_op_code", "");
        Boolean lastOpcodeFileDeleted = deleteFile(fileNameForLastOpcode);
        Log.e("RootActivity", "Changing opcode. deleting old file Last opcode: " + fileNameForLastOpcode + " Status: " + lastOpcodeFileDeleted);

        SIPProvider sipProvider = SIPProvider.getInstance();
        sipProvider.reset();
    }

    synchronized private void sendStartRegistrationBroadcast() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Goes to the "splash_intent" action that SplashScreen registers for, not to the dialer GUI
     * action used by the other senders.
     */
    synchronized private void sendShowCredentialDialogBroadcast() {
        Intent intent = new Intent("splash_intent");
        intent.putExtra("showCredentialDialog", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    synchronized private void sendUnregisterBroadcast() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("send_unregister", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Single exit path for back, cancel, clear data and save. It always sets RESULT_OK; when the
     * stored username or password is empty it also asks the splash screen to prompt for
     * credentials.
     */
    public void exitSettings() {
        String user = prefs.getString("username", "");
        String pass = prefs.getString("password", "");
        if (user.length() == 0 || pass.length() == 0) {
            sendShowCredentialDialogBroadcast();
            setResult(Activity.RESULT_OK);
        } else {
            setResult(Activity.RESULT_OK);
        }

        // When this activity runs embedded in a parent, that parent must be a RootActivity or the
        // cast throws; the parent closes the settings view, and without a parent the activity
        // finishes itself.
        RootActivity parent = (RootActivity) getParent();

        if (parent != null) {
            parent.closeSettings();
        } else {
            finish();
        }
    }

    /**
     * Replaces the default finish so that back also goes through the credential check and parent
     * handling in exitSettings.
     */
    @Override
    public void onBackPressed() {
        exitSettings();
    }

    public void onCancel(View v) {
        exitSettings();
    }

    /**
     * Clears cached STUN files and SIP state first, then broadcasts the pause-and-STUN-request
     * command, logs a clear_data event with no parameters and leaves the screen.
     */
    public void onClearData(View v) {
        clearStunInfoFiles();
        sendPauseRegistrationBroadcast();
        AnalyticsHelper.getInstance(this).logEventWithParams("clear_data", new EventParam[0]);

        exitSettings();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityThemeHelper.applyTheme(this);

        startedFrom = getIntent().getStringExtra("started_from");

        setContentView(R.layout.activity_settings);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setTitle(getString(R.string.title_settings));

            if (!TextUtils.isEmpty(startedFrom)) {
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }

        prefs = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        stunInfo = null;

        // StunInfo is cached as a serialized Java object in a private file named after the
        // operator code, e.g. STUN_INFO_123 for code "123". Any failure, including a missing file
        // or an unreadable object, is only printed and leaves stunInfo null; try-with-resources
        // closes the stream either way.
        try (ObjectInputStream objin = new ObjectInputStream(openFileInput("STUN_INFO_" + prefs.getString("op_code", "")))) {

            stunInfo = (StunInfo) objin.readObject();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // A default StunInfo stands in when nothing could be read, so the flag checks below never
        // see null.
        if (stunInfo == null) {
            stunInfo = new StunInfo();
        }

        stunInfo.VOIP = true;

        voipOptions = (LinearLayout) findViewById(R.id.voip_options);
        callThroughOptions = (LinearLayout) findViewById(R.id.callthrough_options);
        callThroughOptionalOptions = (LinearLayout) findViewById(R.id.callthrough_optional_options);

        usernameInput = (EditText) findViewById(R.id.username);
        passwordInput = (EditText) findViewById(R.id.password);
        phoneInput = (EditText) findViewById(R.id.phone);
        networkIdInput = (EditText) findViewById(R.id.network_id);
        operatorCodeInput = (EditText) findViewById(R.id.operator_code);

        accessNumberSpinner = (Spinner) findViewById(R.id.access_number);
        languageSpinner = (Spinner) findViewById(R.id.language);
        languageSelectSpinner = (Spinner) findViewById(R.id.language_select);
        pinInput = (EditText) findViewById(R.id.pin);
        callThroughPassInput = (EditText) findViewById(R.id.callThrough_pass);

        String opCode = prefs.getString("op_code", "");
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String phone = prefs.getString("phone", "");
        String networkId = prefs.getString("network_id", "");

        usernameInput.setText(username);
        passwordInput.setText(password);
        phoneInput.setText(phone);

        operatorCodeInput.setText(opCode);

        networkIdInput.setText(networkId);

        if (getString(R.string.opcode).length() == 0) {
            findViewById(R.id.operator_code_bar).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.operator_code_bar).setVisibility(View.GONE);
        }

        passwordOptions = (LinearLayout) findViewById(R.id.password_options);
        changePassText = (TextView) findViewById(R.id.change_pass_text);

        findViewById(R.id.operator_code_bar).setVisibility(View.GONE);

        String[] arr = getResources().getStringArray(R.array.language_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, arr);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSelectSpinner.setAdapter(adapter);

        // The app language list is independent of StunInfo. Its chosen position is kept as an int
        // under language_iso_position, default 0.
        languageSelectSpinner.setSelection(prefs.getInt("language_iso_position", 0));
        languageSelectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.i("dev-test", "onItemSelected i = " + position);
                // Only a position different from the stored one prompts. This keeps the callback
                // the Spinner fires for the initial setSelection, and for the reset done by cancel
                // below, from opening the dialog again.
                if (position != prefs.getInt("language_iso_position", 0)) {
                    Log.i("dev-test", "different language selected " + position);
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this,
                            androidx.appcompat.R.style.Theme_AppCompat_DayNight_Dialog);
                    builder.setMessage(getString(R.string.restart_required_to_change_language));
                    builder.setCancelable(true);

                    builder.setPositiveButton(R.string.ok_button, (dialog, which) -> {
                        // commit writes synchronously, so the new position is on disk before
                        // System.exit ends the process below.
                        prefs.edit().putInt("language_iso_position", position).commit();
                        // Restarts the app into RootActivity: an RTC alarm 100 ms from now fires
                        // this PendingIntent after the process has exited, so the relaunched app
                        // starts with the new language position. FLAG_CANCEL_CURRENT replaces any
                        // earlier intent with the same request code.
                        PendingIntent pendingIntent = PendingIntent.getActivity(
                                SettingsActivity.this, 123456,
                                new Intent(SettingsActivity.this, RootActivity.class),
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
                        System.exit(0);
                    });
                    // Both No and dismissing the dialog put the spinner back on the stored
                    // position, leaving the preference unchanged.
                    builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                        languageSelectSpinner.setSelection(prefs.getInt("language_iso_position", 0));
                    });
                    builder.setOnCancelListener(dialog -> {
                        languageSelectSpinner.setSelection(prefs.getInt("language_iso_position", 0));
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // With AUTO_PROVISION off, the password options row is hidden.
        if (!stunInfo.AUTO_PROVISION) {
            passwordOptions.setVisibility(View.GONE);
        }

        if (!stunInfo.VOIP) {
            callThroughOptionalOptions.setVisibility(View.GONE);
            voipOptions.setVisibility(View.GONE);
        }

        // Call-through settings are set up only when StunInfo enables CALLTHROUGH; otherwise both
        // call-through groups are hidden and none of the rows below are touched.
        if (!stunInfo.CALLTHROUGH) {
            callThroughOptions.setVisibility(View.GONE);
            callThroughOptionalOptions.setVisibility(View.GONE);
        } else {
            boolean callthrough_layout_visible = false;

            // The spinner lists country names, but the selection is looked up, and later saved,
            // through the parallel accessNumbers list, so both lists must share index order. With
            // one country or none there is nothing to choose and the row is hidden.
            if (stunInfo.country.size() > 1) {
                ArrayAdapter<String> countries = new ArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_item, stunInfo.country);
                countries.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                accessNumberSpinner.setAdapter(countries);
                accessNumberSpinner.setSelection(indexOfValue(stunInfo.accessNumbers, prefs.getString("access", stunInfo.defaultAccessNumber.toString())));
                callthrough_layout_visible = true;
            } else {
                findViewById(R.id.accessnobar).setVisibility(View.GONE);
            }

            // Same scheme for the call-through language: names come from language, the stored
            // value from languageId at the same index, and the default is defaultLanguage.
            if (stunInfo.language.size() > 1) {
                ArrayAdapter<String> languages = new ArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_item, stunInfo.language);
                languages.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                languageSpinner.setAdapter(languages);
                languageSpinner.setSelection(indexOfValue(stunInfo.languageId, prefs.getString("language", stunInfo.defaultLanguage.toString())));
                callthrough_layout_visible = true;
            } else {
                findViewById(R.id.languagebar).setVisibility(View.GONE);
            }

            // DID_AUTHENTICATION_TYPE picks the credential rows: 0 shows neither, 2 shows PIN and
            // password, and any other non-zero value, e.g. 1, shows PIN only.
            if (stunInfo.DID_AUTHENTICATION_TYPE != 0) {
                pinInput.setText(prefs.getString("PIN", ""));
                callthrough_layout_visible = true;
            } else {
                findViewById(R.id.pinbar).setVisibility(View.GONE);
            }

            if (stunInfo.DID_AUTHENTICATION_TYPE == 2) {
                callThroughPassInput.setText(prefs.getString("pass", ""));
                callthrough_layout_visible = true;
            } else {
                findViewById(R.id.passbar).setVisibility(View.GONE);
            }

            // The separator is kept only if at least one of the four optional rows above stayed
            // visible.
            if (!callthrough_layout_visible) {
                findViewById(R.id.callthroughseparator).setVisibility(View.GONE);
            }

            // Each radio preference stores the resource id of the checked button, so check() can
            // take the stored int directly; the defaults are the "no" and VoIP buttons.
            RadioGroup rg = (RadioGroup) findViewById(R.id.always_ask);
            rg.check(prefs.getInt("alwaysask", R.id.always_ask_no));
            rg = (RadioGroup) findViewById(R.id.wifi_on);
            rg.check(prefs.getInt("wifion", R.id.wifi_on_voip));
            rg = (RadioGroup) findViewById(R.id.g_on);
            rg.check(prefs.getInt("gon", R.id.g_on_voip));

            // Always ask = yes hides the Wi-Fi and mobile-network routing rows;
            // onRadioButtonClicked applies the same rule when the choice changes.
            if (prefs.getInt("alwaysask", R.id.always_ask_no) == R.id.always_ask_yes) {
                ViewGroup wifion = (ViewGroup) findViewById(R.id.wifionbar);
                wifion.setVisibility(View.GONE);
                ViewGroup gon = (ViewGroup) findViewById(R.id.gonbar);
                gon.setVisibility(View.GONE);
            } else {
                ViewGroup wifion = (ViewGroup) findViewById(R.id.wifionbar);
                wifion.setVisibility(View.VISIBLE);
                ViewGroup gon = (ViewGroup) findViewById(R.id.gonbar);
                gon.setVisibility(View.VISIBLE);
            }
        }

        // Native dialer integration and auto-start are shown whether or not call-through is
        // enabled.
        RadioGroup rg = (RadioGroup) findViewById(R.id.integrate_native);
        rg.check(prefs.getInt("integratewithdialer", R.id.integrate_native_no));
        rg = (RadioGroup) findViewById(R.id.autostart);
        rg.check(prefs.getInt("autostart", R.id.auto_start_no));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);

        // Clear data is hidden when the screen was opened with a started_from extra.
        if (!TextUtils.isEmpty(startedFrom)) {
            MenuItem item = menu.findItem(R.id.clearData);
            item.setVisible(false);
        }

        return true;
    }

    /**
     * Save handler, used both by the button and by the save menu item.
     */
    public void onOk(View v) {
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        String operatorCode = operatorCodeInput.getText().toString();
        String phone = phoneInput.getText().toString();
        String networkId = networkIdInput.getText().toString();

        // An empty username, password or operator code stops the save with a toast, and nothing is
        // written in that case.
        if (username.length() == 0 || password.length() == 0) {
            Toast.makeText(SettingsActivity.this, R.string.blank_user_pass_alert, Toast.LENGTH_SHORT).show();
            return;
        }

        if (operatorCode.length() == 0) {
            Toast.makeText(SettingsActivity.this, R.string.blank_operator_code_alert, Toast.LENGTH_SHORT).show();
            return;
        }

        // A blank phone number is stored as the username.
        if (phone.length() == 0) {
            phone = username;
        }

        // commit stores the credentials synchronously, before any registration command below is
        // broadcast.
        prefs.edit().putString("username", username).putString("password", password).putString("phone", phone).putString("network_id", networkId).commit();
        // The call-through rows onCreate shows are stored too; access and language are the entries
        // of accessNumbers and languageId at the chosen positions.
        if (stunInfo.CALLTHROUGH) {
            SharedPreferences.Editor callThrough = prefs.edit();
            if (stunInfo.country.size() > 1) {
                callThrough.putString("access", stunInfo.accessNumbers.get(accessNumberSpinner.getSelectedItemPosition()));
            }
            if (stunInfo.language.size() > 1) {
                callThrough.putString("language", stunInfo.languageId.get(languageSpinner.getSelectedItemPosition()));
            }
            if (stunInfo.DID_AUTHENTICATION_TYPE != 0) {
                callThrough.putString("PIN", pinInput.getText().toString());
            }
            if (stunInfo.DID_AUTHENTICATION_TYPE == 2) {
                callThrough.putString("pass", callThroughPassInput.getText().toString());
            }
            callThrough.commit();
        }
        // The analytics event name is the username itself.
        AnalyticsHelper.getInstance(SettingsActivity.this).logEvent(username);

        // Fast path: the operator code is unchanged and its STUN_INFO file is still cached, so
        // only registration is redone (unregister, clear the registered flag, start registration)
        // and the cache is kept. Example: stored "10", entered "10", with STUN_INFO_10 present.
        if (prefs.getString("op_code", "").equals(operatorCode)) {
            String fileName = "STUN_INFO_" + prefs.getString("op_code", "");
            File stunInfoFile = getBaseContext().getFileStreamPath(fileName);

            if (stunInfoFile.exists()) {
                sendUnregisterBroadcast();
                SIPProvider.registered = false;

                sendStartRegistrationBroadcast();

                exitSettings();
                // first_launch is cleared on both save paths once the settings are accepted.
                ITelMobileDialerGUI.firstLaunch = false;
                prefs.edit().putBoolean("first_launch", ITelMobileDialerGUI.firstLaunch).commit();
                return;
            }
        }

        // Reached when the code changed or its cache is gone. Example: stored "10", entered "20"
        // sets last_op_code to "10" and op_code to "20". apply updates the in-memory values at
        // once, so clearStunInfoFiles reads them and deletes STUN_INFO_20 and STUN_INFO_10.
        sendUnregisterBroadcast();
        prefs.edit().putString("last_op_code", prefs.getString("op_code", "")).apply();
        prefs.edit().putString("op_code", operatorCode).apply();
        AnalyticsHelper.getInstance(this).logOpcode("S" + operatorCode);

        clearStunInfoFiles();

        // With a previous code and a started SIPProvider, the pause-and-STUN-request command is
        // sent. On a first setup (no previous code), or when the provider has not started, the GUI
        // is asked to restart the SIP provider instead.
        if (!prefs.getString("last_op_code", "").isEmpty() && SIPProvider.providerStarted) {
            sendPauseRegistrationBroadcast();
        } else {
            Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            intent.putExtra("restart_sip_provider", "");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

        exitSettings();

        ITelMobileDialerGUI.firstLaunch = false;
        prefs.edit().putBoolean("first_launch", ITelMobileDialerGUI.firstLaunch).commit();
    }

    /**
     * Maps menu items onto the button handlers, passing a null View because none of them reads it.
     * It returns false for every item, including the handled ones.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.clearData) {
            onClearData(null);
        } else if (item.getItemId() == R.id.save) {
            onOk(null);
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }


        return false;
    }

    @Override
    protected void onPause() {
        // hide soft keyboard
        super.onPause();
        // Hides the soft keyboard using the username field's window token; any view in the same
        // window would serve.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(usernameInput.getWindowToken(), 0);
    }

    /**
     * onClick handler for the layout's radio buttons. It writes the clicked button's id under that
     * group's key only when the button ended up checked.
     */
    public void onRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();

        switch (view.getId()) {
            case R.id.integrate_native_no:
                if (checked) {
                    prefs.edit().putInt("integratewithdialer", R.id.integrate_native_no).commit();
                }

                break;

            case R.id.integrate_native_yes:

                if (checked) {
                    prefs.edit().putInt("integratewithdialer", R.id.integrate_native_yes).commit();
                }

                break;

            case R.id.auto_start_no:

                if (checked) {
                    prefs.edit().putInt("autostart", R.id.auto_start_no).commit();
                }

                break;

            case R.id.auto_start_yes:

                if (checked) {
                    prefs.edit().putInt("autostart", R.id.auto_start_yes).commit();
                }

                break;
            // The always-ask buttons also show or hide the Wi-Fi and mobile-network rows
            // immediately, matching what onCreate does from the stored value.
            case R.id.always_ask_no:

                if (checked) {
                    prefs.edit().putInt("alwaysask", R.id.always_ask_no).commit();
                    ViewGroup wifion = (ViewGroup) findViewById(R.id.wifionbar);
                    wifion.setVisibility(View.VISIBLE);
                    ViewGroup gon = (ViewGroup) findViewById(R.id.gonbar);
                    gon.setVisibility(View.VISIBLE);
                }

                break;
            case R.id.always_ask_yes:

                if (checked) {
                    prefs.edit().putInt("alwaysask", R.id.always_ask_yes).commit();
                    ViewGroup wifion = (ViewGroup) findViewById(R.id.wifionbar);
                    wifion.setVisibility(View.GONE);
                    ViewGroup gon = (ViewGroup) findViewById(R.id.gonbar);
                    gon.setVisibility(View.GONE);
                }

                break;
            case R.id.wifi_on_call_through:

                if (checked) {
                    prefs.edit().putInt("wifion", R.id.wifi_on_call_through).commit();
                }

                break;

            case R.id.wifi_on_voip:

                if (checked) {
                    prefs.edit().putInt("wifion", R.id.wifi_on_voip).commit();
                }

                break;
            case R.id.g_on_call_through:

                if (checked) {
                    prefs.edit().putInt("gon", R.id.g_on_call_through).commit();
                }

                break;

            case R.id.g_on_voip:

                if (checked) {
                    prefs.edit().putInt("gon", R.id.g_on_voip).commit();
                }

                break;
        }
    }

    @Override
    protected void onResume() {
        operatorCodeInput.requestFocus();

        super.onResume();

        // Every resume reloads the text fields from preferences. This discards unsaved typing and
        // picks up values written elsewhere to the same MobileDialer file, such as a password
        // saved by SettingsChangeActivity.
        String opCode = prefs.getString("op_code", "");
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String phone = prefs.getString("phone", "");

        usernameInput.setText(username);
        passwordInput.setText(password);
        phoneInput.setText(phone);
        operatorCodeInput.setText(opCode);

        invalidateOptionsMenu();

        pinInput.setText(prefs.getString("PIN", ""));
        callThroughPassInput.setText(prefs.getString("pass", ""));
        // The call-through language spinner is reset to the stored languageId match, or to
        // position 0 when it is not found.
        languageSpinner.setSelection(indexOfValue(stunInfo.languageId, prefs.getString("language", stunInfo.defaultLanguage.toString())));
    }
}

/*
 * Password-change screen for the account in the MobileDialer preferences. onCreate reads the
 * stored password once and shows the username. The save button runs the checks in onClick, and
 * only when all of them pass does showDialog open the confirmation from onCreateDialog; its Yes
 * button writes the new password, sets RESULT_OK and finishes. A failed check shows one toast and
 * clears all three fields.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ImageLoader;
import com.elvalio.mobiledialer.hellopak_46013.R;

public class SettingsChangeActivity extends BaseActivity {
    private SharedPreferences prefs;
    private EditText currentPasswordInput = null;
    private EditText newPasswordInput = null;
    private EditText retypePasswordInput = null;
    /**
     * Snapshot of the saved password taken in onCreate; the current-password field is compared
     * with this value, not with a fresh read.
     */
    private String storedPassword;

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_button:

                finish();

                break;

            case R.id.save_button:
                // Checks run in order and only the first failure is reported: current password
                // empty, current password wrong, new password empty, retype empty, retype
                // different. E.g. a correct current password, new "abc" and retype "abd" give the
                // do-not-match toast.
                boolean toastShownFlag = false;

                if (currentPasswordInput.getText() == null || currentPasswordInput.getText().toString().equals("")) {
                    toastShownFlag = true;
                    Toast.makeText(SettingsChangeActivity.this, R.string.current_password_can_not_be_empty, Toast.LENGTH_SHORT).show();
                } else if (!(currentPasswordInput.getText() != null && currentPasswordInput.getText().toString().equals(storedPassword))) {
                    toastShownFlag = true;
                    Toast.makeText(SettingsChangeActivity.this, R.string.current_password_does_not_match, Toast.LENGTH_SHORT).show();
                } else if (newPasswordInput.getText() == null || newPasswordInput.getText().toString().equals("")) {
                    toastShownFlag = true;
                    Toast.makeText(SettingsChangeActivity.this, R.string.new_password_can_not_be_empty, Toast.LENGTH_SHORT).show();
                } else if (retypePasswordInput.getText() == null || retypePasswordInput.getText().toString().equals("")) {
                    toastShownFlag = true;
                    Toast.makeText(SettingsChangeActivity.this, R.string.please_retype_new_password, Toast.LENGTH_SHORT).show();
                } else if (!retypePasswordInput.getText().toString().equals(newPasswordInput.getText().toString())) {
                    toastShownFlag = true;
                    Toast.makeText(SettingsChangeActivity.this, R.string.password_do_not_match, Toast.LENGTH_SHORT).show();
                }

                // After any failure all three fields are emptied, so the user retypes everything.
                if (toastShownFlag) {
                    currentPasswordInput.setText("");
                    newPasswordInput.setText("");
                    retypePasswordInput.setText("");
                } else {
                    showDialog(0);
                }

                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_change_layout);
        ImageView imageView = (ImageView) findViewById(R.id.background_image_view);
        ImageLoader.getInstance(this).loadBackground(this, imageView, getString(R.string.background_file_name));
        currentPasswordInput = (EditText) findViewById(R.id.cur_pass);
        newPasswordInput = (EditText) findViewById(R.id.new_pass);
        retypePasswordInput = (EditText) findViewById(R.id.retype_pass);
        prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        storedPassword = prefs.getString("password", "");
        TextView regNumTv = (TextView) findViewById(R.id.registered_number);
        regNumTv.setText(prefs.getString("username", ""));
        ((EditText) findViewById(R.id.cur_pass)).clearFocus();
    }

    /**
     * Builds the same confirmation whatever the id; showDialog(0) in onClick requests it. No only
     * closes the dialog and leaves the fields filled, while Yes reads the new-password field at
     * that moment and commits it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog confirmationDialog = new AlertDialog.Builder(this)
                .setIcon(ImageLoader.getInstance(this).getDefaultIcon())
                .setMessage("Do you really want to Change your current password?").setTitle("Continue?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putString("password", newPasswordInput.getText().toString()).commit();
                        setResult(RESULT_OK);
                        finish();
                    }
                }).setNegativeButton("No", null).create();

        return confirmationDialog;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes any open soft keyboard on resume, once for each password field's window token.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(currentPasswordInput.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(newPasswordInput.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(retypePasswordInput.getWindowToken(), 0);
    }

    @Override
    protected void onUserLeaveHint() {

        super.onUserLeaveHint();
    }
}

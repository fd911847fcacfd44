/*
 * Startup screen that starts DialerService and waits for instructions over the local
 * "splash_intent" broadcast. A splash_stop extra finishes the screen, and a get_operator extra
 * posts ShowDialogRunnable, which shows dialog 100 asking for an operator code. The dialog comes
 * back after a blank entry or a cancel. A non-empty code is stored as op_code before the dialer
 * GUI is told to restart the SIP provider. The receiver is registered in onCreate and removed in
 * onDestroy.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ActivityThemeHelper;
import com.elvalio.itelmobiledialer.util.AnalyticsHelper;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ImageLoader;
import com.elvalio.mobiledialer.hellopak_46013.R;

public class SplashScreen extends BaseActivity {
    SharedPreferences prefs;
    /**
     * Created along with the activity, so it posts to the main thread, where dialogs must be
     * shown.
     */
    Handler handler = new Handler();
    private ShowDialogRunnable dialogRunnable;

    /**
     * Acts on the first matching key only; intents without extras, or without either key, are
     * ignored.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();

            if (b != null) {


                if (b.containsKey("splash_stop")) {
                    finish();
                } else if (b.containsKey("get_operator")) {
                    postShowOperatorCodeDialog();
                }
            }
        }
    };

    synchronized final void sendRestartSipProviderBroadcast() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("restart_sip_provider", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Posting instead of calling showDialog directly delays the show until the current callback,
     * such as a dialog button handler, has returned.
     */
    public void postShowOperatorCodeDialog() {
        handler.post(dialogRunnable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityThemeHelper.applyTheme(this);
        prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        startService(new Intent(this, DialerService.class));
        setContentView(R.layout.splash);
        ImageView imageView = (ImageView) findViewById(R.id.background_image_view);
        ImageLoader.getInstance(this).loadBackground(this, imageView, getString(R.string.background_file_name));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("splash_intent"));
        dialogRunnable = new ShowDialogRunnable();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 100:

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setIcon(ImageLoader.getInstance(this).getDefaultIcon()).setTitle(R.string.operator_code);

                // Number input. Activity caches a dialog built by onCreateDialog and reuses it for
                // later showDialog(100) calls, so this same EditText stays with the dialog.
                final EditText inputOpCode = new EditText(this);
                inputOpCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                inputOpCode.setHint(R.string.operator_code_hint);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {


                    public void onClick(DialogInterface dialog, int which) {


                        String opcode = inputOpCode.getText().toString();

                        // A blank code is refused: the dialog is dismissed and posted again, so
                        // the user cannot leave it without entering a code.
                        if (opcode.length() == 0) {
                            Toast.makeText(SplashScreen.this, R.string.blank_operator_code_alert, Toast.LENGTH_LONG).show();
                            SplashScreen.this.dismissDialog(100);
                            postShowOperatorCodeDialog();
                        } else {
                            // The code is saved with apply and logged with an "S" prefix, then the
                            // GUI is asked to restart the SIP provider.
                            prefs.edit().putString("op_code", opcode).apply();
                            AnalyticsHelper.getInstance(SplashScreen.this).logOpcode("S" + opcode);
                            sendRestartSipProviderBroadcast();
                        }

                    }
                });

                // Back or a tap outside the dialog counts as a blank entry and shows the dialog
                // again in the same way.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {

                        Toast.makeText(SplashScreen.this, R.string.blank_operator_code_alert, Toast.LENGTH_LONG).show();
                        SplashScreen.this.dismissDialog(100);
                        postShowOperatorCodeDialog();
                    }
                });

                AlertDialog alert = builder.create();
                // Sets the input as the dialog's content with 10 px of padding on each side.
                alert.setView(inputOpCode, 10, 10, 10, 10);
                return alert;
        }

        // Any other id has no dialog.
        return null;
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {

        super.onUserLeaveHint();
    }

    private final class ShowDialogRunnable implements Runnable {
        /**
         * Create a new ShowDialogRunnable.
         */
        ShowDialogRunnable() {

        }

        /**
         * @see Runnable#run()
         */
        public void run() {

            showDialog(100);
        }
    }
}

/*
 * Signs the user up by phone number, then activates the account once a PIN arrives. onSignUp
 * starts the SMS Retriever and a timer that broadcasts "signup" requests until pinReceived is set.
 * That flag is set by a "pin_received" broadcast or by an SMS with a PIN. ActivateRunnable then
 * cancels that timer and starts another that sends "pinverification" requests. These stop on a
 * "success" broadcast, which restarts the SIP provider and finishes the activity, on a failure
 * broadcast, or on timeout. The flags signupInProgress, pinReceived and signupSucceeded, and the
 * single countDownTimer, are shared by the receiver, both runnables and the buttons.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.ActivityThemeHelper;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.elvalio.itelmobiledialer.util.DialerStatus;
import com.elvalio.itelmobiledialer.util.ImageLoader;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;
import com.elvalio.mobiledialer.hellopak_46013.R;
import com.google.android.gms.auth.api.phone.SmsRetriever;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Signup for an operator without SMS signup numbers: the account is made for the user's phone
 * number; the PIN comes from the switch (or by SMS through the SMS Retriever, or told by a voice
 * call) and is then verified.
 */
public class SignupActivity extends BaseActivity {

	private Button signupButton, resendButton;
	private EditText phoneInput;
	private ProgressDialog progressDialog;
	private CountDownTimer countDownTimer;
	private SharedPreferences preferences;
	private String phoneNumber = "";
	/**
	 * Guards ActivateRunnable so that only one activation runs at a time.
	 */
	boolean signupInProgress;
	private boolean signupSucceeded = false;
	/**
	 * Set by the receiver and read by the signup timer's ticks, which stop resending once it is
	 * true.
	 */
	private volatile boolean pinReceived = false;
	Handler handler = null;
	/**
	 * One receiver is registered twice: locally for signup intents and with the system for SMS
	 * Retriever results. Both paths arrive here.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Bundle extras = intent.getExtras();
			// An intent without extras, even a "success" one, is ignored.
			if (extras == null) {
				return;
			}
			if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
				// The retrieved SMS carries the PIN as its first run of 4 to 8 digits
				String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
				Matcher matcher = Pattern.compile("\\b(\\d{4,8})\\b").matcher(message == null ? "" : message);
				// For an SMS reading "code 48213", "48213" is saved as TEMP_PIN. commit writes it
				// synchronously before activation is posted. An SMS that arrives while activation
				// is running is ignored.
				if (matcher.find() && !signupInProgress) {
					preferences.edit().putString("TEMP_PIN", matcher.group(1)).commit();
					pinReceived = true;
					handler.post(new ActivateRunnable());
				}
				return;
			}
			String requesttype = extras.getString("requesttype", "");
			if (requesttype.equalsIgnoreCase("success")) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				Toast.makeText(SignupActivity.this, R.string.signup_success, Toast.LENGTH_LONG).show();
				signupSucceeded = true;
				signupInProgress = false;
				sendRestartIntent();
				finish();
			} else if (requesttype.equalsIgnoreCase("pin_received")) {
				pinReceived = true;
				if (!signupInProgress) {
					handler.post(new ActivateRunnable());
				}
			} else if (requesttype.equalsIgnoreCase("failed") || requesttype.equalsIgnoreCase("unsuccessful")) {
				signupInProgress = false;
				signupSucceeded = false;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityThemeHelper.applyTheme(this);
		setContentView(R.layout.activity_signup);

		handler = new Handler();
		signupButton = (Button) findViewById(R.id.signup);
		resendButton = (Button) findViewById(R.id.resend);
		phoneInput = (EditText) findViewById(R.id.signup_phone);
		preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
		// On API 33 and above, the export flag is required. The receiver is exported so Play
		// services can deliver the SMS, limited to senders holding the SEND permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION), "com.google.android.gms.auth.api.phone.permission.SEND", null,
					Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(receiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION), "com.google.android.gms.auth.api.phone.permission.SEND", null);
		}

		// The SIM's number without the leading '+' and the country's dialing code
		String simCountryIso = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
		ArrayList<String> phoneNumbers = TelephonyInfo.getInstance(this).getPhoneNumbers();
		if (phoneNumbers.size() > 0) {
			// Only the first SIM number is used. The "+" is stripped, then the dialing code is
			// removed only when it belongs to the SIM's country. With a code of 44,
			// "+447700900123" becomes "7700900123". If no country matches, the number is kept
			// without the "+".
			String number = phoneNumbers.get(0);
			if (number.startsWith("+")) {
				number = number.substring(1);
			}
			for (int i = 0; i < CountryCodes.isoCodes.length; i++) {
				if (CountryCodes.isoCodes[i].equalsIgnoreCase(simCountryIso) && number.startsWith(CountryCodes.dialingCodes[i])) {
					number = number.substring(CountryCodes.dialingCodes[i].length());
					break;
				}
			}
			phoneInput.setText(number);
		}

		showSignupButton();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 1 confirms a PIN-by-voice-call request; id 3 confirms exit. Any other id yields no
		// dialog.
		switch (id) {
		case 1:
			return new AlertDialog.Builder(this)
					.setIcon(ImageLoader.getInstance(this).getDefaultIcon())
					.setTitle(R.string.continue_button).setMessage(String
							.format(getString(R.string.signup_message_send_pass_by_ivr), phoneNumber,
									getString(R.string.app_name)))
					.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
							intent.putExtra("requesttype", "voicecall");
							LocalBroadcastManager.getInstance(SignupActivity.this).sendBroadcast(intent);
						}
					}).setNegativeButton(R.string.cancel, null).create();
		case 3:
			return new AlertDialog.Builder(this)
					.setIcon(ImageLoader.getInstance(this).getDefaultIcon())
					.setMessage(R.string.exit_confirmation)
					.setTitle(R.string.exit_title)
					.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Tells the splash screen to exit before this activity finishes.
							Intent intent = new Intent("splash_intent");
							intent.putExtra("exit", "");
							LocalBroadcastManager.getInstance(SignupActivity.this).sendBroadcast(intent);

							finish();
						}

					}).setNegativeButton(R.string.no_button, null).create();
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		// Undoes both receiver registrations and stops the timer, so no tick runs against a
		// destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unregisterReceiver(receiver);
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(3);
		}
		return false;
	}

	public void onResend(View v) {
		// Only resets the state and shows the signup button again; the user must press signup to
		// send a new request.
		pinReceived = false;
		showSignupButton();
	}

	public void onSignUp(View v) {
		if (!readPhoneNumber()) {
			return;
		}
		// Checks run in order: terms accepted, then dialer ready. Only then is anything sent.
		if (!((CheckBox) findViewById(R.id.terms_checkbox)).isChecked()) {
			Toast.makeText(this, R.string.please_accept_before_signup, Toast.LENGTH_LONG).show();
		} else if (!DialerStatus.isReady()) {
			Toast.makeText(this, R.string.dialer_not_ready, Toast.LENGTH_LONG).show();
		} else {
			pinReceived = false;
			// The retriever starts before the first request, so a PIN SMS that comes back quickly
			// is caught.
			SmsRetriever.getClient(this).startSmsRetriever()
					.addOnSuccessListener(new SmsReceiverStartListener(this))
					.addOnFailureListener(new SmsReceiverFailureListener(this));
			handler.post(new SendSignupRunnable());
		}
	}

	public void onVoice(View v) {
		if (!readPhoneNumber()) {
			return;
		}
		// onCreateDialog output is cached per id. Removing it first rebuilds the dialog so its
		// message shows the number just read.
		this.removeDialog(1);
		showDialog(1);
	}

	/**
	 * Stores the typed number (digits only) as username and phone; false, with a toast, when
	 * there is none.
	 */
	private boolean readPhoneNumber() {
		// Keeps only the digits: "+1 (555) 010-2000" becomes "15550102000".
		phoneNumber = phoneInput.getText().toString().replaceAll("\\D", "");
		if (phoneNumber.length() == 0) {
			Toast.makeText(this, R.string.signup_enter_phone, Toast.LENGTH_LONG).show();
			return false;
		}
		// Saved synchronously, before any request is broadcast.
		preferences.edit().putString("username", phoneNumber).putString("phone", phoneNumber).commit();
		return true;
	}

	private void showSignupButton() {
		signupButton.setVisibility(View.VISIBLE);
		resendButton.setVisibility(View.INVISIBLE);
	}

	private void showResendButton() {
		signupButton.setVisibility(View.INVISIBLE);
		resendButton.setVisibility(View.VISIBLE);
		// Showing the resend button also ends any progress dialog that is still open.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private synchronized void sendRestartIntent() {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("restart_sip_provider", "");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void showProgress(String message) {
		// Dismisses any previous dialog so that only one is shown and the field always holds the
		// current one.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = ProgressDialog.show(this, "", message, true);
	}

	private void sendRequest(String requestType) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("requesttype", requestType);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private class ActivateRunnable implements Runnable {
		@Override
		public void run() {
			if (signupInProgress) {
				return;
			}
			signupInProgress = true;
			// Cancels the signup timer, which shares this field, so "signup" requests stop once
			// activation begins.
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			showProgress(getString(R.string.singup_in_progress));

			// Keeps requesting pin verification until signup ends or the timer runs out
			countDownTimer = new CountDownTimer(20000, 2000) {
				public void onTick(long millisUntilFinished) {
					if (signupInProgress) {
						sendRequest("pinverification");
					} else {
						cancel();
						// After success, signupSucceeded is already true and the activity is
						// finishing, so no failure toast is shown.
						if (!signupSucceeded) {
							Toast.makeText(SignupActivity.this, R.string.signup_failed, Toast.LENGTH_LONG).show();
							showResendButton();
						}
					}
				}

				public void onFinish() {
					// Clearing the flag lets a later PIN start a new activation.
					signupInProgress = false;
					if (!signupSucceeded) {
						Toast.makeText(SignupActivity.this, R.string.signup_failed, Toast.LENGTH_LONG).show();
						showResendButton();
					}
				}
			}.start();
		}
	}

	private class SendSignupRunnable implements Runnable {
		@Override
		public void run() {
			Log.d("Signup", "Sending signup request to server.. with number: " + phoneNumber);
			showProgress("Sending Signup request");

			// Repeats the signup request until the PIN arrives
			countDownTimer = new CountDownTimer(30000, 3000) {
				public void onTick(long millisUntilFinished) {
					if (!pinReceived) {
						sendRequest("signup");
					}
				}

				public void onFinish() {
					// If no PIN came in the window, offers resend and drops the progress dialog.
					if (!pinReceived) {
						showResendButton();
					}
				}
			}.start();
		}
	}
}

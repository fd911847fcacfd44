/*
 * Drives phone-number signup by SMS. On confirmation it texts the device's IMEI to the first
 * configured signup number, and 15 seconds later a timer broadcasts signup requests every 3
 * seconds for 30 seconds. Ticks stop sending once the server's SMS acknowledgement arrives.
 * Progress comes back as local broadcasts to one receiver: "pin_received" starts a second timer
 * that asks for PIN verification every 2 seconds for up to 20 seconds, and "success" asks the
 * dialer to restart its SIP provider and closes the screen. Both timers share the countDownTimer
 * field, so starting verification cancels the signup timer; flags shared by the receiver and the
 * timers decide when the resend button replaces the signup button.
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
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ActivityThemeHelper;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.elvalio.itelmobiledialer.util.DialerStatus;
import com.elvalio.itelmobiledialer.util.ImageLoader;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;
import com.elvalio.mobiledialer.hellopak_46013.R;

import java.util.ArrayList;

public class SignupActivityWithSMS extends BaseActivity {

	private Button signupButton, resendButton;
	private ProgressDialog progressDialog;
	private CountDownTimer countDownTimer;
	private SharedPreferences preferences;
	private String phoneNumber;
	private String simCountryIso;
	/**
	 * Set when PIN verification starts and cleared by a "success" or "failed" broadcast; the
	 * verification timer sends requests only while it is true.
	 */
	boolean signupInProgress;
	/**
	 * Only a "success" broadcast sets this; when verification stops or times out without it, the
	 * failure toast and resend button are shown.
	 */
	private boolean signupSucceeded = false;
	/**
	 * Created in onCreate; the signup and verification runnables are posted here, and onDestroy
	 * removes any still pending.
	 */
	Handler handler = null;
	/**
	 * Registered for both the local signup broadcasts and the system SMS_RECEIVED broadcast; it
	 * branches on the "requesttype" extra of the signup intent.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (action == "com.elvalio.itelmobiledialer.signupintent") {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					String requesttype = extras.getString("requesttype");
					// The flags are set before finishing, so a verification tick that is still
					// pending sees signup as over and shows no failure.
					if (requesttype.equalsIgnoreCase("success")) {
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						Toast.makeText(SignupActivityWithSMS.this, R.string.signup_success, Toast.LENGTH_LONG)
								.show();
						signupSucceeded = true;
						signupInProgress = false;
						sendRestartIntent();
						finish();
					} else if (requesttype.equalsIgnoreCase("sms_ack")) {
						// Only silences the signup timer's ticks; that timer keeps running until
						// its 30 seconds end.
						smsAckReceived = true;
					} else if (requesttype.equalsIgnoreCase("pin_received")) {
						// The PIN has arrived: verification runs on the handler, and its runnable
						// also replaces the signup timer.
						handler.post(new ActivateRunnable());
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					} else if (requesttype.equalsIgnoreCase("failed")) {
						// The verification timer's next tick sees both flags false, cancels itself
						// and shows the failure state.
						signupInProgress = false;
						signupSucceeded = false;
					}
				}
			}
		}
	};
	/**
	 * Written by the receiver and onResend and read by the signup timer's ticks; volatile makes
	 * each write visible to those reads.
	 */
	private volatile boolean smsAckReceived = false;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		if (result == null)
			return;

		// A number picked from the multiple-line contact picker becomes the signup number; any
		// other result only sets the bounds of a flag drawable.
		if (result.hasExtra("Return Action") && result.getStringExtra("Return Action")
				.equals("PickFromMultipleContactsForMultipleLineNumbers")) {
			phoneNumber = result.getStringExtra("NumberPicked");
		} else {
			int i = 0;
			for (; i < CountryCodes.dialingCodes.length; i++) {
				if (simCountryIso.equals(CountryCodes.dialingCodes[i])) {
					break;
				}
			}
			getResources().getDrawable(CountryCodes.flagResources[i]).setBounds(0, 0, 60, 40);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityThemeHelper.applyTheme(this);
		setContentView(R.layout.layout_activity_signup_with_sms);

		ImageView backgroundImage = (ImageView) findViewById(R.id.background_image_view);
		ImageLoader.getInstance(this).loadBackground(this, backgroundImage, getString(R.string.background_file_name));

		handler = new Handler();
		signupButton = (Button) findViewById(R.id.signup);
		resendButton = (Button) findViewById(R.id.resend);
		preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

		// Local broadcasts carry signup progress, and the system SMS broadcast reaches the same
		// receiver; onDestroy unregisters both.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));

		registerReceiver(receiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

		phoneNumbers = new ArrayList<String>();
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		simCountryIso = telephonyManager.getSimCountryIso();
		// Stays -1 when no ISO code matches the SIM's country case-insensitively, and then
		// phoneNumbers remains the empty list.
		int position = -1;
		{
			for (int i = 0; i < CountryCodes.isoCodes.length; i++) {
				if (simCountryIso.equalsIgnoreCase(CountryCodes.isoCodes[i])) {
					position = i;
					break;
				}
			}
		}
		if (position != -1) {
			String countryCode = CountryCodes.dialingCodes[position];

			// Strip the leading '+' and the country's dialing code from the SIM numbers
			phoneNumbers = TelephonyInfo.getInstance(this).getPhoneNumbers();
			if (phoneNumbers != null) {
				for (int i = 0; i < phoneNumbers.size(); i++) {
					String number = phoneNumbers.get(i);
					// For example, if the dialing code were "44", "+441234" becomes "441234" and
					// then "1234"; each entry is replaced in place in the list.
					if (number.startsWith("+")) {
						number = number.substring(1);
					}
					if (number.startsWith(countryCode)) {
						number = number.substring(countryCode.length());
					}

					phoneNumbers.set(i, number);
				}
			}
		}

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Screens under 480 pixels tall hide the info bar to make room.
		if (size.y < 480) {
			View v = findViewById(R.id.infobar);
			v.setVisibility(View.GONE);
		}

		showSignupButton();
	}

	ArrayList<String> phoneNumbers;

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 1 asks the dialer to deliver the password by voice call, 3 confirms exit, and 4
		// confirms sending the password by SMS; other ids get null.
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
							LocalBroadcastManager.getInstance(SignupActivityWithSMS.this).sendBroadcast(intent);
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).create();
		case 3:
			return new AlertDialog.Builder(this)
					.setIcon(ImageLoader.getInstance(this).getDefaultIcon())
					.setMessage(R.string.exit_confirmation)
					.setTitle(R.string.exit_title)
					.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Broadcasts an exit request on "splash_intent" before this screen
							// closes.
							Intent intent = new Intent("splash_intent");
							intent.putExtra("exit", "");
							LocalBroadcastManager.getInstance(SignupActivityWithSMS.this).sendBroadcast(intent);

							finish();
						}

					}).setNegativeButton(R.string.no_button, null).create();

		case 4:
			return new AlertDialog.Builder(this)
					.setIcon(ImageLoader.getInstance(this).getDefaultIcon())
					.setTitle(R.string.continue_button).setMessage(String
							.format(getString(R.string.signup_message_send_pass_by_sms),
									getString(R.string.app_name),
									phoneNumber))
					.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Starts the signup request at once, without the 15-second wait used
							// after the SMS is sent.
							handler.post(new SendSignupRunnable());
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dismissDialog(4);
						}
					}).create();
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		// The delayed signup request and the timers end with the screen.
		handler.removeCallbacksAndMessages(null);
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		// Each of the two registrations made in onCreate needs its own unregister call.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		KeyCharacterMap key = KeyCharacterMap.load(event.getDeviceId());
		key.getNumber(keyCode);

		// Back opens the exit confirmation (dialog 3); no key is reported as consumed, because
		// false is returned for every key.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			showDialog(3);
		}
		}
		return false;
	}

	public void onResend(View v) {
		// Cleared so that the next signup timer sends requests again.
		smsAckReceived = false;
		showSignupButton();
	}

	public void onSignUp(View v) {
		showSignupButton();
		phoneNumber = "";
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		int simState = tm.getSimState();

		// Without a ready SIM, a dialog reports that no card is present and no SMS is sent.
		boolean cardIsReady = simState == TelephonyManager.SIM_STATE_READY;
		if (!cardIsReady) {
			final Dialog dialog = new Dialog(SignupActivityWithSMS.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_signup);
			TextView positiveButton = (TextView) dialog.findViewById(R.id.dialog_positive_textview);
			positiveButton.setEnabled(true);
			TextView terms = (TextView) dialog.findViewById(R.id.terms);
			terms.setVisibility(View.GONE);
			CheckBox termsCheckbox = (CheckBox) dialog.findViewById(R.id.terms_checkbox);
			termsCheckbox.setVisibility(View.GONE);
			TextView messageView;
			messageView = (TextView) dialog.findViewById(R.id.dialog_confirm_textview);
			messageView.setText(R.string.signup_message_sim_card_not_present);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
				}
			});
			dialog.show();
		} else {
			// SMS signup is turned on whenever the SIP provider lists at least one signup number;
			// nothing here turns it off.
			if (SIPProvider.getInstance().signupNumbers.size() > 0)
				SIPProvider.smsSignupEnabled = true;

			if (!DialerStatus.isReady()) {
				Toast.makeText(SignupActivityWithSMS.this, R.string.dialer_not_ready,
						Toast.LENGTH_LONG).show();
			} else {
				if (SIPProvider.smsSignupEnabled) {
					// The terms checkbox must be ticked; the SMS is "IMEI:" followed by the IMEI
					// and is sent without sent or delivery intents.
					if (((CheckBox) findViewById(R.id.terms_checkbox)).isChecked()) {
						String smsText = "IMEI:" + ActivityThemeHelper.getImei(this);
						try {
							SmsManager.getDefault().sendTextMessage(
									SIPProvider.getInstance().signupNumbers.get(0),
									null, smsText, null, null);
							Log.w("SignupBySMS",
									"Sending SMS to: " + SIPProvider.getInstance().signupNumbers.get(0) + " Text: "
											+ smsText);

							showProgress("SMS Sent. Waiting for response from server.");
							// phoneNumber is empty here, so SendSignupRunnable stores empty
							// username and phone values; its request starts after 15000 ms unless
							// onDestroy removes it first.
							phoneNumber = "";
							handler.postDelayed(new SendSignupRunnable(), 15000);

						} catch (Exception e) {
							Toast.makeText(getApplicationContext(),
									R.string.sms_failed_try_again, Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}

					} else {
						Toast.makeText(this, R.string.please_accept_before_signup, Toast.LENGTH_LONG)
								.show();
					}
				}
			}
		}
	}

	public void onVoice(View v) {
		// Removing dialog 1 first makes it rebuild, so its message shows the current phoneNumber.
		this.removeDialog(1);
		showDialog(1);
	}

	private void showSignupButton() {
		signupButton.setVisibility(View.VISIBLE);
		resendButton.setVisibility(View.INVISIBLE);
	}

	private synchronized void sendRestartIntent() {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("restart_sip_provider", "");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void showProgress(String message) {
		// Any progress dialog still shown is dismissed and replaced, so the field refers to at
		// most one dialog, which is indeterminate with an empty title.
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this, "", message, true);
		} else {
			progressDialog.dismiss();
			progressDialog = null;
			progressDialog = ProgressDialog.show(this, "", message, true);
		}
	}

	private class ActivateRunnable implements Runnable {
		ActivateRunnable() {
		}

		@Override
		public void run() {
			signupInProgress = true;
			Log.d("Signup", "OnActivateRunnable");
			// The PIN is here: the signup requests' timer gives way to the verification's.
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			showProgress(SignupActivityWithSMS.this.getString(R.string.singup_in_progress));

			// Keeps requesting pin verification until signup ends or the timer runs out
			countDownTimer = new CountDownTimer(20000, 2000) {
				public void onTick(long millisUntilFinished) {
					if (signupInProgress) {
						Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
						intent.putExtra("requesttype", "pinverification");
						LocalBroadcastManager.getInstance(SignupActivityWithSMS.this).sendBroadcast(intent);
						Log.d("Signup", "Sending intent mesage to Service for pinverification");
					} else {
						// Verification ended through a broadcast, so ticking stops, and cancel
						// also skips onFinish; the failure state appears only when success was not
						// reported.
						countDownTimer.cancel();
						if (!signupSucceeded) {
							Toast.makeText(SignupActivityWithSMS.this, R.string.signup_failed,
									Toast.LENGTH_LONG).show();
							signupButton.setVisibility(View.INVISIBLE);
							resendButton.setVisibility(View.VISIBLE);
							if (progressDialog != null) {
								progressDialog.dismiss();
								progressDialog = null;
							}
							signupSucceeded = false;
						}
					}
				}

				// Reached when 20 seconds pass with signupInProgress still true; without success
				// the resend button replaces the signup button.
				public void onFinish() {
					if (!signupSucceeded) {
						Toast.makeText(SignupActivityWithSMS.this, R.string.signup_failed, Toast.LENGTH_LONG)
								.show();
						signupButton.setVisibility(View.INVISIBLE);
						resendButton.setVisibility(View.VISIBLE);
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						signupSucceeded = false;
					}
				}
			}.start();

			// The first verification request goes out at once rather than waiting for a tick.
			Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			intent.putExtra("requesttype", "pinverification");
			LocalBroadcastManager.getInstance(SignupActivityWithSMS.this).sendBroadcast(intent);
		}
	}

	private class SendSignupRunnable implements Runnable {
		@Override
		public void run() {
			Log.d("Signup", "Sending signup request to server.. with number: " + SignupActivityWithSMS.this.phoneNumber);
			// Non-digits are stripped, so "+1 (555)" would be stored as "1555" for both username
			// and phone; commit writes before any request is broadcast.
			preferences.edit().putString("username", phoneNumber.replaceAll("\\D", "")).putString("phone",
					phoneNumber.replaceAll("\\D", "")).commit();
			showProgress("Sending Signup request");

			// Repeats the signup request until the server acknowledges the SMS
			countDownTimer = new CountDownTimer(30000, 3000) {
				public void onTick(long millisUntilFinished) {

					// Once the acknowledgement arrives, ticks send nothing but the timer still
					// runs for its full 30 seconds.
					if (!smsAckReceived) {
						Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
						intent.putExtra("requesttype", "signup");
						LocalBroadcastManager.getInstance(SignupActivityWithSMS.this).sendBroadcast(intent);
						Log.d("Signup", "Sending intent mesage to Service for signup");
					}

				}

				// Reached after 30 seconds unless ActivateRunnable cancelled this timer first; the
				// resend button appears whether or not an acknowledgement came.
				public void onFinish() {
					signupButton.setVisibility(View.INVISIBLE);
					resendButton.setVisibility(View.VISIBLE);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}

				}
			}.start();

		}
	}
}

/*
 * Runs the full-screen voice-call screen: caller name, number and photo, accept/decline or
 * end-call buttons, a DTMF keypad, mute/speaker/Bluetooth toggles, a call timer and a link-quality
 * indicator. The screen does not drive the call itself. Each user action becomes a local broadcast
 * with a single extra through sendCallCommand. The call side answers with local broadcasts
 * carrying display_duration, display_status, call_finish or stop_dialogue, which
 * callBroadcastReceiver turns into UI changes or a delayed finish. onCreate binds views, registers
 * the receivers, takes the wake and Wi-Fi locks and picks an initial audio mode; onDestroy
 * unregisters, releases held locks and sends stop commands for toggles still on.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.contacts.photo.cache.PhotoPathCache;

import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.media.AudioRouteState;
import com.elvalio.itelmobiledialer.media.CallQualityMonitor;
import com.elvalio.itelmobiledialer.media.MediaDataSender;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ActivityThemeHelper;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactInfoHelper;
import com.elvalio.itelmobiledialer.util.DtmfSender;
import com.elvalio.itelmobiledialer.util.ImageLoader;
import com.elvalio.mobiledialer.hellopak_46013.R;

import java.util.List;

/**
 * The activity is its own proximity SensorEventListener. isRunning, speakerOn and scoStarted are
 * static, so they outlive any one instance; onCreate resets isRunning and speakerOn but leaves
 * scoStarted as it was.
 */
@SuppressLint("NewApi")
public class CallFrameGUIActivity extends BaseActivity implements SensorEventListener {
	ImageView calleePicture;
	LinearLayout keyPad;
	NumberView digitsView;
	String phoneNumber;
	int dialedCount, lastDigitIndex;
	/**
	 * Set true in onCreate and false in onDestroy.
	 */
	static boolean isRunning;
	AudioManager audioManager;
	private Handler handler;
	private ToggleButton muteButton, bluetoothButton, speakerButton, soundButton;
	private LinearLayout muteButtonBack, bluetoothButtonBack, speakerButtonBack, soundButtonBack;
	private TextView timerView;
	private SeekBar inControlBar, outControlBar;
	private TextView enteredNumberView, numberView, nameView, statusView, linkQualityText;
	private LinearLayout endCallButtonSpace, acceptDeclineButtonSpace, qualityBar;
	private boolean inCallConnected;
	PowerManager.WakeLock wakeLock;
	private SensorManager sensorManager;
	private WifiManager.WifiLock wifiLock;
	private Sensor proximitySensor;
	private ImageView contactImage, linkQualityImage, soundControlButton;
	/**
	 * Holds the speaker choice so it can be sent again when the call reports connected or
	 * progressing; volatile because it is static and shared.
	 */
	public static volatile boolean speakerOn;
	BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Set when the headset query finds a count other than one and the system Bluetooth settings
	 * screen is opened. onResume acts on it once and then clears it.
	 */
	private boolean pendingBluetoothSettings = false;
	private BluetoothHeadset headset;
	private BluetoothProfile.ServiceListener profileListener;
	/**
	 * Number of connected headset devices from the latest profile-proxy query. Bluetooth audio is
	 * started only when this is exactly 1.
	 */
	private int headsetCount = 0;
	private boolean soundPanelVisible = false;
	private ViewGroup soundControlPanel;
	/**
	 * Resource-id names of the currently highlighted gain labels, in the form in_control_N and
	 * out_control_N. They start at level 1 so the first reset has a label to whiten.
	 */
	String inControlId = "in_control_1", outControlId = "out_control_1";
	/**
	 * The volume stream in effect before this screen changes it to STREAM_RING or
	 * STREAM_VOICE_CALL; onDestroy restores it.
	 */
	private int savedVolumeStream;
	DtmfSender dtmfSender;
	SharedPreferences preferences;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 100 is the enable-Bluetooth request from setBluetoothAudio. On success the
		// enable path runs again, now finding the adapter on and querying headsets. On refusal the
		// toggle is unchecked.
		if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				setBluetoothAudio(true);
			} else {
				bluetoothButton.setChecked(false);
			}
		}
	}

	/**
	 * Layout click handler; simply opens the keypad.
	 */
	public void handleDTMF(View view) {
		showKeyPad(view);
	}

	/**
	 * Layout click handler. The sound and close buttons share one toggle of the gain panel. Each
	 * digit button sends send_dtmf, appends the digit to enteredNumberView and plays its tone.
	 * Digits use their own value as tone index; * uses 10 and # uses 11.
	 */
	public void onClick(View view) {
		String digit;
		switch (view.getId()) {
			case R.id.sound_control_button:
			case R.id.close_button:
				if (!soundPanelVisible) {
					soundControlButton.setImageDrawable(getResources().getDrawable(R.drawable.gain_on));
					soundControlPanel.setVisibility(View.VISIBLE);
				} else {
					soundControlButton.setImageDrawable(getResources().getDrawable(R.drawable.gain_off));
					soundControlPanel.setVisibility(View.GONE);
				}
				// Flipped after the branch so the branch above reads the state from before the
				// click.
				soundPanelVisible = !soundPanelVisible;
				break;
			case R.id.accept_button:
				acceptCall();
				break;
			case R.id.endcall_button:
			// Ending a connected call and declining a ringing one both go through rejectCall.
			case R.id.decline_button:
				rejectCall();
				break;
			case R.id.cp_one:
				digit = "1";
				sendCallCommand("send_dtmf", digit);
				enteredNumberView.setText(enteredNumberView.getText().toString() + digit);
				dtmfSender.playTone(1);
				break;
			case R.id.cp_two:
				digit = "2";
				sendCallCommand("send_dtmf", digit);
				enteredNumberView.setText(enteredNumberView.getText().toString() + digit);
				dtmfSender.playTone(2);
				break;

			case R.id.cp_three:
				digit = "3";
				sendCallCommand("send_dtmf", digit);
				enteredNumberView.setText(enteredNumberView.getText().toString() + digit);
				dtmfSender.playTone(3);
				break;

			case R.id.cp_four:
				digit = "4";
				sendCallCommand("send_dtmf", digit);
				enteredNumberView.setText(enteredNumberView.getText().toString() + digit);
				dtmfSender.playTone(4);
				break;

			case R.id.cp_five:
				digit = "5";
				sendCallCommand("send_dtmf", digit);
				enteredNumberView.setText(enteredNumberView.getText().toString() + digit);
				dtmfSender.playTone(5);
				break;

			case R.id.cp_six:
				digit = "6";
				sendCallCommand("send_dtmf", digit);
				enteredNumberView.setText(enteredNumberView.getText().toString() + digit);
				dtmfSender.playTone(6);
				break;

			case R.id.cp_seven:
				digit = "7";
				sendCallCommand("send_dtmf", digit);
				enteredNumberView.setText(enteredNumberView.getText().toString() + digit);
				dtmfSender.playTone(7);
				break;

			case R.id.cp_eight:
				digit = "8";
				sendCallCommand("send_dtmf", digit);
				enteredNumberView.setText(enteredNumberView.getText().toString() + digit);
				dtmfSender.playTone(8);
				break;

			case R.id.cp_nine:
				digit = "9";
				sendCallCommand("send_dtmf", digit);
				enteredNumberView.setText(enteredNumberView.getText().toString() + digit);
				dtmfSender.playTone(9);
				break;

			// Star and hash have no digit value, so they take tone indices 10 and 11; zero keeps
			// tone 0.
			case R.id.cp_star:
				digit = "*";
				sendCallCommand("send_dtmf", digit);
				enteredNumberView.setText(enteredNumberView.getText().toString() + digit);
				dtmfSender.playTone(10);
				break;
			case R.id.cp_zero:
				digit = "0";
				sendCallCommand("send_dtmf", digit);
				enteredNumberView.setText(enteredNumberView.getText().toString() + digit);
				dtmfSender.playTone(0);
				break;
			case R.id.cp_hash:
				digit = "#";
				sendCallCommand("send_dtmf", digit);
				enteredNumberView.setText(enteredNumberView.getText().toString() + digit);
				dtmfSender.playTone(11);
				break;

		}
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate and before setContentView, so whatever it applies is in place
		// when the layout is inflated.
		ActivityThemeHelper.applyTheme(CallFrameGUIActivity.this);
		setContentView(R.layout.activity_callframe);

		// Resets shared static state left over from a previous call before anything reads it.
		isRunning = true;
		speakerOn = false;
		durationTicks = 0;
		MediaDataSender.counter = 0;
		AudioRouteState.counter = 0;
		// Captured before any branch below changes the volume control stream, so onDestroy can put
		// back the original.
		savedVolumeStream = getVolumeControlStream();
		ImageView main_bg_view = findViewById(R.id.background_image_view);
		ImageLoader.getInstance(this).loadBackground(this, main_bg_view, getString(R.string.background_file_name));
		handler = new Handler();
		calleePicture = (ImageView) findViewById(R.id.ivCalleePictureInDTMF);
		keyPad = (LinearLayout) findViewById(R.id.keyPad);
		digitsView = (NumberView) findViewById(R.id.nvDigits);
		// mutate() gives this view its own drawable copy, so the white filter does not tint other
		// views sharing the same background.
		digitsView.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
		digitsView.requestFocus();
		// consume all touch events on the digits field
		digitsView.setOnTouchListener((v, event) -> true);

		// Numbers the keypad buttons 1 to 12 row by row, left to right. Index 10 is *, 11 is 0 and
		// 12 is #. Every child of the table must be a TableRow.
		TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
		int childCount = tableLayout.getChildCount();
		int index = 1;
		for (int j = 0; j < childCount; j++) {
			TableRow row = (TableRow) tableLayout.getChildAt(j);
			int totalChild = row.getChildCount();
			for (int column = 0; column < totalChild; column++) {
				View digitButton = row.getChildAt(column);
				Log.d("setDialButtonView", "index: " + index);
				// A final copy is needed because the lambda cannot capture index, which keeps
				// changing in the loop.
				final int curInd = index;
				digitButton.setOnClickListener(view -> {
					String num = "";
					int tone = curInd;
					// Maps button position to digit and tone. Index 5 sends "5" with tone 5, index
					// 10 sends "*" with tone 10, index 11 sends "0" with tone 0, and index 12
					// sends "#" with tone 11. Any index above 12 sends an empty string with tone
					// 0.
					if (tone <= 9) {
						num = Integer.toString(tone);
					} else if (tone == 10) {
						num = "*";
						tone = 10;
					} else if (tone == 11) {
						num = "0";
						tone = 0;
					} else if (tone == 12) {
						num = "#";
						tone = 11;
					} else {
						tone = 0;
					}
					sendCallCommand("send_dtmf", num);
					Log.d("DTMF", "digit: " + num);
					digitsView.addDigit(num);
					dtmfSender.playTone(tone);
				});
				final TextView numberText = digitButton.findViewById(R.id.textNumber);
				final TextView letterText = digitButton.findViewById(R.id.textLetter);
				// Labels are set from the same running index as the click mapping, so a button's
				// face matches what it sends.
				switch (index) {
					case 1:
						numberText.setText("1");
						letterText.setText(getString(R.string.sixSpace));
						break;
					case 2:
						numberText.setText("2");
						letterText.setText("ABC");
						break;
					case 3:
						numberText.setText("3");
						letterText.setText("DEF ");
						break;
					case 4:
						numberText.setText("4");
						letterText.setText("GHI ");
						break;
					case 5:
						numberText.setText("5");
						letterText.setText("JKL");
						break;
					case 6:
						numberText.setText("6");
						letterText.setText("MNO ");
						break;
					case 7:
						numberText.setText("7");
						letterText.setText("PQRS");
						break;
					case 8:
						numberText.setText("8");
						letterText.setText("TUV");
						break;
					case 9:
						numberText.setText("9");
						letterText.setText("WXYZ");
						break;
					case 10:
						numberText.setText("*");
						letterText.setText(getString(R.string.sixSpace));
						break;
					case 11:
						numberText.setText("0");
						letterText.setText(" +");
						letterText.setTextColor(Color.WHITE);
						break;
					case 12:
						numberText.setText("#");
						letterText.setText(getString(R.string.sixSpace));
						break;
				}
				index++;
			}
		}
		// The keypad starts gone and scaled to zero. showKeyPad scales it to 1 over 200 ms; the
		// close control scales it back to 0, and KeyPadHideListener runs when that animation ends.
		keyPad.setScaleY(0);
		keyPad.setScaleX(0);
		LinearLayout keypadClose = findViewById(R.id.llCloseKeyPad);
		keypadClose.setOnClickListener(view -> {
			keyPadVisible = false;
			keyPad.animate().scaleY(0).scaleX(0).setDuration(200)
					.setListener(new KeyPadHideListener(CallFrameGUIActivity.this));
		});
		keyPad.setVisibility(View.GONE);

		// The posted runnable runs after onCreate returns. By then phoneNumber has been read from
		// the intent further below, so the lookup sees the real number.
		calleePicture.post(() -> {
			String contactPicturePathTemp;
			Uri contactURI = ContactInfoHelper.getContactPhotoUri(CallFrameGUIActivity.this, phoneNumber);
			if (contactURI != null) {
				contactPicturePathTemp = contactURI.toString();
			} else {
				contactPicturePathTemp = null;
			}
			// Falls back to the photo path cache only when the contacts provider has no photo URI
			// for the number.
			ContactInfoHelper.loadContactPicture(CallFrameGUIActivity.this,
					contactPicturePathTemp == null ? PhotoPathCache.photoPaths.get(phoneNumber) : contactPicturePathTemp,
					calleePicture, R.drawable.person);
		});
		qualityBar = findViewById(R.id.quality_bar);
		// Hidden until a connected status arrives.
		qualityBar.setVisibility(View.INVISIBLE);
		linkQualityText = findViewById(R.id.link_quality);
		linkQualityImage = findViewById(R.id.link_quality_image);
		soundControlButton = findViewById(R.id.sound_control_button);
		soundControlPanel = findViewById(R.id.sound_control_panel);

		endCallButtonSpace = findViewById(R.id.endcall_button_space);
		acceptDeclineButtonSpace = findViewById(R.id.accept_decline_button_space);
		statusView = findViewById(R.id.statustview);
		timerView = findViewById(R.id.timertview);
		numberView = findViewById(R.id.numtview);
		nameView = findViewById(R.id.nametview);
		enteredNumberView = findViewById(R.id.enternumber);
		contactImage = findViewById(R.id.contact_image);

		muteButton = findViewById(R.id.mute_button);
		muteButton.setOnCheckedChangeListener(new MuteToggleListener(CallFrameGUIActivity.this));

		bluetoothButton = findViewById(R.id.bluetooth_button);
		bluetoothButton.setOnCheckedChangeListener(new BluetoothToggleListener(CallFrameGUIActivity.this));

		speakerButton = findViewById(R.id.speaker_button);
		speakerButton.setOnCheckedChangeListener(new SpeakerToggleListener(CallFrameGUIActivity.this));

		soundButton = findViewById(R.id.sound_button);
		soundButton.setOnCheckedChangeListener(new SoundToggleListener(CallFrameGUIActivity.this));

		muteButtonBack = findViewById(R.id.mute_button_back);
		bluetoothButtonBack = findViewById(R.id.bluetooth_button_back);
		speakerButtonBack = findViewById(R.id.speaker_button_back);
		soundButtonBack = findViewById(R.id.sound_button_back);

		inControlBar = findViewById(R.id.in_control);
		inControlBar.setOnSeekBarChangeListener(new InControlSeekListener(CallFrameGUIActivity.this));
		outControlBar = findViewById(R.id.out_control);
		outControlBar.setOnSeekBarChangeListener(new OutControlSeekListener(CallFrameGUIActivity.this));

		// Starting state: quality text, quality icon and the sound toggle are hidden; mute,
		// speaker and Bluetooth are shown.
		linkQualityText.setVisibility(View.GONE);
		linkQualityImage.setVisibility(View.GONE);
		muteButton.setVisibility(View.VISIBLE);
		speakerButton.setVisibility(View.VISIBLE);
		bluetoothButton.setVisibility(View.VISIBLE);
		soundButton.setVisibility(View.GONE);

		muteButtonBack.setVisibility(View.VISIBLE);
		speakerButtonBack.setVisibility(View.VISIBLE);
		bluetoothButtonBack.setVisibility(View.VISIBLE);
		soundButtonBack.setVisibility(View.GONE);
		dtmfSender = new DtmfSender();
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Starts in the ringing layout. The outgoing branch below switches to the end-call layout
		// through showConnectedUi.
		acceptDeclineButtonSpace.setVisibility(View.VISIBLE);
		endCallButtonSpace.setVisibility(View.GONE);
		// Receives call-side updates for this screen; unregistered in onDestroy.
		LocalBroadcastManager.getInstance(CallFrameGUIActivity.this).registerReceiver(callBroadcastReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

		// The "incoming" extra marks the call as incoming, routes volume keys to the ring stream
		// and shows accept/decline. The "outgoing" extra goes straight to the end-call layout. A
		// missing or other value keeps the defaults, with isIncoming false.
		String fromDialer = getIntent().getStringExtra("from_dialer");
		if (fromDialer != null) {
			if (fromDialer.compareTo("incoming") == 0) {
				isIncoming = true;
				statusView.setText(getString(R.string.incoming_call));
				setVolumeControlStream(AudioManager.STREAM_RING);
				findViewById(R.id.endcall_button_space).setVisibility(View.INVISIBLE);
				findViewById(R.id.accept_decline_button_space).setVisibility(View.VISIBLE);
			} else if (fromDialer.compareTo("outgoing") == 0) {
				statusView.setText(getString(R.string.calling));
				showConnectedUi();
			}
		}
		phoneNumber = getIntent().getStringExtra("number");
		numberView.setText(phoneNumber);
		String callerName = ContactInfoHelper.getContactName(this, phoneNumber);
		callerName = callerName == null ? getString(R.string.unknown) : callerName;
		// When the number matches the STUN info's support extension, the name shows the support
		// label and the number field is blanked.
		if (SIPProvider.getStunInfo().SUPPORT_EXTENSION != null && SIPProvider.getStunInfo().SUPPORT_EXTENSION.length > 1 &&
				SIPProvider.getStunInfo().SUPPORT_EXTENSION.toString().equals(phoneNumber)) {
			callerName = getString(R.string.support);
			numberView.setText("");
		}
		nameView.setText(callerName);
		// A contact bitmap is tried first, then the photo URI. If neither exists, the layout's
		// default image stays.
		Bitmap contactBitmap = ContactInfoHelper.getContactBitmap(this, phoneNumber);
		if (contactBitmap == null) {
			Uri contactPhotoUrl = ContactInfoHelper.getContactPhotoUri(this, phoneNumber);
			if (contactPhotoUrl != null) {
				contactImage.setImageURI(contactPhotoUrl);
			}
		} else {
			contactImage.setImageBitmap(contactBitmap);
		}
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		try {
			// If creating the lock throws, wakeLock stays null, and both the acquire below and the
			// release in onDestroy are skipped.
			wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "MobileDialer:call");
		} catch (Exception e) {
		}

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// The launching intent can ask for the call to be accepted at once, without a tap.
		if (getIntent().getBooleanExtra("fromDialogue", false)) {
			acceptCall();
		}

		// Passing handler delivers sensor events on the thread that created it, which is the UI
		// thread here, so onSensorChanged can touch views.
		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL, handler);
		if (wakeLock != null) {
			wakeLock.acquire();
		}

		// Lets the call screen appear over the lock screen, switch the display on and keep it on
		// for the call.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// A failure is only logged; wifiLock may then be null, which onDestroy checks before
		// releasing.
		try {
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
			wifiLock.acquire();
		} catch (Exception x) {
			Log.e("MobileDialer", "WifiLock: ", x);
		}
		preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		AudioManager music_service_manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Music is paused only if it is playing. The flag is stored with commit, which writes
		// synchronously, so onDestroy resumes playback only when this screen paused it.
		if (music_service_manager.isMusicActive()) {
			Intent musicIntent = new Intent("com.android.music.musicservicecommand");
			musicIntent.putExtra("command", "pause");
			CallFrameGUIActivity.this.sendBroadcast(musicIntent);
			preferences.edit().putBoolean("music_pause_request_flag", true).commit();
		}

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		final IntentFilter bluetoothFilter = new IntentFilter();
		bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		registerReceiver(bluetoothReceiver, bluetoothFilter);


		// Initial routing. audioRoute 1 marks A2DP, 2 marks SCO and 0 none, which the disconnect
		// handler relies on. With A2DP on, an outgoing call switches to normal mode, and both
		// directions mark route 1. With A2DP off, an outgoing call enters in-communication mode
		// and starts SCO when a headset is connected. An incoming call with A2DP off leaves the
		// mode alone.
		if (audioManager.isBluetoothA2dpOn()) {
			Log.d("BluetoothTest", "CallFrameGuiActivity: checking Bluetooth A2DP: ON");
			if (!isIncoming) {
				Log.d("BluetoothTest", "CallFrameGuiActivity: changing Audio Mode to STREAM_VOICE_CALL in Outgoing Call");

				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioRoute = 1;

			} else {
				audioRoute = 1;
			}

		} else {
			Log.d("BluetoothTest", "CallFrameGuiActivity: checking Bluetooth A2DP: OFF");

			if (!isIncoming) {
				// scoStarted keeps SCO from being started a second time while a previous start is
				// still recorded.
				if (isBluetoothHeadsetConnected() && !scoStarted) {
					audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					audioManager.setBluetoothScoOn(true);
					audioManager.startBluetoothSco();
					scoStarted = true;
					audioRoute = 2;
					Log.e("BluetoothTest", "CallFrameGuiActivity Outgoing Call Starting BluetoothSCO: changing Audio Mode to MODE_IN_COMMUNICATION");

				} else {
					audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					Log.d("BluetoothTest", "CallFrameGuiActivity Outgoing Call changing Audio Mode to MODE_IN_COMMUNICATION");


				}


			}


		}

		final IntentFilter bluetoothFilter2 = new IntentFilter();
		bluetoothFilter2.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		bluetoothFilter2.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		bluetoothFilter2.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		registerReceiver(bluetoothReceiver, bluetoothFilter2);

	}

	@Override
	protected void onDestroy() {
		// Restores the volume stream saved in onCreate before the screen goes away.
		setVolumeControlStream(savedVolumeStream);
		CallFrameGUIActivity.isRunning = false;
		LocalBroadcastManager.getInstance(CallFrameGUIActivity.this).unregisterReceiver(callBroadcastReceiver);
		unregisterReceiver(bluetoothReceiver);
		// Turns off any toggle still on, so the call side does not keep speaker, mute or Bluetooth
		// active after this screen closes.
		if (speakerButton.isChecked()) {
			sendCallCommand("from_call", "stop_speaker");
		}
		if (muteButton.isChecked()) {
			sendCallCommand("from_call", "stop_mute");
		}
		if (bluetoothButton.isChecked()) {
			sendCallCommand("from_call", "stop_bluetooth");
		}

		sensorManager.unregisterListener(this);
		// isHeld is checked because releasing a WakeLock or WifiLock that is not held throws.
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();

			}
		}

		if (wifiLock != null) {
			if (wifiLock.isHeld()) {
				wifiLock.release();

			}
		}

		// Resumes playback only if onCreate paused it, then clears the flag so a later screen does
		// not resume it again.
		if (preferences.getBoolean("music_pause_request_flag", false)) {
			Log.i("VideoCallFrameActivity", "On sendBroadcastPlayMusic");
			Intent musicIntent = new Intent("com.android.music.musicservicecommand");
			musicIntent.putExtra("command", "play");
			CallFrameGUIActivity.this.sendBroadcast(musicIntent);
			preferences.edit().putBoolean("music_pause_request_flag", false).commit();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Maps hardware keys to call actions. A true return consumes the key, while false leaves
		// it to default handling.
		Log.d("KeyTrace", "OnkeydownCalled " + keyCode);
		KeyCharacterMap kmap = KeyCharacterMap.load(event.getDeviceId());
		char c = kmap.getNumber(keyCode);

		// getNumber yields the number character a key produces; digit, * and # keys are swallowed
		// without sending DTMF.
		if ((c >= '0' && c <= '9') || c == '#' || c == '*') {
			// digit keys are consumed without further action
		} else if (keyCode == KeyEvent.KEYCODE_CALL) {
			acceptCall();
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
			// Play/pause acts as the headset button. A connected call hangs up; before connection
			// an incoming call is accepted and an outgoing one cancelled.
			if (inCallConnected) {
				CallFrameGUIActivity.this.rejectCall();
			} else {
				if (isIncoming) {
					acceptCall();
				} else {
					rejectCall();
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_ENDCALL) {
			CallFrameGUIActivity.this.rejectCall();

		} else if (keyCode == KeyEvent.KEYCODE_DEL) {
			// delete key is consumed without further action
		} else {
			return false;
		}
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Handles intents delivered to the already running screen. For incoming_call, "accept"
		// accepts and any other value, including none, rejects. For running_call, "accept" re-runs
		// the onResume checks and any other value rejects. An intent with neither key is ignored.
		Bundle data = intent.getExtras();
		if (data != null) {
			if (data.containsKey("app.intent.incoming_call")) {
				String action = data.getString("app.intent.incoming_call");
				if (action != null && action.equals("accept")) {
					acceptCall();
				} else {
					rejectCall();
				}

			} else if (data.containsKey("app.intent.running_call")) {
				String action = data.getString("app.intent.running_call");
				if (action != null && action.equals("accept")) {
					onResume();
				} else {
					rejectCall();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When SIPProvider reports CallState.READY, the screen closes at once instead of showing.
		if (SIPProvider.callState == CallState.READY) {
			CallFrameGUIActivity.this.finish();
			return;
		}
		// Runs on return from the Bluetooth settings screen opened by setBluetoothAudio. If the
		// adapter is on, headsets are counted again; exactly one starts Bluetooth audio, and any
		// other count sends stop_bluetooth and unchecks the toggle. If the adapter is off, the
		// toggle is just unchecked.
		if (pendingBluetoothSettings && bluetoothAdapter.isEnabled()) {
			profileListener = new BluetoothProfile.ServiceListener() {
				@Override
				public void onServiceConnected(int profile_id, BluetoothProfile proxy) {
					if (profile_id == BluetoothProfile.HEADSET) {
						headset = (BluetoothHeadset) proxy;
						Log.d("HeadsetTrace", "Enters");
						final List<BluetoothDevice> headsetList = headset.getConnectedDevices();
						// The proxy is closed right after the device list is read; the list is
						// already in hand, so the count below still works.
						bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
						Log.d("HeadsetTrace", "Connected headset count : " + headsetList.size());
						headsetCount = headsetList.size();

						if (headsetCount == 1) {
							Toast.makeText(CallFrameGUIActivity.this, R.string.bluetooth_on, Toast.LENGTH_LONG).show();
							sendCallCommand("from_call", "start_bluetooth");
						} else {
							Toast.makeText(CallFrameGUIActivity.this, R.string.no_connected_device, Toast.LENGTH_LONG).show();
							sendCallCommand("from_call", "stop_bluetooth");
							bluetoothButton.setChecked(false);
						}
					}
				}

				@Override
				public void onServiceDisconnected(int profile) {
					if (profile == BluetoothProfile.HEADSET) {
						headset = null;
					}
				}
			};
			bluetoothAdapter.getProfileProxy(CallFrameGUIActivity.this, profileListener, BluetoothProfile.HEADSET);
		} else if (pendingBluetoothSettings && !bluetoothAdapter.isEnabled()) {
			bluetoothButton.setChecked(false);
		}
		// Cleared on every resume, so the check above runs at most once per trip to settings.
		pendingBluetoothSettings = false;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// A near reading hides the content view and sets FULLSCREEN, so the screen shows nothing
		// while held to the face; a far reading undoes both. Proximity sensors report distance,
		// with 0 meaning near, so any value above 0 counts as far.
		Window w = getWindow();
		WindowManager.LayoutParams wlp = w.getAttributes();
		ViewGroup rootView = (ViewGroup) w.getDecorView();
		View actView = ((ViewGroup) rootView.findViewById(android.R.id.content)).getChildAt(0);

		if (event.values[0] > 0) {
			wlp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			actView.setVisibility(View.VISIBLE);
		} else {
			wlp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			actView.setVisibility(View.INVISIBLE);
		}
		w.setAttributes(wlp);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Makes the keypad visible and animates its scale from the hidden 0 back to 1 over 200 ms.
	 */
	public void showKeyPad(View view) {
		keyPadVisible = true;
		keyPad.setVisibility(View.VISIBLE);
		keyPad.animate().scaleY(1).scaleX(1).setDuration(200);
	}

	/**
	 * Set true by showKeyPad and false when the close control starts the hide animation.
	 */
	boolean keyPadVisible = false;

	/**
	 * Posted with a 200 ms delay instead of calling finish directly, so the commands and UI
	 * changes issued just before it go out first.
	 */
	private class FinishRunnable implements Runnable {
		@Override
		public void run() {
			CallFrameGUIActivity.this.finish();
		}
	}

	/**
	 * True only when a Bluetooth adapter exists, is enabled and reports the headset profile as
	 * connected. Devices without Bluetooth get false.
	 */
	final public static boolean isBluetoothHeadsetConnected() {
		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()
				&& mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED;
	}

	/**
	 * These static helpers take the activity explicitly, so package code that holds a reference to
	 * it can reach its commands.
	 */
	static void toggleBluetooth(CallFrameGUIActivity activity, boolean enabled) {
		activity.setBluetoothAudio(enabled);
	}

	/**
	 * The mapping is inverted: a checked sound toggle sends stop_sound and an unchecked one sends
	 * start_sound.
	 */
	static void toggleSound(CallFrameGUIActivity activity, boolean checked) {
		if (checked) {
			activity.sendCallCommand("from_call", "stop_sound");
		} else {
			activity.sendCallCommand("from_call", "start_sound");
		}
	}

	/**
	 * Besides sending the command, records the choice in speakerOn so it is replayed when the call
	 * connects or starts progressing.
	 */
	static void toggleSpeaker(CallFrameGUIActivity activity, boolean checked) {
		if (checked) {
			activity.sendCallCommand("from_call", "start_speaker");
			speakerOn = true;
		} else {
			activity.sendCallCommand("from_call", "stop_speaker");
			speakerOn = false;
		}
	}

	static void toggleMute(CallFrameGUIActivity activity, boolean checked) {
		if (checked) {
			activity.sendCallCommand("from_call", "start_mute");
		} else {
			activity.sendCallCommand("from_call", "stop_mute");
		}
	}

	// restores the colour of the label that was highlighted for the given seek bar
	static void resetSeekBarLabel(CallFrameGUIActivity activity, SeekBar bar) {
		// Looks up the label id by name at run time. Any bar that is not in_control is treated as
		// the out bar. For example, after progress 3 on the in bar, inControlId is in_control_3,
		// and that label turns white here.
		String labelId;
		if (bar.getId() == R.id.in_control) {
			labelId = activity.inControlId;
		} else {
			labelId = activity.outControlId;
		}
		if (labelId != null) {
			((TextView) activity.findViewById(activity.getResources().getIdentifier(labelId, "id", activity.getPackageName())))
					.setTextColor(Color.WHITE);
		}
	}

	// highlights the label matching the seek bar's new progress and remembers it
	static void highlightSeekBarLabel(CallFrameGUIActivity activity, SeekBar bar, int progress) {
		// Builds the label name from progress, for example out_control_4 for progress 4 on the out
		// bar. Every progress value the bar can reach needs a matching label view, since the
		// looked-up view is used without a null check.
		String labelId;
		if (bar.getId() == R.id.in_control) {
			labelId = "in_control_" + progress;
			activity.inControlId = labelId;
		} else {
			labelId = "out_control_" + progress;
			activity.outControlId = labelId;
		}
		((TextView) activity.findViewById(activity.getResources().getIdentifier(labelId, "id", activity.getPackageName())))
				.setTextColor(Color.GREEN);
	}

	/**
	 * Used for both decline and hang-up. It sends reject, hides the quality bar and finishes 200
	 * ms later.
	 */
	private void rejectCall() {
		sendCallCommand("from_call", "reject");
		qualityBar.setVisibility(View.INVISIBLE);
		handler.postDelayed(new FinishRunnable(), 200);
	}

	/**
	 * Each intent is handled by the first matching extra. A duration update or a status update
	 * returns early. call_finish and stop_dialogue are checked independently, so an intent with
	 * both posts two finishes.
	 */
	private BroadcastReceiver callBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String time = intent.getStringExtra("display_duration");
			if (time != null) {
				// Only a changed time string counts as a tick, so repeated broadcasts of the same
				// time do not advance the quality counter.
				if (!time.equals(timerView.getText().toString())) {
					timerView.setText(time);
					// The check runs before the increment. The first evaluation therefore comes on
					// the 6th distinct time update, when the counter reads 5, and the reset to 0
					// plus the increment below leave 1, so later evaluations come every 5 updates.
					if (durationTicks == 5) {
						int missing_percentage;
						// With no packets received, the screen reports a network error. The
						// counters are not reset in this case; the received count is reset only on
						// connect.
						if (CallQualityMonitor.getReceivedPacketCount() == 0) {
							linkQualityText.setText(getString(R.string.quality_network_error));
							linkQualityImage.setBackgroundResource(android.R.drawable.presence_busy);
						} else {
							// Integer division of the missing count by 5. For example, 150 missing
							// gives 30, which rates medium; 100 or fewer rate good, and above 200
							// rate poor. Both counters are then reset for the next window.
							missing_percentage = CallQualityMonitor.getMissingPacketCount() / 5;
							CallQualityMonitor.resetMissingPacketCount();
							CallQualityMonitor.resetReceivedPacketCount();

							Log.i("QualityTrace", "missing % is " + missing_percentage);
							if (missing_percentage <= 20) {
								linkQualityText.setText(getString(R.string.quality_good));
								linkQualityImage.setBackgroundResource(android.R.drawable.presence_online);
							} else if (missing_percentage <= 40) {
								linkQualityText.setText(getString(R.string.quality_medium));
								linkQualityImage.setBackgroundResource(android.R.drawable.presence_away);
							} else {
								linkQualityText.setText(getString(R.string.quality_poor));
								linkQualityImage.setBackgroundResource(android.R.drawable.presence_busy);
							}
							linkQualityText.setVisibility(View.GONE);
							linkQualityImage.setVisibility(View.GONE);

						}
						// Reset to 0 here and raised to 1 by the increment below, which sets the
						// spacing of later evaluations.
						durationTicks = 0;
					}
					durationTicks++;
				}
				return;
			}
			// Status text is compared case-insensitively with this app's own localized strings, so
			// the sender must use the same resource text. "Connected" switches to the end-call
			// layout, and "call end" closes the screen after 200 ms.
			String status = intent.getStringExtra("display_status");
			if (status != null) {
				statusView.setText(status);
				if (status.equalsIgnoreCase(getString(R.string.connected))) {
					showConnectedUi();
				} else if (status.equalsIgnoreCase(CallFrameGUIActivity.this
						.getString(R.string.call_end))) {
					qualityBar.setVisibility(View.INVISIBLE);
					handler.postDelayed(new FinishRunnable(), 200);
				}
				// On connect: shows the quality bar, starts a fresh received-packet count, replays
				// the speaker choice and marks the call connected.
				if (status.equalsIgnoreCase(getString(R.string.connected))) {
					qualityBar.setVisibility(View.VISIBLE);
					CallQualityMonitor.resetReceivedPacketCount();
					// Sends the stored speaker choice again so a toggle made before connection is
					// applied once audio flows.
					if (speakerOn) {
						sendCallCommand("from_call", "start_speaker");
						speakerOn = true;
					} else {
						sendCallCommand("from_call", "stop_speaker");
						speakerOn = false;
					}
					inCallConnected = true;
					callStarted = true;
					// The audio mode is set to normal before SCO is started, then switched to
					// in-communication once SCO is requested. The same sequence is repeated for the
					// progressing status below.
					if(isBluetoothHeadsetConnected()) {
						audioManager.setMode(AudioManager.MODE_NORMAL);
						audioManager.setBluetoothScoOn(true);
						audioManager.startBluetoothSco();
						audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					}
				}
				// On progressing, the speaker choice and headset SCO routing are replayed, but the
				// connected layout and inCallConnected are not set.
				if (status.equalsIgnoreCase(getString(R.string.call_progressing))) {
					if (speakerOn) {
						sendCallCommand("from_call", "start_speaker");
						speakerOn = true;
					} else {
						sendCallCommand("from_call", "stop_speaker");
						speakerOn = false;
					}
					callStarted = true;
					if(isBluetoothHeadsetConnected()) {
						audioManager.setMode(AudioManager.MODE_NORMAL);
						audioManager.setBluetoothScoOn(true);
						audioManager.startBluetoothSco();
						audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					}
				}
				return;
			}
			// Both extras lead to the same delayed close with the quality bar hidden.
			String callFinish = intent.getStringExtra("call_finish");
			if (callFinish != null) {
				qualityBar.setVisibility(View.INVISIBLE);
				handler.postDelayed(new FinishRunnable(), 200);
			}
			String stopDialogue = intent.getStringExtra("stop_dialogue");
			if (stopDialogue != null) {
				qualityBar.setVisibility(View.INVISIBLE);
				handler.postDelayed(new FinishRunnable(), 200);
			}
		}
	};
	/**
	 * Counts distinct timer updates since the last quality evaluation; onCreate resets it to 0.
	 */
	private int durationTicks = 0;

	private void showConnectedUi() {
		// Points the volume keys at the voice-call stream and swaps the accept/decline space for
		// the end-call space.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		findViewById(R.id.accept_decline_button_space).setVisibility(View.INVISIBLE);
		findViewById(R.id.endcall_button_space).setVisibility(View.VISIBLE);
	}

	final void sendCallCommand(final String key, final String data) {
		// Every command is an intent with this action and exactly one extra, key to data. The keys
		// used are send_dtmf and from_call. LocalBroadcastManager delivers it only within this
		// app's process.
		final Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(key, data);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * For enabling: if the adapter is off, the system is asked to enable it, and the result
	 * returns to onActivityResult under code 100. If it is on, connected headsets are counted;
	 * exactly one sends start_bluetooth, and zero or several open Bluetooth settings with the
	 * pending flag set for onResume. Disabling only shows a toast and sends stop_bluetooth.
	 */
	private void setBluetoothAudio(final boolean enabled) {
		if (enabled) {
			if (!bluetoothAdapter.isEnabled()) {
				final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, 100);
			} else {
				profileListener = new BluetoothProfile.ServiceListener() {
					@Override
					public void onServiceConnected(int profile_id, BluetoothProfile proxy) {
						if (profile_id == BluetoothProfile.HEADSET) {
							headset = (BluetoothHeadset) proxy;
							Log.d("HeadsetTrace", "Enters in is checked");
							final List<BluetoothDevice> headsetList = headset.getConnectedDevices();
							bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
							Log.d("HeadsetTrace", "Connected headset count : " + headsetList.size());
							headsetCount = headsetList.size();
							Log.d("HeadsetTrace", "Connected headset count var: " + headsetCount);

							if (headsetCount == 1) {
								Toast.makeText(CallFrameGUIActivity.this, getString(R.string.bluetooth_on), Toast.LENGTH_SHORT).show();
								sendCallCommand("from_call", "start_bluetooth");
							} else {
								pendingBluetoothSettings = true;
								final Intent turnOn = new Intent();
								turnOn.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
								startActivity(turnOn);
							}
						}
					}

					@Override
					public void onServiceDisconnected(int profile) {
						if (profile == BluetoothProfile.HEADSET) {
							headset = null;
						}
					}
				};
				bluetoothAdapter.getProfileProxy(CallFrameGUIActivity.this, profileListener, BluetoothProfile.HEADSET);
			}
		} else {
			Toast.makeText(CallFrameGUIActivity.this, getString(R.string.bluetooth_off), Toast.LENGTH_SHORT).show();
			sendCallCommand("from_call", "stop_bluetooth");
		}
	}

	/**
	 * Set only when from_dialer is "incoming". It picks the audio branch in onCreate and the
	 * receiver, and the meaning of the play/pause key.
	 */
	private boolean isIncoming = false;
	/**
	 * Set once the call reports connected or progressing.
	 */
	private boolean callStarted = false;
	/**
	 * Records the last Bluetooth route chosen: 0 none, 1 A2DP, 2 SCO. The disconnect handler reads
	 * it to decide what to undo.
	 */
	int audioRoute = 0;


	private void acceptCall() {
		sendCallCommand("from_call", "accept");
	}

	/**
	 * Set when this class starts SCO and cleared when an ACL disconnect finds SCO still on.
	 */
	public static boolean scoStarted = false;

	/**
	 * Adjusts the audio mode and audioRoute as Bluetooth devices appear, connect and disconnect.
	 * For incoming calls, changes happen only while SIPProvider.voiceRunning is true.
	 */
	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			// Follows the onCreate logic. With A2DP on, the mode goes to normal with route 1. With
			// A2DP off, SCO is started in in-communication mode, with route 2, only when SCO is
			// neither on nor already started.
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {

				if (audioManager.isBluetoothA2dpOn()) {


					if (!isIncoming) {
						Log.d("BluetoothTest", "CallFrameGUIActivity OutGoingCall : Broadcast: BluetoothDevice.ACTION_FOUND: A2DP STATUS: ON: AUDIO set mode: STREAM_VOICE_CALL");

						audioManager.setMode(AudioManager.MODE_NORMAL);
						audioRoute = 1;
					} else {

						if (SIPProvider.voiceRunning) {
							Log.d("BluetoothTest", "CallFrameGUIActivity Incoming Call voiceRunning : Broadcast: BluetoothDevice.ACTION_FOUND: A2DP STATUS: ON: AUDIO set mode: STREAM_VOICE_CALL");

							if (!callStarted) {

								audioManager.setMode(AudioManager.MODE_NORMAL);

							} else {
								audioManager.setMode(AudioManager.MODE_NORMAL);
							}
							audioRoute = 1;
						}
					}
				} else {


					if (!isIncoming) {
						if (!audioManager.isBluetoothScoOn() && !scoStarted) {
							audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
							audioManager.setBluetoothScoOn(true);
							audioManager.startBluetoothSco();
							audioRoute = 2;
							scoStarted = true;
							Log.e("BluetoothTest", "CallFrameGUIActivity OutGoing Call : Broadcast: BluetoothDevice.ACTION_FOUND: A2DP STATUS: OFF: AUDIO set mode: MODE_IN_COMMUNICATION");

						}
					} else {
						if (SIPProvider.voiceRunning) {
							if (!audioManager.isBluetoothScoOn() && !scoStarted) {
								audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
								audioManager.setBluetoothScoOn(true);
								audioManager.startBluetoothSco();
								audioRoute = 2;
								scoStarted = true;
								Log.e("BluetoothTest", "CallFrameGUIActivity Incoming Call voiceRunning : Broadcast: BluetoothDevice.ACTION_FOUND: A2DP STATUS: OFF : AUDIO set mode: MODE_IN_COMMUNICATION");

							}
						}
					}
				}
			} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {


				// Handled 200 ms later on the main looper, so the A2DP check inside reads the
				// state at that later moment rather than when the event arrives.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {

						audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						Log.d("BluetoothTest", "IsVoiceRunning: " + SIPProvider.voiceRunning + " IsConnected: " + callStarted + " isA2DP:  " + audioManager.isBluetoothA2dpOn());
						if (audioManager.isBluetoothA2dpOn()) {

							if (!isIncoming) {
								Log.d("BluetoothTest", "CallFrameGUIActivity OutGoingCall : Broadcast: BluetoothDevice.ACTION_ACL_CONNECTED: A2DP STATUS: ON: AUDIO set mode: STREAM_VOICE_CALL");

								audioManager.setMode(AudioManager.MODE_NORMAL);

								audioRoute = 1;
							} else {

								if (SIPProvider.voiceRunning) {
									Log.d("BluetoothTest", "CallFrameGUIActivity Incoming Call voiceRunning : Broadcast: BluetoothDevice.ACTION_ACL_CONNECTED: A2DP STATUS: ON: AUDIO set mode: STREAM_VOICE_CALL");

									if (callStarted) {
										audioManager.setMode(AudioManager.MODE_NORMAL);
									} else {
										audioManager.setMode(AudioManager.MODE_NORMAL);
									}
									audioRoute = 1;
								}
							}
						} else {


							// With A2DP off, this only sets normal mode and marks route 2; SCO
							// itself is started by the connected and progressing status handling.
							if (!isIncoming) {
								Log.d("BluetoothTest", "CallFrameGUIActivity OutGoingCall : Broadcast: BluetoothDevice.ACTION_ACL_CONNECTED: A2DP STATUS: ON: AUDIO set mode: STREAM_VOICE_CALL");

								audioManager.setMode(AudioManager.MODE_NORMAL);
								audioRoute = 2;
							} else {
								if (SIPProvider.voiceRunning) {
									Log.d("BluetoothTest", "CallFrameGUIActivity Incoming Call voiceRunning : Broadcast: BluetoothDevice.ACTION_ACL_CONNECTED: A2DP STATUS: ON: AUDIO set mode: STREAM_VOICE_CALL");
									audioManager.setMode(AudioManager.MODE_NORMAL);
									audioRoute = 2;
								}
							}
						}

					}
				}, 200);

			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {


			} else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {

			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				// With route 1 the mode goes back to normal. With route 2 and SCO on, SCO is
				// stopped and scoStarted cleared first. For example, route 2 with SCO already off
				// only resets the mode, leaving scoStarted unchanged. Every path ends at normal
				// mode with route 0.
				Log.d("BluetoothTest", "ACTION_ACL_DISCONNECTED: connectionMode: " + audioRoute);
				if (audioRoute == 1) {
					Log.d("BluetoothTest", "CallFrameGUIActivity: Broadcast: BluetoothDevice.ACTION_ACL_DISCONNECTED: LAST STATUS: A2DP: AUDIO set mode: MODE_NORMAL");
					audioManager.setMode(AudioManager.MODE_NORMAL);
					audioRoute = 0;
				} else if (audioRoute == 2) {
					if (audioManager.isBluetoothScoOn()) {
						audioManager.setBluetoothScoOn(false);
						audioManager.stopBluetoothSco();
						scoStarted = false;
						audioManager.setMode(AudioManager.MODE_NORMAL);
						audioRoute = 0;
						Log.e("BluetoothTest", "CallFrameGUIActivity Stopping BlueToothSCO: Broadcast: BluetoothDevice.ACTION_ACL_DISCONNECTED: LAST STATUS: SCO : AUDIO set mode: MODE_NORMAL");
					} else {
						audioManager.setMode(AudioManager.MODE_NORMAL);
						audioRoute = 0;
					}
				} else {
					audioManager.setMode(AudioManager.MODE_NORMAL);
					audioRoute = 0;
					Log.d("BluetoothTest", "CallFrameGUIActivity: Broadcast: BluetoothDevice.ACTION_ACL_DISCONNECTED: LAST STATUS: None : AUDIO set mode: MODE_NORMAL");

				}
			}
		}
	};
}

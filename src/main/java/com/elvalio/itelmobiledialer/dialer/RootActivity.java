/*
 * Runs the dialer's main tabbed screen. onCreate starts the DialerService and
 * CommonDataLoaderService and binds to DialerService. It then either shows a splash image or
 * builds the five tabs at once. The splash stays until a local "splash_intent" broadcast carries
 * an operator name. The same receiver lets the service side ask for the operator-code prompt, the
 * network dialog, an exit, a badge refresh, an update check or the credential dialog. Requests to
 * the SIP side go out as local broadcasts on "com.elvalio.itelmobiledialer.dialerguiintent" or as
 * messages posted through the bound service client. Launch and new intents are checked for push
 * messages, contact VIEW actions and tab-selection extras.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.calllog.CallLogActivity;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookActivity;
import com.elvalio.itelmobiledialer.service.CommonDataLoaderService;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.DialerServiceClient;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.ActivityThemeHelper;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactInfoHelper;
import com.elvalio.itelmobiledialer.util.ImageLoader;
import com.elvalio.mobiledialer.hellopak_46013.R;

import data.local.db.messages.MessageDatabase;
import data.local.db.messages.MessageEntry;

public class RootActivity extends TabActivity {
	private TabHost tabHost;
	private Intent serviceIntent;

	private TextView infoText;
	private ImageView statusIcon;
	/**
	 * Static copy of SIPProvider's StunInfo, refreshed each time initLayout runs; initLayout reads
	 * its flags to decide whether credentials are missing.
	 */
	static StunInfo stunInfo;
	/**
	 * Static, so once the receiver clears it, a later onCreate in the same process skips the
	 * splash and calls initLayout directly.
	 */
	public static boolean splashFlag = true;
	private String operatorName;
	SharedPreferences prefs;
	/**
	 * The operator-code dialog currently built by OperatorDialogRunnable, kept so a second request
	 * does not open another one while it is showing.
	 */
	private Dialog activeDialog;
	private OperatorDialogRunnable operatorRunnable;
	/**
	 * Created while the activity is constructed, so runnables posted here run on that thread's
	 * looper.
	 */
	private Handler handler = new Handler();
	/**
	 * Stays null until onCreate; showMoreTab, reconnectSip, sendCommand and onActivityResult call
	 * getService() on it without a check, so they assume the binding is in place.
	 */
	private DialerServiceClient serviceClient = null;
	private NetworkDialogRunnable networkRunnable = new NetworkDialogRunnable();

	/**
	 * Set only by addTab for a tab titled "im"; while it is null, updateNotificationBadge changes
	 * nothing on screen.
	 */
	TextView notificationText;

	/**
	 * Registered in onCreate for "splash_intent" and unregistered in onDestroy. Only the first
	 * matching key in the chain below is acted on, so an intent carrying both "exit" and
	 * "get_operator" only shows the operator dialog.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			if (b != null) {
				if (b.containsKey("operator_name")) {
					// Only the first operator_name replaces the splash. Later ones are ignored,
					// because initLayout would call setContentView and rebuild the tabs again.
					if (splashFlag) {
						splashFlag = false;
						operatorName = intent.getExtras().getString("operator_name");
						initLayout();
					}
				} else if (b.containsKey("get_operator")) {
					showOperatorDialog();
				} else if (b.containsKey("newtork_unavialble")) {
					handler.post(networkRunnable);
				} else if (b.containsKey("exit")) {
					exitApp();
				} else if (b.containsKey("show_tab_notification")) {
					updateNotificationBadge();
				} else if (b.containsKey("check_for_update")) {
					ActivityThemeHelper.checkForUpdate(RootActivity.this, 1);
				} else if (b.containsKey("showCredentialDialog")) {
					// 100011 is the empty-credential dialog built in onCreateDialog.
					showDialog(100011);
				}
			}

		}

	};

	/**
	 * When true, the next onResume sends one restart broadcast and clears the flag again.
	 */
	boolean restartPending = false;

	/**
	 * Does not touch SIPProvider directly: it asks the dialer side through a local broadcast with
	 * a "restart_sip_provider" extra.
	 */
	synchronized final void restartSipProvider() {
		Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		i.putExtra("restart_sip_provider", "");

		LocalBroadcastManager.getInstance(this)
				.sendBroadcast(i);

	}

	/**
	 * Replaces the splash with the tab layout. The order of the addTab calls fixes the tab
	 * indices: 0 recents, 1 contacts, 2 dialpad, 3 settings, 4 more. showDialpadTab, showMoreTab
	 * and onNewIntent select tabs by those numbers, so reordering here changes what they open.
	 */
	private void initLayout() {
		setContentView(R.layout.activity_root);
		statusIcon = (ImageView) findViewById(R.id.registration_status);
		if (!SIPProvider.getStunInfo().VOIP) {
			statusIcon.setVisibility(View.INVISIBLE);
		}
		infoText = (TextView) findViewById(R.id.info);

		stunInfo = SIPProvider.getStunInfo();

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();

		TabHost.TabSpec recentsSpec = tabHost.newTabSpec("tide1");
		TabHost.TabSpec contactsSpec = tabHost.newTabSpec("tid2");
		TabHost.TabSpec dialpadSpec = tabHost.newTabSpec("tid3");
		TabHost.TabSpec settingsSpec = tabHost.newTabSpec("tid4");
		TabHost.TabSpec moreSpec = tabHost.newTabSpec("tid5");

		addTab(recentsSpec, "", getResources().getDrawable(R.drawable.tab_selector_recents), new Intent(this,
				CallLogActivity.class));
		addTab(contactsSpec, "", getResources().getDrawable(R.drawable.tab_selector_contacts), new Intent(this,
				PhoneBookActivity.class));

		addTab(dialpadSpec, "", getResources().getDrawable(R.drawable.tab_selector_dialpad), new Intent(this,
				ITelMobileDialerGUI.class));
		addTab(settingsSpec, "", getResources().getDrawable(R.drawable.tab_selector_settings), new Intent(this,
				SettingsActivity.class));
		addTab(moreSpec, "", getResources().getDrawable(R.drawable.tab_selector_more), new Intent(this,
				MorePageActivity.class));

		showDialpadTab();

		String username = prefs.getString("username", "");
		String password = prefs.getString("password", "");
		String pin = prefs.getString("PIN", "");
		String passwordPhone = prefs.getString("pass", "");

		// Credentials count as missing when username or password is empty, unless
		// auto-provisioning is on. For example, username "alice" with an empty password and
		// AUTO_PROVISION false gives true.
		boolean settingNotConfigured = ((username.length() == 0 || password.length() == 0)
				&& !(stunInfo.AUTO_PROVISION));
		// With call-through, authentication type 1 needs a PIN and type 2 needs both PIN and
		// "pass". A gap forces the settings screen even when auto-provisioning is on.
		if (stunInfo.CALLTHROUGH) {
			if ((stunInfo.DID_AUTHENTICATION_TYPE == 1 && pin.length() == 0)
					|| (stunInfo.DID_AUTHENTICATION_TYPE == 2 && (pin
							.length() == 0 || passwordPhone.length() == 0)))
				settingNotConfigured = true;
		}

		// open settings for credential input if not set
		if (settingNotConfigured) {
			Intent showSettings = new Intent(this, SettingsActivity.class);
			showSettings.putExtra("started_from",
					"root_check_for_settings");
			// The request code 100010 is matched in onActivityResult once the settings screen
			// returns.
			startActivityForResult(showSettings, 100010);
		}


		updateNotificationBadge();

		// The automatic check passes mode 0, while an explicit "check_for_update" broadcast passes
		// 1; the preference defaults to enabled when never stored.
		if(ActivityThemeHelper.isUpdateCheckEnabled() && prefs.getBoolean("check_update_automatically", true)){
			ActivityThemeHelper.checkForUpdate(RootActivity.this, 0);
		}
	}

	/**
	 * Before initLayout has run, for example while the splash is up, infoText is null and the
	 * balance is only logged.
	 */
	public void setBalance(String balance) {
		Log.d("RootActivity", "called setBalance: " + balance + " Registartion status: "   + SIPProvider.registered);
		if (infoText != null)
			infoText.setText(balance);
	}

	public String getOperatorName() {
		return operatorName;
	}

	/**
	 * Goes through showDialpadTab first, which may raise the operator-code-changed dialog, then
	 * tells the service and switches to index 4.
	 */
	public void showMoreTab() {
		showDialpadTab();
		serviceClient.getService()
				.onMoreTabOpened();
		tabHost.setCurrentTab(4);
	}

	public void updateNotificationBadge() {
		// The unread count decides the badge: 0 hides it and 3 shows "3".
		int num = MessageDatabase.getInstance(this)
				.getUnreadCount();
		if (notificationText != null && num != 0) {
			notificationText.setVisibility(View.VISIBLE);
			notificationText.setText(num + "");
		} else {
			if (notificationText != null) {
				notificationText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Index 2 is the dialpad tab. tabHost exists only after initLayout, so calling this during the
	 * splash would fail.
	 */
	public void showDialpadTab() {
		tabHost.setCurrentTab(2);
		if (SettingsActivity.active) {

			showDialog(100012);

		}

	}

	/**
	 * Called by SettingsActivity when it runs as the settings tab: leaving it goes back to the
	 * dialpad tab.
	 */
	public void closeSettings() {
		showDialpadTab();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the settings screen started from initLayout is handled here. resultCode is ignored,
		// and what follows happens only if username and password are both stored now.
		if ((requestCode == 100010)) {
			String username = prefs.getString("username", "");
			String password = prefs.getString("password", "");
			if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
				// While SettingsActivity still reports itself active, the operator-code-changed
				// dialog is shown instead of messaging the service.
				if (SettingsActivity.active) {

					showDialog(100012);
				} else {

					Message m = serviceClient.getService()
							.obtainMessage();
					// Posts message code 11 to the service's handler once credentials have been
					// entered.
					m.what = 11;
					serviceClient.getService()
							.postToHandler(m, null);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before any setContentView below, so both the splash and the tab
		// layout pick it up.
		ActivityThemeHelper.applyTheme(this);
		prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		ITelMobileDialerGUI.firstLaunch = prefs.getBoolean("first_launch", true);

		serviceIntent = new Intent(this, DialerService.class);
		// DialerService is both started and bound; onDestroy and exitApp each unbind and stop it.
		startService(serviceIntent);
		startService(new Intent(this, CommonDataLoaderService.class));
		serviceClient = new DialerServiceClient(this);
		serviceClient.bind();

		ImageLoader
				.getInstance(this)
				.loadIcon(this, SIPProvider.getStunInfo().enableCustomization);

		// The receiver is registered before the splash decision, because the splash is only
		// replaced when this receiver sees operator_name.
		LocalBroadcastManager
				.getInstance(this)
				.registerReceiver(receiver, new IntentFilter("splash_intent"));

		String operatorCode = prefs.getString("op_code", "");

		// On first run the operator code falls back to the R.string.opcode resource and is stored,
		// so later reads, including the splash URL below, find a value.
		if (operatorCode.length() == 0) {
			operatorCode = getString(R.string.opcode);
			prefs.edit()
					.putString("op_code", operatorCode)
					.apply();

		}

		// Reading each value and writing it straight back stores the defaults, so a fresh install
		// ends up with R.id.auto_start_no and R.id.integrate_native_no saved.
		int autoAlternate = prefs.getInt("autostart", R.id.auto_start_no);
		int dialerInterceptAlternate = prefs.getInt("integratewithdialer",
				R.id.integrate_native_no);

		prefs.edit()
				.putInt("autostart", autoAlternate)
				.putInt("integratewithdialer", dialerInterceptAlternate)
				.apply();

		operatorRunnable = new OperatorDialogRunnable();

		if (splashFlag) {
			Log.d("RootActivity", "Splash Flag == True");

			setContentView(R.layout.splash);
			ImageView splashView = (ImageView) findViewById(R.id.splash_bg_image_view);
			operatorCode = prefs.getString("op_code", "");

			ImageLoader.loadSplash(
					this,
					splashView,
					new StringBuilder().append(String.valueOf(SIPProvider.getStunInfo().imageDownloadURL).startsWith("http") ? "" : "https://")
							.append(SIPProvider.getStunInfo()
									.imageDownloadURL)
							.append(operatorCode)
							.append(getString(R.string.under_score))
							.append(getString(R.string.splash_file_name))
							.toString(), SIPProvider.getStunInfo().enableCustomization);
		} else {
			Log.d("RootActivity", "Splash Flag == False");
			initLayout();
		}

		// Asks the dialer side to report the current registration status.
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("GET_REGISTRATION_STATUS", "");
		LocalBroadcastManager.getInstance(this)
				.sendBroadcast(intent);

		Intent incomingIntent = getIntent();
		if (incomingIntent.getExtras() != null) {
			for (String key : incomingIntent.getExtras()
					.keySet()) {
				Log.d("RootActivity", "IntentExtra: " + key + " -> " + incomingIntent.getExtras()
						.get(key));
			}
		}

		// The launch intent may itself be a push notification tap carrying title and body.
		showPushMessage(incomingIntent);
	}

	/**
	 * A push message that opens the app (onCreate) or reaches it while open (onNewIntent).
	 */
	private void showPushMessage(Intent incomingIntent) {
		String title = incomingIntent.getStringExtra("title");
		String body = incomingIntent.getStringExtra("body");
		String link = incomingIntent.getStringExtra("link");

		if (!(TextUtils.isEmpty(body)) && !(TextUtils.isEmpty(title))) {
			Log.i("RootActivity", "Going to create message entry!!");
			MessageEntry entry = new MessageEntry();
			entry.body = body;
			entry.title = title;
			entry.timestamp = System.currentTimeMillis();
			entry.readStatus = 0;

			if (!(TextUtils.isEmpty(link))) {
				entry.hasLink = 1;
			} else {
				entry.hasLink = 0;
			}

			// The entry is written before the dialog is started, so the message stays stored even
			// if the dialog never shows.
			MessageDatabase.getInstance(this)
					.insertMessage(entry);
			Log.i("RootActivity", "message entry created");

			Log.i("RootActivity", "Going to create alert dialog");

			Intent displayMessage = new Intent(this, DialogActivity.class);
			displayMessage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			displayMessage.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			displayMessage.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.MESSAGE_FROM_FCM);
			displayMessage.putExtra("KEY_DIALOG_MESSAGE", body);
			displayMessage.putExtra("KEY_DIALOG_TITLE", title);
			if (!(TextUtils.isEmpty(link))) {
				displayMessage.putExtra("KEY_DIALOG_LINK", link);
			}

			startActivity(displayMessage);
			Log.i("RootActivity", "alert dialog created");
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Handles three managed-dialog ids: 100012 for operator code changed, 100011 for empty
		// credentials and 12 for no network. Any other id returns null. The framework calls this
		// once per id and reuses the dialog on later showDialog calls.
		switch (id) {
		case 100012:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.opcode_changed_title);
			builder.setIcon(ImageLoader.getInstance(this)
					.getDefaultIcon());
			builder.setMessage(R.string.opcode_changed_alert);
			builder.setPositiveButton(R.string.ok_button, new OpCodeChangedOkListener(this));
			// Not cancelable, so only the OK button, handled by OpCodeChangedOkListener, closes
			// it.
			builder.setCancelable(false);

			return builder.create();

		case 100011:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.empty_credential_title);
			builder.setIcon(ImageLoader.getInstance(this)
					.getDefaultIcon());
			builder.setMessage(R.string.empty_credential_alert);
			builder.setPositiveButton(R.string.yes_button, new CredentialDialogYesListener(this));
			builder.setNegativeButton(R.string.no_button, new CredentialDialogNoListener(this));
			builder.setOnCancelListener(new CredentialDialogCancelListener(this));
			return builder.create();

		case 12:
			builder = new AlertDialog.Builder(this);
			builder.setIcon(ImageLoader.getInstance(this)
					.getDefaultIcon());
			builder.setMessage(R.string.network_dialog_content);

			builder.setTitle(R.string.network_dialog_title);
			builder.setPositiveButton(R.string.network_dialog_connect, new NetworkConnectListener(this));
			builder.setNegativeButton(R.string.network_dialog_work_offlie, new NetworkOfflineListener(this));
			builder.setOnCancelListener(new NetworkDialogCancelListener(this));
			return builder.create();
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		// Undoes onCreate: the receiver is unregistered, then the service is unbound and stopped.
		LocalBroadcastManager
				.getInstance(this)
				.unregisterReceiver(receiver);
		serviceClient.unbind();
		stopService(serviceIntent);
		super.onDestroy();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Order of handling: push message, then contact VIEW data, then tab-selection extras, then
		// bringing an active call screen forward.
		super.onNewIntent(intent);
		showPushMessage(intent);

		String action = intent.getAction();
		if (action != null) {
			if (action.equals("android.intent.action.VIEW")) {
				{
					Log.d("DATA", intent.getDataString());

					Uri data = intent.getData();
					ContactInfoHelper.ContactData contact = null;

					// Any failure in the query leaves contact null, so nothing is dispatched. An
					// empty cursor leaves mimeType null, which the check below skips.
					if (data != null) {
						try {

							ContactInfoHelper.ContactData contactData = new ContactInfoHelper.ContactData();

							// try-with-resources closes the cursor even when a column read throws.
							try (Cursor cursor =
									getContentResolver().query(data, null, null, null, null)) {

								if (cursor != null && cursor.moveToFirst()) {
									contactData.uri = data;
									contactData.mimeType =
											cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
									contactData.number =
											cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
									contactData.summary =
											cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA2));
									contactData.details =
											cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3));
									contactData.displayName =
											cursor.getString(cursor
													.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
								}
							}

							// Reached only if the query block finished without an exception. An
							// empty cursor still yields a contact, but with every field null.
							contact = contactData;

						} catch (Exception e) {

						}
					}

					if (contact != null) {
						Log.d("DATA", "name: " + contact.displayName + "number: " + contact.number + "mimetype: "
								+ contact.mimeType + "summery: " + contact.summary + "details: " + contact.details);

						if (contact.mimeType != null) {
							// The app's own call MIME type turns into a "startcall" broadcast with
							// the row's number, and the IM type into "startims". Other MIME types
							// are ignored.
							if (contact.mimeType
									.equalsIgnoreCase("vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_call")) {
								Intent i =
										new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
								i.putExtra("startcall", contact.number);

								LocalBroadcastManager
										.getInstance(RootActivity.this)
										.sendBroadcast(i);

							} else if (contact.mimeType
									.equalsIgnoreCase("vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_im")) {
								Intent i =
										new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
								i.putExtra("startims", contact.number);

								LocalBroadcastManager
										.getInstance(RootActivity.this)
										.sendBroadcast(i);

							}
						}
					}

				}
			}
		}


		Bundle b = intent.getExtras();
		if (b != null) {
			// "hi" opens index 3 (settings) and "missed" opens index 0 (recents). If both keys are
			// present, "hi" wins.
			if (b.containsKey("hi")) {
				tabHost.setCurrentTab(3);
			} else if (b.containsKey("missed")) {
				tabHost.setCurrentTab(0);
			}
		}
		// The call screen is brought forward only when the call state is neither INITIATING nor
		// READY and CallFrameGUIActivity reports itself running.
		if ((SIPProvider.callState != CallState.INITIATING)
				&& (SIPProvider.callState != CallState.READY) && CallFrameGUIActivity.isRunning) {
			Intent showCall = new Intent(this, CallFrameGUIActivity.class);
			showCall.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(showCall);
		}


	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sends at most one restart per resume, then clears the flag so later resumes do not
		// repeat it.
		if (restartPending) {
			restartSipProvider();
			restartPending = false;
		}

		if (SettingsActivity.active)
			showDialog(100012);

		// The icon follows SIPProvider.registered on every resume; statusIcon is null until
		// initLayout has run.
		int registrationIcon = SIPProvider.registered ? R.drawable.active : R.drawable.inactive;
		if (statusIcon != null) {
			statusIcon.setBackgroundResource(registrationIcon);
		}
		// Shown as the balance_colon text followed by balance, a space and currency. For example,
		// "12.50" and "USD" give the prefix and then "12.50 USD". An empty balance leaves the text
		// unchanged.
		if (SIPProvider.balance != null && SIPProvider.balance.length() > 0)
			setBalance(getString(R.string.balance_colon) + SIPProvider.balance + " " + SIPProvider.currency);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
	}

	/**
	 * Like showMoreTab, it resets to the dialpad first, then posts message code 12 to the service
	 * handler.
	 */
	public void reconnectSip() {
		showDialpadTab();
		Message m = serviceClient.getService()
				.obtainMessage();
		m.what = 12;
		serviceClient.getService()
				.postToHandler(m, null);
	}

	private void addTab(TabHost.TabSpec spec, String title, Drawable icon, Intent intent) {
		// The indicator is inflated against the tab widget without attaching it, so its layout
		// params come from that parent. The tab content is the activity started by the given
		// intent.
		View tabIndicator = LayoutInflater.from(this)
				.inflate(R.layout.tab_indicator, getTabWidget(), false);
		ImageView iconImage = (ImageView) tabIndicator.findViewById(R.id.icon);
		iconImage.setImageDrawable(icon);
		iconImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

		if (title.equals("im")) {
			notificationText = (TextView) tabIndicator.findViewById(R.id.notification);
		}

		spec.setIndicator(tabIndicator);
		spec.setContent(intent);
		tabHost.addTab(spec);
	}

	/**
	 * Posted to the handler rather than run inline; OperatorDialogRunnable itself skips the post
	 * if its dialog is already showing.
	 */
	public void showOperatorDialog() {
		handler.post(operatorRunnable);
	}

	/**
	 * Does nothing before initLayout, when statusIcon is still null.
	 */
	public void setRegistrationStatus(boolean status) {
		int recourceId = status ? R.drawable.active : R.drawable.inactive;

		if (statusIcon != null)
			statusIcon.setBackgroundResource(recourceId);

	}

	/**
	 * The service is unbound and stopped right away, but finish() runs only after a 1000 ms delay
	 * on the handler.
	 */
	public void exitApp() {
		serviceClient.unbind();
		stopService(serviceIntent);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 1000);

	}

	/**
	 * Commands are passed to the service only while SIPProvider reports registration. Otherwise
	 * they are dropped without notice.
	 */
	public void sendCommand(String command) {
		if (SIPProvider.registered) {
			serviceClient.getService()
					.sendCommand(command);
		}
	}

	/**
	 * A single instance, held in networkRunnable, is reused for every network-unavailable
	 * broadcast.
	 */
	private final class NetworkDialogRunnable implements Runnable {

		public void run() {
			showDialog(12);
		}

	}

	private final class OperatorDialogRunnable implements Runnable {

		public void run() {
			// Skips building a new dialog while the previous one is still showing.
			if (activeDialog == null || !activeDialog.isShowing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(RootActivity.this);
				builder.setTitle("Operator Code");
				builder.setMessage(R.string.opcode_message);

				View view = getLayoutInflater()
						.inflate(R.layout.edittext_operatorcode, null);
				final EditText operatorCodeInput = (EditText) view.findViewById(R.id.opcode);

				builder.setView(view);
				builder.setIcon(R.drawable.icon);
				builder.setPositiveButton(R.string.ok, null);
				// Cancelling the prompt, for example with the back button, exits the whole app.
				builder.setOnCancelListener(dialog -> {
					dialog.dismiss();
					exitApp();
				});

				activeDialog = builder.create();
				// the positive button is wired on show so an empty code keeps the dialog open
				activeDialog.setOnShowListener(dialog -> ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)
						.setOnClickListener(button -> {
							// The emptiness check trims the text, but the saved value is the raw
							// text, so " 12 " is stored with its spaces.
							if (operatorCodeInput.getText().toString().trim().length() > 0) {
								dialog.dismiss();
								String code = operatorCodeInput.getText().toString();
								// commit writes synchronously, so the new code is saved before the
								// restart broadcast goes out.
								prefs.edit().putString("op_code", code).commit();
								restartSipProvider();
							} else {
								Toast.makeText(RootActivity.this, "Please enter operator code first.",
										Toast.LENGTH_LONG).show();
							}
						}));

				activeDialog.show();
			}


		}

	}
}

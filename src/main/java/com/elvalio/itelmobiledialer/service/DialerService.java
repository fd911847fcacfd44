/*
 * Runs as a long-lived Android service that owns the single SIPProvider and links it to the app's
 * screens, the phone's dialer and system events. Screens send commands as local broadcasts on the
 * dialer GUI action, or as handler messages. dialerGuiReceiver and ServiceHandler turn these into
 * calls, messages, group actions and registration steps, most of which go to the SIPProvider.
 * Public methods such as updateBalance, handleIncomingMessage and onStunProcessed turn signalling
 * events into local broadcasts, notifications, dialogs and database rows. State shared with other
 * classes sits in static fields here and on SIPProvider. onCreate has to run first, because it
 * builds the handler thread, preferences, executor and database that almost every method uses.
 * When the screen goes off, an alarm is set for three minutes later that pauses registration and
 * stops the service; screen-on, push wake-ups and connectivity changes resume or restart it.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.itelmobiledialer.media.MediaController;
import com.elvalio.itelmobiledialer.protocol.domain.NetworkLogUploader;
import com.elvalio.itelmobiledialer.service.fcm.ReveFirebaseMessagingService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.signup.SignupActivity;
import com.elvalio.itelmobiledialer.signup.SignupActivityWithSMS;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;
import com.elvalio.itelmobiledialer.topup.MobileTopUpClient;
import com.elvalio.itelmobiledialer.util.ActivityThemeHelper;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallNotifier;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactInfoHelper;
import com.elvalio.itelmobiledialer.util.ContactMap;
import com.elvalio.itelmobiledialer.util.DialNumberFormatter;
import com.elvalio.itelmobiledialer.util.NetworkLogSharingManager;
import com.elvalio.itelmobiledialer.util.Strings;
import com.elvalio.mobiledialer.hellopak_46013.R;

import com.elvalio.itelmobiledialer.service.CallSession;
import dialer.data.app.db.DatabaseHelper;
import dialer.data.app.db.MessageRecord;
import dialer.data.app.video.VideoSupport;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DialerService
        extends Service {
    /**
     * Filled from the package info in onCreate; stays null if that lookup throws
     * NameNotFoundException.
     */
    public static String versionName;
    /**
     * Only cleared here, in onDestroy. restartSipProvider reads it: while it is false and no
     * network is up, a restart only tells the splash screen there is no network.
     */
    public static volatile boolean isActive;
    /**
     * Set in onCreate and cleared in onDestroy. ServiceHandler and the contact-sync runnable reach
     * the service through it, so they see null once the service is destroyed.
     */
    public static DialerService instance;
    /**
     * Read once, in the StartupTask callback in onCreate, to decide whether the network log is
     * uploaded or shared.
     */
    public static volatile int statusCode;
    /**
     * Maps a digits-only phone number to its contact display name. ContactLoader replaces the
     * whole map; contactObserver then adds and removes single entries in place.
     */
    public static volatile ContactMap<String, String> contactMap;
    public static Dialer dialer = Dialer.EXPRESS;
    public static DialerType dialerType = DialerType.EXPRESS_PLATINUM;
    /**
     * Reset in onCreate and set by onStunProcessed, so the signup screen opens at most once per
     * service lifetime even when STUN processing repeats.
     */
    public static boolean signupShown = false;
    /**
     * Kept by CallStateListener: true while the native phone is ringing or off hook, false once it
     * is idle.
     */
    public static boolean inGsmCall = false;
    /**
     * Set by outgoingCallReceiver when the app announces its own outgoing call.
     * newOutgoingCallReceiver clears it, so exactly one native call goes through without being
     * intercepted.
     */
    private static boolean outgoingCallFromApp = false;
    /**
     * ContactLoader calls notify on this object after contactMap and lastContacts are filled,
     * which wakes one thread waiting on it.
     */
    public static Object contactLock = new Object();
    /**
     * Restored from the LAST_CONTACT.txt file by ContactLoader, or set to an empty list when that
     * read fails. contactObserver adds and removes numbers as contacts change.
     */
    public static volatile List<String> lastContacts = new ArrayList<>();
    /**
     * While true, a native outgoing call that the app did not start is cancelled and offered in
     * OutgoingCallDialogue instead. startCallThrough clears it for its own call.
     */
    public static boolean interceptOutgoingCalls = true;
    private String operatorName;
    private CallNotifier callNotifier;
    SIPProvider sipProvider;
    private DatabaseHelper database;
    private SharedPreferences preferences;
    private StunInfo stunInfo;
    private MediaController mediaController;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private ExecutorService executor;
    /**
     * Time of the last restartSipProvider attempt, in wall-clock milliseconds; used to drop
     * restarts that come less than 500 ms apart.
     */
    long lastRestartTime;
    BroadcastReceiver outgoingCallReceiver;
    private BroadcastReceiver connectivityReceiver;
    /**
     * These four runnables are posted to the handler, so the signalling requests they send run on
     * the background handler thread and not on the main thread of the receiver that asked for
     * them.
     */
    Runnable signupRequest;
    Runnable pinVerificationRequest;
    Runnable voiceCallRequest;
    Runnable presenceUpdate;
    private BroadcastReceiver screenOnOffReceiver;
    private BroadcastReceiver dialerGuiReceiver;
    private BroadcastReceiver newOutgoingCallReceiver;
    private BroadcastReceiver shutdownReceiver;
    ChatNotifier chatNotifier;
    /**
     * Set at the end of onStunProcessed. A later GET_REGISTRATION_STATUS request replays
     * onStunProcessed, so a screen that asks after STUN finished still gets the operator info and
     * the stun-processed broadcast.
     */
    boolean stunProcessed;
    /**
     * Created in onCreate on a background HandlerThread. Every method that posts or sends to it
     * needs onCreate to have run first.
     */
    private ServiceHandler handler = null;
    private final IBinder binder = new LocalBinder();
    private CallStateListener callStateListener = new CallStateListener();
    /**
     * One shared instance, so its synchronized run serializes every restart started by
     * restartSipProvider.
     */
    private RegistrationTask registrationTask = new RegistrationTask();
    /**
     * Both are set in onCreate. The pending intent restarts this service with the
     * stop_registration_and_unpublish extra, which onStartCommand turns into pauseRegistration.
     */
    private AlarmManager alarmManager = null;
    private PendingIntent pauseRegistrationIntent = null;
    /**
     * Only reset in onCreate here; it is public so code elsewhere can read or set it.
     */
    public volatile boolean stopped = false;
    private CallSession callSession;
    /**
     * contactChangeTime holds the latest contact change seen; lastContactSyncTime holds when a
     * sync was last posted; contactSyncInterval is the minimum gap in milliseconds between syncs,
     * set to 2000 in the constructor.
     */
    long contactChangeTime;
    long lastContactSyncTime;
    long contactSyncInterval;
    /**
     * Registered in onCreate on the contacts URI, including descendant URIs, so any contact edit
     * calls onChange on the thread that delivers the notification. A sync is only posted while
     * registered, and at most once per contactSyncInterval. For example, with the last sync at
     * 7,500 ms, a change at 10,000 ms (a gap of 2,500) posts a sync, and a change at 11,000 ms (a
     * gap of 1,000) is ignored. An ignored change schedules no later sync; only the next change
     * after the window does.
     */
    private final ContentObserver contactObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Before STUN info arrives stunInfo is null and syncing goes ahead; it is skipped only
            // when STUN info exists and instant messaging is off.
            if (DialerService.this.stunInfo != null && !DialerService.this.stunInfo.IM) {
                return;
            }
            if ((DialerService.this.sipProvider != null) && (SIPProvider.registered)) {
                DialerService.this.contactChangeTime = System.currentTimeMillis();
                // sync at most once per interval
                if (DialerService.this.contactChangeTime - DialerService.this.lastContactSyncTime > DialerService.this.contactSyncInterval) {
                    // The diff runs on the handler thread, which queries the contacts provider and
                    // sends presence subscriptions away from the notifying thread.
                    DialerService.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Context context = DialerService.instance;
                            ArrayList<String> numbers = new ArrayList<>();
                            if ((context != null) && (context.getContentResolver() != null)) {
                                // Reads every phone row; "data1" is the number column of these
                                // rows.
                                Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                                if (cursor != null) {
                                    int numberIndex = cursor.getColumnIndex("data1");
                                    while (cursor.moveToNext()) {
                                        // A row whose number is null is skipped, as in ContactLoader.
                                        String number = cursor.getString(numberIndex);
                                        if (number != null) {
                                            // Keeps digits only, the same key form ContactLoader
                                            // uses: "+1 (555) 010-2000" becomes "15550102000".
                                            numbers.add(number.replaceAll("\\D", ""));
                                        }
                                    }
                                    cursor.close();
                                }
                            }
                            // removed holds the numbers known in contactMap but no longer in the
                            // phone book. With known {111, 222} and current {222, 333}, removed is
                            // {111}.
                            ArrayList<String> added = new ArrayList<>(numbers);
                            Set<String> known = DialerService.contactMap.keys();
                            ArrayList<String> removed = new ArrayList<>(known);
                            removed.removeAll(added);
                            for (int i = 0; i < removed.size(); i++) {
                                DialerService.contactMap.remove(removed.get(i));
                                DialerService.lastContacts.remove(removed.get(i));
                                // Removed numbers get a presence subscription with 1 as the second
                                // argument, added ones with 0. A stored subscriber is also deleted
                                // from the database.
                                DialerService.this.sipProvider.sendPresenceSubscription(removed.get(i), 1);
                                if (DialerService.this.database.hasSubscriber(removed.get(i))) {
                                    DialerService.this.database.removeSubscriber(removed.get(i));
                                    Log.i("jdoe", "jdoe testing sending unsubsribe" + removed.get(i));
                                }
                            }
                            // Computed after the removals, so added keeps only the numbers not
                            // already mapped; in the example above that is {333}, and 222 is left
                            // alone.
                            added.removeAll(DialerService.contactMap.keys());
                            for (int i = 0; i < added.size(); i++) {
                                // The name comes from ContactInfoHelper's lookup for that number,
                                // not from the cursor rows read above.
                                DialerService.contactMap.put(added.get(i), ContactInfoHelper.getContactName(DialerService.this, added.get(i)));
                                DialerService.lastContacts.add(added.get(i));
                                DialerService.this.sipProvider.sendPresenceSubscription(added.get(i), 0);
                                Log.i("jdoe", "jdoe testing sending subscribe" + added.get(i));
                            }
                            // Subscriptions are written to the database once, after both loops.
                            DialerService.this.database.saveSubscriptions();
                        }
                    });
                    // Stamped when the sync is posted, not when it finishes, so the 2-second
                    // window runs from the post.
                    DialerService.this.lastContactSyncTime = System.currentTimeMillis();
                }
            }
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
    };

    /**
     * Builds every receiver and runnable as an instance field but registers none; onCreate
     * registers them and onDestroy unregisters them.
     */
    public DialerService() {
        lastRestartTime = 0L;
        outgoingCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DialerService.outgoingCallFromApp = true;
            }
        };
        // Broadcast receivers run on the main thread, so the provider's network-change handling is
        // moved to an AsyncTask background thread.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter registered in onCreate holds only this action; the check still guards
                // against any other action.
                if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    if (DialerService.this.sipProvider != null) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                DialerService.this.sipProvider.onNetworkChanged();
                                return null;
                            }
                        }.execute(new Void[0]);
                    }
                }
            }
        };
        signupRequest = new Runnable() {
            @Override
            public void run() {
                DialerService.this.sipProvider.sendSignupRequest(100, null);
            }
        };
        pinVerificationRequest = new Runnable() {
            @Override
            public void run() {
                // Sends the PIN that handleSignupPin stored under TEMP_PIN; an empty string goes
                // out if none was stored.
                DialerService.this.sipProvider.sendSignupRequest(101, DialerService.this.preferences.getString("TEMP_PIN", ""));
            }
        };
        voiceCallRequest = new Runnable() {
            @Override
            public void run() {
                DialerService.this.sipProvider.sendSignupRequest(102, null);
            }
        };
        // When no note was saved, the status word is used as the note: status "away" with an empty
        // note publishes ("away", "Away"). An unknown status with an empty note is published with
        // an empty note.
        presenceUpdate = new Runnable() {
            @Override
            public void run() {
                String status = DialerService.this.preferences.getString("presence_status", "available");
                String note = DialerService.this.preferences.getString("presence_note", "");
                if (note.length() == 0) {
                    switch (status) {
                        case "available":
                            note = "Available";
                            break;
                        case "away":
                            note = "Away";
                            break;
                        case "busy":
                            note = "Busy";
                            break;
                        default:
                            break;
                    }
                }
                DialerService.this.sipProvider.publishPresence(status, note);
            }
        };
        // Screen-on cancels any pending pause alarm, resumes a paused registration when the
        // provider allows it, or restarts a provider that is missing or not running. A running,
        // unpaused provider is left as it is. Screen-off schedules the pause for three minutes
        // later.
        screenOnOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
                    Log.d("DialerService", "Screen is ON: android.intent.action.SCREEN_ON");
                    if (DialerService.this.alarmManager != null) {
                        DialerService.this.alarmManager.cancel(DialerService.this.pauseRegistrationIntent);
                    }
                    if ((DialerService.this.sipProvider != null) && (DialerService.this.sipProvider.isRegistrationPaused()) && (DialerService.this.sipProvider.canResumeRegistration())) {
                        Log.i("DialerService", "screenOnOffReceiver resuming registration");
                        DialerService.this.sipProvider.resumeRegistration();
                    } else if ((DialerService.this.sipProvider == null) || (!DialerService.this.sipProvider.isRunning())) {
                        Log.i("DialerService", "screenOnOffReceiver restarting SIPProvider");
                        DialerService.this.restartSipProvider();
                    }
                } else if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                    Log.d("DialerService", "Screen is OFF: android.intent.action.SCREEN_OFF");
                    DialerService.this.schedulePauseRegistration();
                }
            }
        };
        // Handles commands sent on the dialer GUI action. Only the first key found, in the order
        // of these checks, is acted on, so an intent that carries two keys runs one command.
        // Intents without extras are ignored.
        dialerGuiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    return;
                }
                // Values are compared ignoring case; an unknown request type does nothing. The
                // matching runnable runs later on the handler thread.
                if (extras.containsKey("requesttype")) {
                    String requestType = extras.getString("requesttype");
                    if (requestType != null) {
                        if (requestType.equalsIgnoreCase("signup")) {
                            DialerService.this.handler.post(DialerService.this.signupRequest);
                        } else if (requestType.equalsIgnoreCase("voicecall")) {
                            DialerService.this.handler.post(DialerService.this.voiceCallRequest);
                        } else if (requestType.equalsIgnoreCase("pinverification")) {
                            DialerService.this.handler.post(DialerService.this.pinVerificationRequest);
                        }
                    }
                } else if (extras.containsKey("shownumber")) {
                    DialerService.this.updateNumber(extras.getString("shownumber"));
                } else if (extras.containsKey("startcall")) {
                    DialerService.this.startCall(extras.getString("startcall"), 0);
                } else if (extras.containsKey("startvideocall")) {
                    DialerService.this.startCall(extras.getString("startvideocall"), 1);
                } else if (extras.containsKey("callivr")) {
                    // stunInfo is only assigned in onStunProcessed, so these three branches need
                    // STUN processing to have run. An empty extension array means that number is
                    // not configured and nothing is dialed.
                    if (DialerService.this.stunInfo.IVR_EXTENSION.length != 0) {
                        DialerService.this.startCall(DialerService.this.stunInfo.IVR_EXTENSION.toString(), 0);
                    }
                } else if (extras.containsKey("callvoicemail")) {
                    if (DialerService.this.stunInfo.VOICE_MAIL_EXTENSION.length != 0) {
                        DialerService.this.startCall(DialerService.this.stunInfo.VOICE_MAIL_EXTENSION.toString(), 0);
                    }
                } else if (extras.containsKey("callsupport")) {
                    if (DialerService.this.stunInfo.SUPPORT_EXTENSION.length != 0) {
                        DialerService.this.startCall(DialerService.this.stunInfo.SUPPORT_EXTENSION.toString(), 0);
                    }
                } else if (extras.containsKey("acceptcall")) {
                    // An empty number with the provider's current call type: startCall sees an
                    // incoming call in progress (status 1) and accepts it instead of dialing.
                    DialerService.this.startCall("", DialerService.this.sipProvider.callType);
                } else if (extras.containsKey("rejectcall")) {
                    DialerService.this.rejectCall();
                } else if (extras.containsKey("sendsms")) {
                    // Each recipient is formatted against the own username and sent with the same
                    // text. Nothing is sent, and no error is shown, unless the provider exists and
                    // is registered.
                    String[] recipients = extras.getStringArray("to1");
                    String text = extras.getString("compose");
                    if (DialerService.this.sipProvider != null) {
                        if ((SIPProvider.registered) && (recipients != null)) {
                            for (int i = 0; i < recipients.length; i++) {
                                DialerService.this.sipProvider.sendSms(ActivityThemeHelper.formatAddress(recipients[i], DialerService.this.getSelfUsername()), text);
                            }
                        }
                    }
                } else if (extras.containsKey("startsms")) {
                    DialerService.this.startSms(extras.getString("startsms"));
                } else if (extras.containsKey("creategroup")) {
                    // The first two array elements are passed to createGroup in order.
                    String[] group = extras.getStringArray("creategroup");
                    DialerService.this.sipProvider.createGroup(group[0], group[1]);
                } else if (extras.containsKey("startims")) {
                    DialerService.this.startIms(extras.getString("startims"));
                } else if (extras.containsKey("outgoingmessage")) {
                    String[] values = extras.getStringArray("outgoingmessage");
                    // Each of these five group and message commands is dropped unless the array
                    // exists and its first element is a non-empty string.
                    if ((values != null) && (values[0] != null) && (values[0].length() != 0)) {
                        DialerService.this.sipProvider.sendMessage(values[0], values[1], false);
                    }
                } else if (extras.containsKey("outgoinggroupmessage")) {
                    String[] values = extras.getStringArray("outgoinggroupmessage");
                    if ((values != null) && (values[0] != null) && (values[0].length() != 0)) {
                        DialerService.this.sipProvider.sendMessage(values[0], values[1], true);
                    }
                } else if (extras.containsKey("changegroupname")) {
                    String[] values = extras.getStringArray("changegroupname");
                    if ((values != null) && (values[0] != null) && (values[0].length() != 0)) {
                        DialerService.this.sipProvider.changeGroupName(values[0], values[1]);
                    }
                } else if (extras.containsKey("addgroupmember")) {
                    String[] values = extras.getStringArray("addgroupmember");
                    if ((values != null) && (values[0] != null) && (values[0].length() != 0)) {
                        DialerService.this.sipProvider.addGroupMember(values[0], values[1]);
                    }
                } else if (extras.containsKey("removegroupmember")) {
                    String[] values = extras.getStringArray("removegroupmember");
                    if ((values != null) && (values[0] != null) && (values[0].length() != 0)) {
                        DialerService.this.sipProvider.removeGroupMember(values[0], values[1]);
                    }
                } else if (extras.containsKey("leavegroup")) {
                    // Leaving a group is sent as removing the own username from it.
                    String groupId = extras.getString("leavegroup");
                    DialerService.this.sipProvider.removeGroupMember(groupId, DialerService.this.getSelfUsername());
                } else if (extras.containsKey("changestatus")) {
                    // A presence update is only published while registered; otherwise the status
                    // change stays in preferences until a later publish.
                    if ((DialerService.this.sipProvider != null) && (SIPProvider.registered)) {
                        DialerService.this.handler.post(DialerService.this.presenceUpdate);
                    }
                } else if (extras.containsKey("get_rate_duration")) {
                    String number = extras.getString("get_rate_duration");
                    if (number != null) {
                        DialerService.this.requestRateDuration(number);
                    }
                } else if (extras.containsKey("from_call")) {
                    String action = extras.getString("from_call");
                    if (action == "accept") {
                        DialerService.this.startCall("", DialerService.this.sipProvider.callType);
                    } else if (action == "reject") {
                        DialerService.this.rejectCall();
                    } else if (action == "start_bluetooth") {
                        DialerService.this.sipProvider.audioRouter.startBluetooth();
                    } else if (action == "stop_bluetooth") {
                        DialerService.this.sipProvider.audioRouter.stopBluetooth();
                    } else if (action == "start_speaker") {
                        DialerService.this.sipProvider.audioRouter.startSpeaker();
                    } else if (action == "stop_speaker") {
                        DialerService.this.sipProvider.audioRouter.stopSpeaker();
                    } else if (action == "start_mute") {
                        DialerService.this.sipProvider.callController.startMute();
                    } else if (action == "stop_mute") {
                        DialerService.this.sipProvider.callController.stopMute();
                    }
                } else if (extras.containsKey("send_dtmf")) {
                    // Only the first character is sent as the DTMF digit, so "5" sends '5'.
                    String digit = extras.getString("send_dtmf");
                    DialerService.this.sipProvider.callController.sendDtmf(digit.charAt(0));
                    Log.d("DTMF", "digit Service: " + digit.charAt(0));
                } else if (extras.containsKey("restart_sip_provider")) {
                    DialerService.this.restartSipProvider();
                } else if (extras.containsKey("start_registration")) {
                    // After any register or unregister sent before it, on the same executor thread
                    DialerService.this.executor.execute(DialerService.this::startRegistration);
                } else if (extras.containsKey("pauseRegistrationAndSendStunRequest")) {
                    // Runs StunRequestTask on a new thread; nothing else is done for this key
                    // here.
                    DialerService.this.sendStunRequest();
                } else if (extras.containsKey("send_register")) {
                    // Register (60) and unregister (0) run on the single-thread executor, off the
                    // main thread, so they reach the switch in the order sent.
                    DialerService.this.executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (DialerService.this.sipProvider != null) {
                                DialerService.this.sipProvider.sendRegister(60);
                            }
                        }
                    });
                } else if (extras.containsKey("send_unregister")) {
                    DialerService.this.executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (DialerService.this.sipProvider != null) {
                                DialerService.this.sipProvider.sendRegister(0);
                            }
                        }
                    });
                } else if (extras.containsKey("GET_REGISTRATION_STATUS")) {
                    // Pushes the current state to the screens: a balance line (the balance_colon
                    // string, then the balance, a space and the currency, or empty when
                    // unregistered), the registration icon and the status text.
                    String balance;
                    if (SIPProvider.registered) {
                        balance = DialerService.this.getString(R.string.balance_colon) + SIPProvider.balance + " " + SIPProvider.currency;
                    } else {
                        balance = "";
                    }
                    DialerService.this.updateBalance(balance);
                    DialerService.this.sendRegistrationImage(SIPProvider.registered);
                    String status;
                    if (SIPProvider.registered) {
                        status = DialerService.this.getString(R.string.registered);
                    } else {
                        status = DialerService.this.getString(R.string.registering);
                    }
                    DialerService.this.updateDisplayStatus(status);
                    // Replays the STUN result for a screen that opens after STUN processing has
                    // already finished.
                    if (DialerService.this.stunProcessed) {
                        DialerService.this.onStunProcessed();
                    }
                } else if (extras.containsKey("CHECK_PIN_VALIDITY")) {
                    // The PIN and password come from separate extras; the provider's reply arrives
                    // through handleRecharge.
                    String pin = extras.getString("PIN");
                    String password = extras.getString("pass");
                    DialerService.this.checkPinValidity(pin, password);
                }
            }
        };
        // NEW_OUTGOING_CALL is an ordered broadcast, and setting its result data to null cancels
        // the native call. Interception happens only when the integrate preference is "yes", which
        // is also its default.
        newOutgoingCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DialerService.this.preferences.getInt("integratewithdialer", R.id.integrate_native_yes) == R.id.integrate_native_yes) {
                    if (!DialerService.outgoingCallFromApp && DialerService.interceptOutgoingCalls) {
                        // The dialed number goes to OutgoingCallDialogue and to the dial pad, so
                        // the call can continue through the app.
                        String number = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
                        setResultData(null);
                        Intent dialogIntent = new Intent(context, OutgoingCallDialogue.class);
                        dialogIntent.putExtra("phonenumber", number);
                        DialerService.this.updateNumber(number);
                        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        DialerService.this.startActivity(dialogIntent);
                    } else {
                        DialerService.outgoingCallFromApp = false;
                        // A call-through's own call has passed: later native calls are caught again.
                        DialerService.interceptOutgoingCalls = true;
                    }
                }
            }
        };
        // On device shutdown only the SIP side and the database are shut down; the service itself
        // is not stopped here.
        shutdownReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DialerService.this.shutdownSip();
            }
        };
        callSession = new CallSession();
        contactChangeTime = 0L;
        lastContactSyncTime = 0L;
        contactSyncInterval = 2000L;
        chatNotifier = new ChatNotifier();
        stunProcessed = false;
    }

    /**
     * The database is released and closed on the calling thread. The provider shutdown runs on its
     * own thread so the caller, often the main thread in onDestroy, does not wait for it.
     */
    private void shutdownSip() {
        DatabaseHelper.getInstance(this).release();
        DatabaseHelper.getInstance(this).close();
        new Thread() {
            @Override
            public void run() {
                if (DialerService.this.sipProvider != null) {
                    DialerService.this.sipProvider.shutdown(false);
                }
            }
        }.start();
    }

    /**
     * Static, so it holds no reference to the service; every case reaches the service through
     * instance. Only case 7 checks for null, so messages for the other cases must not run after
     * onDestroy. Codes: 1 voice call, 15 video call, 2 SMS, 3 IM, 7 stop, 10 reject, 11 start
     * registration, 13 direct VoIP, 14 call-through; 12 does nothing.
     */
    private static final class ServiceHandler
            extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    DialerService.instance.startCall((String) message.obj, 0);
                    break;
                case 2:
                    DialerService.instance.startSms((String) message.obj);
                    break;
                case 3:
                    DialerService.instance.startIms((String) message.obj);
                    break;
                case 7:
                    if (DialerService.instance != null) {
                        DialerService.instance.stopSelf();
                        Log.i("MobileDialer", "service stopped");
                    }
                    break;
                case 10:
                    DialerService.instance.rejectCall();
                    break;
                case 11:
                    DialerService.instance.startRegistration();
                    break;
                case 12:
                    break;
                case 13:
                    DialerService.instance.startVoipCall((String) message.obj);
                    break;
                case 14:
                    DialerService.instance.startCallThrough((String) message.obj);
                    break;
                case 15:
                    DialerService.instance.startCall((String) message.obj, 1);
                    break;
                default:
                    super.handleMessage(message);
                    break;
            }
        }
    }

    /**
     * Synchronized, so concurrent callers such as onCreate, the StartupTask callback and the
     * screen-on receiver check and update lastRestartTime one at a time.
     */
    private synchronized void restartSipProvider() {
        if ((!isActive) && (!ActivityThemeHelper.isNetworkAvailable(this))) {
            broadcastSplash("newtork_unavialble", "");
        } else {
            // A dropped call still updates lastRestartTime, so repeated calls extend the window:
            // with calls at 0, 300 and 700 ms, the first runs, 300 is dropped and becomes the new
            // mark, and 700 (400 ms later) is dropped too.
            if (System.currentTimeMillis() - lastRestartTime < 500L) {
                lastRestartTime = System.currentTimeMillis();
                return;
            }
            // An operator code shorter than two characters means none is stored, so the splash
            // screen is asked for it and no provider starts.
            if (getOpCode().length() < 2) {
                broadcastSplash("get_operator", "");
                return;
            }
            lastRestartTime = System.currentTimeMillis();
            // The provider starts on a new thread; registrationTask's lock keeps two starts from
            // overlapping.
            new Thread(registrationTask).start();
        }
    }

    private void rejectCall() {
        new RejectCallThread(this).start();
    }

    private void sendStunRequest() {
        new Thread(new StunRequestTask(this)).start();
    }

    /**
     * Does nothing while a SIP call is active. Otherwise it stops re-registration, sends an
     * unregister with expiry 0, withdraws presence and shows the unregistered state. It then
     * clears the registration flags, tells the splash and message screens to exit and stops the
     * service. It runs on the handler thread, so the 500 ms and 250 ms sleeps block only that
     * thread.
     */
    private void pauseRegistration() {
        if ((sipProvider != null) && (!SIPProvider.callActive)) {
            Log.d("DialerService", "Pausing registration...");
            sipProvider.stopRegistration();
            sipProvider.sendRegister(0);
            sipProvider.unpublishPresence();
            sendRegistrationImage(false);
            broadcastDialpad("com.elvalio.itelmobiledialer.message.update_display_status", getStatusText(2));
            updateBalance("");
            try {
                Thread.sleep(500L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SIPProvider.registered = false;
            SIPProvider.sessionActive = false;
            Intent splashIntent = new Intent("splash_intent");
            splashIntent.putExtra("exit", "exit");
            LocalBroadcastManager.getInstance(this).sendBroadcast(splashIntent);
            Intent messageIntent = new Intent("com.elvalio.itelmobiledialer.messageintent");
            messageIntent.putExtra("exit", "exit");
            LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
            try {
                Thread.sleep(250L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            stopSelf();
        }
    }

    /**
     * Does nothing when the STUN info does not allow call-through. The session records the number,
     * the start time and dial mode 3.
     */
    private void startCallThrough(String number) {
        if (!stunInfo.CALLTHROUGH) {
            return;
        }
        callSession.number = number;
        callSession.startTime = System.currentTimeMillis();
        callSession.dialMode = 3;
        // Interception is turned off so the CALL intent below is not caught by
        // newOutgoingCallReceiver, which turns it on again once that call has passed.
        interceptOutgoingCalls = false;
        final Intent callIntent = new Intent("android.intent.action.CALL");
        // The number is rewritten by DialNumberFormatter with the saved preferences before it
        // becomes a tel: URI.
        callIntent.setData(Uri.parse(new StringBuilder().append("tel:").append(DialNumberFormatter.format(number, preferences, true)).toString()));
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The CALL intent is started 300 ms later on the handler thread. Without CALL_PHONE
        // permission it returns quietly and no call is placed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ContextCompat.checkSelfPermission(DialerService.this, "android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                DialerService.this.startActivity(callIntent);
            }
        }, 300L);
    }

    /**
     * makeCall runs on its own thread, while the call screen opens on the calling thread, so the
     * screen can appear before the INVITE is sent. The screen only opens when a provider exists.
     */
    private void startVoipCall(final String number) {
        Log.i("MobileDialer", number);
        new Thread() {
            @Override
            public void run() {
                if (DialerService.this.sipProvider != null) {
                    DialerService.this.sipProvider.makeCall(new ByteArray(number));
                }
            }
        }.start();
        if (sipProvider != null) {
            startCallUi("outgoing", number);
        }
    }

    public void notifyGroupLeft(String groupId) {
        broadcastMessage("group_left", groupId);
    }

    /**
     * Chooses VoIP or call-through. With network, VoIP on and call-through off, it always uses
     * VoIP. With call-through on, it uses call-through when the provider exists but is
     * unregistered, or when there is no network. Otherwise the Wi-Fi or mobile-data preference
     * decides. For example, registered on Wi-Fi with the Wi-Fi preference set to call-through
     * dials through the native phone. When no branch matches (no network and no call-through)
     * nothing is dialed.
     */
    private void routeOutgoingCall(String number) {
        if ((ActivityThemeHelper.isNetworkAvailable(this)) && (!SIPProvider.getStunInfo().CALLTHROUGH) && (SIPProvider.getStunInfo().VOIP)) {
            startVoipCall(number);
        } else if (SIPProvider.getStunInfo().CALLTHROUGH) {
            if ((sipProvider != null && !SIPProvider.registered) || !ActivityThemeHelper.isNetworkAvailable(this)) {
                startCallThrough(number);
            } else if ((ActivityThemeHelper.isWifiConnected(this)) && (preferences.getInt("wifion", R.id.wifi_on_voip) == R.id.wifi_on_voip)) {
                startVoipCall(number);
            } else if ((ActivityThemeHelper.isWifiConnected(this)) && (preferences.getInt("wifion", R.id.wifi_on_voip) == R.id.wifi_on_call_through)) {
                startCallThrough(number);
            } else if ((ActivityThemeHelper.isMobileDataConnected(this)) && (preferences.getInt("gon", R.id.g_on_voip) == R.id.g_on_voip)) {
                startVoipCall(number);
            } else if ((ActivityThemeHelper.isMobileDataConnected(this)) && (preferences.getInt("gon", R.id.g_on_voip) == R.id.g_on_call_through)) {
                startCallThrough(number);
            }
        }
    }

    /**
     * Needs SIPProvider.switchAddress to be resolved, because the top-up client connects to the
     * same host as the switch.
     */
    public void startMobileTopUp() {
        MobileTopUpClient.start(getSelfUsername(), getPassword(), SIPProvider.switchAddress.getAddress().getHostAddress(),
                stunInfo.mobileTopUpServerPort);
    }

    /**
     * Stores a fixed version code that getVersionCode reads back; getVersionCode returns 0 until
     * this runs.
     */
    public void markVersionUpdated() {
        preferences.edit().putInt("version_code", 4000093).commit();
    }

    /**
     * Either argument may be null; when both are given, the message is queued before the runnable.
     */
    public void postToHandler(Message message, Runnable runnable) {
        if (message != null) {
            handler.sendMessage(message);
        }
        if (runnable != null) {
            handler.post(runnable);
        }
    }

    /**
     * Takes the latest STUN info from SIPProvider. If the username or password is missing and
     * signup was not shown yet, it opens the signup screen, but only when auto-provisioning and
     * VoIP are both on; the SMS variant is used when signup numbers exist. In that case
     * registration is stopped, whether or not a screen opened. The operator info and
     * stun-processed broadcast are then sent and stunProcessed is set.
     */
    public void onStunProcessed() {
        String username = getSelfUsername();
        String password = getPassword();
        preferences.getString("access", "");
        this.stunInfo = SIPProvider.getStunInfo();
        boolean notShownYet = !signupShown;
        boolean pause = false;
        // The non-short-circuit & evaluates both sides, but the result is the same as with &&.
        if ((username == null || username.length() == 0 || password == null || password.length() == 0) & notShownYet) {
            if (stunInfo.AUTO_PROVISION && stunInfo.VOIP) {
                Intent signupIntent;
                if (stunInfo.signupNumbers.size() > 0) {
                    signupIntent = new Intent(this, SignupActivityWithSMS.class);
                } else {
                    signupIntent = new Intent(this, SignupActivity.class);
                }
                signupIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                signupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(signupIntent);
            }
            signupShown = true;
            pause = true;
        }
        if (pause) {
            sipProvider.stopRegistration();
        }
        sendOperatorInfo();
        broadcastFromDialer("broadcast_message_stun_processed", "");
        stunProcessed = true;
    }

    /**
     * Cancelling first keeps a single pending alarm, so repeated screen-offs restart the
     * three-minute (180,000 ms) countdown instead of stacking alarms.
     */
    public void schedulePauseRegistration() {
        if (alarmManager != null) {
            alarmManager.cancel(pauseRegistrationIntent);
            Log.d("AlarmManager", "Registration cancelled");
        }
        if (alarmManager != null) {
            // From KitKat on, set() may be delayed by alarm batching, so setExact is used there;
            // both wake the device on elapsed realtime.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 180000L, pauseRegistrationIntent);
            } else {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 180000L, pauseRegistrationIntent);
            }
            Log.d("DialerService", "PauseRegistration scheduled");
        }
    }

    public void updateOperatorWebsite() {
        broadcastDialpad("com.elvalio.itelmobiledialer.message.update_operator_website", "");
    }

    public void onMoreTabOpened() {
        updateOperatorWebsite();
    }

    /**
     * A command from the screens (e.g. "callivr") is handled as the same-named request of
     * dialerGuiReceiver.
     */
    public void sendCommand(String command) {
        // Only the key is read for commands that ignore their value; for one that reads it, such
        // as startcall, the value sent here is an empty string.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(command, "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void sendOperatorInfo() {
        Intent intent = new Intent("splash_intent");
        // The website extra is always sent as null; updateOperatorWebsite uses a separate dial-pad
        // broadcast.
        intent.putExtra("operator_name", operatorName);
        intent.putExtra("operator_website", (String) null);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * This helper and the two below each send one key/value extra on a different action through
     * LocalBroadcastManager, so only receivers in this process get them.
     */
    private void broadcastFromDialer(String key, String value) {
        Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastMessage(String key, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastDialpad(String key, String value) {
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The message is bound to the handler; callers fill in what (see ServiceHandler's codes) and
     * obj, then pass it to postToHandler.
     */
    public Message obtainMessage() {
        return handler.obtainMessage();
    }

    public void updateInfo(String info) {
        broadcastDialpad("com.elvalio.itelmobiledialer.message.update_info", info);
    }

    /**
     * Only the first access code is kept; later ones are ignored while a non-empty code is stored.
     */
    public void saveAccessCode(String accessCode) {
        if (preferences.getString("access", "").length() == 0) {
            preferences.edit().putString("access", accessCode).commit();
        }
    }

    public void updateBalance(String balance) {
        broadcastDialpad("com.elvalio.itelmobiledialer.message.update_balance", balance);
        Log.d("DialerService", "called update blance: " + balance);
    }

    public void updateDisplayStatus(String status) {
        broadcastDialpad("com.elvalio.itelmobiledialer.message.update_display_status", status);
    }

    public void sendDisplayDuration(String duration) {
        broadcastFromDialer("display_duration", duration);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void resetText() {
        broadcastDialpad("com.elvalio.itelmobiledialer.message.reset_text", "");
    }

    public int getVersionCode() {
        return preferences.getInt("version_code", 0);
    }

    public String getStoredUsername() {
        return preferences.getString("username", "");
    }

    /**
     * The port is stored as a string; the default "0" gives 0, and a non-numeric stored value
     * throws NumberFormatException.
     */
    public int getSwitchPort() {
        return Integer.parseInt(preferences.getString("switch_port", "0"));
    }

    /**
     * Matches the localized call_progressing or connected text; on either, the incoming-call
     * notification is replaced by a running-call notification for the number.
     */
    public void updateCallStatus(String number, String status) {
        broadcastFromDialer("display_status", status);
        if ((status.equals(getString(R.string.call_progressing))) || (status.equals(getString(R.string.connected)))) {
            callNotifier = CallNotifier.getInstance(this);
            callNotifier.cancelIncomingCallNotification();
            callNotifier.showRunningCallNotification(number);
        }
    }

    /**
     * The MX flag is stored with the domain so getSigDomain can restore
     * SIPProvider.sigDomainDnsTypeMx together with it.
     */
    public void setSigDomain(String domain) {
        preferences.edit().putString("sig_domain", domain).putBoolean("sig_domain_dns_type_mx", SIPProvider.sigDomainDnsTypeMx).commit();
    }

    public void setSigSol(int sigSol) {
        preferences.edit().putInt("sig_sol", sigSol).commit();
    }

    public void updateOperatorName(String name) {
        operatorName = name;
        broadcastDialpad("com.elvalio.itelmobiledialer.message.update_operator_name", name);
    }

    public String getPhone() {
        return preferences.getString("phone", "");
    }

    public String getPrimaryOpcode() {
        return getString(R.string.primary_opcode);
    }

    public String getSwitchIp() {
        return preferences.getString("switch_ip", "0.0.0.0");
    }

    private void startIms(String number) {
        if (!stunInfo.IM) {
            Toast.makeText(this, R.string.im_not_available, Toast.LENGTH_LONG).show();
        } else if (!SIPProvider.registered) {
            Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.im_not_available, Toast.LENGTH_LONG).show();
        }
    }

    private void sendSignupIntent(String key, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.signupintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void updateNumber(String number) {
        broadcastDialpad("com.elvalio.itelmobiledialer.message.update_number", number);
    }

    public void updateNotification(String fromUser, String text) {
        callNotifier = CallNotifier.getInstance(this);
        callNotifier.showMessageNotification(fromUser, text);
    }

    /**
     * Restores the static MX flag as a side effect before returning the stored domain. Without one
     * stored, it returns the first STUN signalling domain, or an empty string when that list is
     * empty. The catch returns the same fallback, for example when the stored value has another
     * type and SharedPreferences throws ClassCastException.
     */
    public String getSigDomain() {
        try {
            SIPProvider.sigDomainDnsTypeMx = preferences.getBoolean("sig_domain_dns_type_mx", false);
            return preferences.getString("sig_domain",
                    SIPProvider.getStunInfo().duSignallingDomain.size() > 0 ? SIPProvider.getStunInfo().duSignallingDomain.get(0) : "");
        }
        catch (Exception e) {
            e.printStackTrace();
            return SIPProvider.getStunInfo().duSignallingDomain.size() > 0 ? SIPProvider.getStunInfo().duSignallingDomain.get(0) : "";
        }
    }

    /**
     * Posted to the handler because callers may be on threads without a Looper; the handler thread
     * has one, so the Toast can be created there.
     */
    public void showToast(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DialerService.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Converted with the platform default charset; returns an empty array when no IVR value is
     * stored.
     */
    public byte[] getIvrBytes() {
        return preferences.getString("ivr", "").getBytes();
    }

    public String getPassword() {
        return preferences.getString("password", "");
    }

    public void notifyUnsuccessful() {
        sendSignupIntent("requesttype", "unsuccessful");
    }

    /**
     * Clears both call notifications and tells the call screen the call ended. When the service
     * was started by a push, the push flag is reset and the service stops after the call.
     */
    public void onCallEnd() {
        callNotifier = CallNotifier.getInstance(this);
        if (callNotifier != null) {
            callNotifier.cancelRunningCallNotification();
            callNotifier.cancelIncomingCallNotification();
        }
        broadcastFromDialer("call_finish", "Call End");
        if (ReveFirebaseMessagingService.startedByPush) {
            ReveFirebaseMessagingService.startedByPush = false;
            instance.stopSelf();
        }
    }

    public String getOpCode() {
        return preferences.getString("op_code", "");
    }

    /**
     * callType is set on the provider before branching, so the accept path uses it. Call status 0
     * routes a new outgoing call, 1 accepts the incoming call on AcceptCallThread, and any other
     * status does nothing. With no provider the status stays 0 and the number is routed as a new
     * call. Exceptions are only printed.
     */
    private void startCall(String number, int callType) {
        int callStatus = 0;
        try {
            if (sipProvider != null) {
                callStatus = sipProvider.getActiveCallStatus();
                sipProvider.callType = callType;
            }
            if (callStatus == 0) {
                routeOutgoingCall(number);
            } else if (callStatus == 1) {
                new AcceptCallThread(this).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getSigSol() {
        return preferences.getInt("sig_sol", 0);
    }

    public void sendRateDuration(String rateDuration) {
        broadcastDialpad("rate_duration", rateDuration);
    }

    public void sendSmsAck() {
        sendSignupIntent("requesttype", "sms_ack");
    }

    public void updateGroupName(String groupName) {
        broadcastMessage("update_group_name", groupName);
    }

    /**
     * Port 0 on the SMS server address means SMS is not configured and only a prompt is shown.
     * With no provider or no SMS server address, nothing happens at all.
     */
    private void startSms(String number) {
        if (!SIPProvider.registered) {
            Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
        } else if ((sipProvider != null) && (SIPProvider.smsServerAddress != null)) {
            if (SIPProvider.smsServerAddress.getPort() == 0) {
                Toast.makeText(this, getText(R.string.sms_missing_prompt), Toast.LENGTH_LONG).show();
            } else {
                Intent smsIntent = new Intent(this, NewSMSActivity.class);
                smsIntent.putExtra("to1", number);
                smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(smsIntent);
            }
        }
    }

    /**
     * Returned by onBind; a client bound in the same process calls getService to use the service
     * object directly.
     */
    public class LocalBinder
            extends Binder {
        public LocalBinder() {
        }

        public DialerService getService() {
            return DialerService.this;
        }
    }

    public void updateGroupMembers(String members) {
        broadcastMessage("update_group_members", members);
    }

    public void groupJoined(String groupId) {
        broadcastMessage("group_joined", groupId);
    }

    public void sendRegistrationImage(boolean registered) {
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        intent.putExtra("com.elvalio.itelmobiledialer.message.update_registration_image", registered);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void stopDialogue() {
        broadcastFromDialer("stop_dialogue", "");
    }

    public String getSelfUsername() {
        return preferences.getString("username", "");
    }

    /**
     * A message for an unknown group first creates that group locally and joins it. The message is
     * stored as incoming (direction 1, status 200, type 0): in the one-to-one table when groupId
     * is empty, otherwise in the group table. The notification is shown on the handler thread
     * through the shared chatNotifier.
     */
    public void handleIncomingMessage(String callId, com.elvalio.itelmobiledialer.newMessaging.Message message) {
        if ((message.getGroupId().length() != 0) && (!database.groupExists(message.getGroupId()))) {
            message.getCallID();
            database.createGroup(message.getGroupId(), message.getGroupName(), message.getGroupMembers(), 0);
            sipProvider.joinGroup(message.getGroupId());
        }
        MessageRecord record = new MessageRecord();
        record.content = message.getMsgContent().toString();
        record.user = message.getFromUser().toString();
        record.status = 200;
        record.timestamp = message.getTimeStamp();
        record.direction = 1;
        record.groupId = message.getGroupId();
        record.type = 0;
        record.callId = callId;
        if (message.getGroupId().length() == 0) {
            database.insertMessage(record);
        } else {
            database.insertGroupMessage(record);
        }
        broadcastSplash("show_tab_notification", "");
        chatNotifier.fromUser = record.user;
        chatNotifier.messageText = record.content;
        chatNotifier.groupId = record.groupId;
        handler.post(chatNotifier);
    }

    /**
     * One reusable runnable holding the sender and text for the next message notification; groupId
     * is stored but run does not read it.
     */
    class ChatNotifier
            implements Runnable {
        String fromUser;
        String messageText;
        String groupId;

        ChatNotifier() {
        }

        @Override
        public void run() {
            updateNotification(fromUser, messageText);
        }
    }

    public void checkPinValidity(final String pin, final String password) {
        // The field is copied once, so the null check and the call act on the same provider even
        // if the field changes in between.
        SIPProvider provider = sipProvider;
        if (provider != null) {
            provider.checkPinValidity(pin, password);
        }
    }

    /**
     * The validity result goes to the recharge screen at once. The preference update and toast
     * happen on the handler thread. Valid credentials with a different username are saved and
     * confirmed. Valid ones with the same username change nothing and show nothing. Invalid ones
     * show an error toast.
     */
    public void handleRecharge(final String username, final String password, final boolean valid) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.recharge");
        intent.putExtra("CHECK_PIN_VALIDITY", valid);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (valid) {
                    if (!DialerService.this.getSelfUsername().equals(username)) {
                        Toast.makeText(DialerService.this, "Your pin is successfully changed.", Toast.LENGTH_LONG).show();
                        preferences.edit().putString("username", username).putString("password", password).commit();
                    }
                } else {
                    Toast.makeText(DialerService.this, "Pin information is not valid. Please check.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Takes the reason from the text= value when iTelStrstr gives a positive result for "Reason:
     * ", otherwise from the RSN= value, reading up to the carriage return and at most 300 bytes. A
     * dialog opens only when that reason contains "call limit" in any letter case.
     */
    public void handleCallLimit(String response) {
        ByteArray responseBytes = new ByteArray(response);
        ByteArray reason = new ByteArray(300);
        if (responseBytes.iTelStrstr("Reason: ") > 0) {
            responseBytes.getStrValueUptoSlashR("text=", reason, 300);
        } else if (responseBytes.iTelStrstr("RSN=") > 0) {
            responseBytes.getStrValueUptoSlashR("RSN=", reason, 300);
        }
        if (reason.toString().toLowerCase().contains("call limit")) {
            Intent dialogIntent = new Intent();
            dialogIntent.setClass(this, DialogActivity.class);
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dialogIntent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.CALL_LIMIT_EXCEED);
            dialogIntent.putExtra("KEY_DIALOG_MESSAGE", reason.toString());
            startActivity(dialogIntent);
        }
    }

    /**
     * Stores a group signal as an outgoing system row (direction 0, type 1, status -1) in the
     * group table when groupId is set, otherwise in the one-to-one table.
     */
    public void handleGroupSignal(com.elvalio.itelmobiledialer.newMessaging.Message message, String content) {
        MessageRecord record = new MessageRecord();
        record.content = content;
        record.user = message.getUser();
        record.timestamp = message.getTimeStamp();
        record.direction = 0;
        record.type = 1;
        record.status = -1;
        record.callId = message.getCallID();
        record.groupId = message.getGroupId();
        if (message.getGroupId().length() != 0) {
            database.insertGroupMessage(record);
        } else {
            database.insertMessage(record);
        }
    }

    /**
     * Promotes the PIN saved by handleSignupPin to the account password, then tells the signup
     * screen it succeeded.
     */
    public void saveTempPassword() {
        String tempPin = preferences.getString("TEMP_PIN", "");
        preferences.edit().putString("password", tempPin).commit();
        sendSignupIntent("requesttype", "success");
    }

    private void startRegistration() {
        // The balance is cleared first, so the screens show none until the new registration
        // reports one.
        updateBalance("");
        SIPProvider provider = sipProvider;
        if (provider != null) {
            provider.startRegistration();
        }
    }

    private void broadcastSplash(String key, String value) {
        Intent intent = new Intent("splash_intent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Runs again on every start request, including the one from the pause alarm. Both extras may
     * be present; each is handled by its own posted runnable on the handler thread, in this order.
     * START_STICKY lets the system recreate the service after it is killed, and then the intent
     * may be null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (intent.getExtras() != null)) {
            if (intent.hasExtra("stop_registration_and_unpublish")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.i("DialerService", "PauseRegistration pausing registration now...");
                            DialerService.this.pauseRegistration();
                            if (DialerService.this.alarmManager != null) {
                                DialerService.this.alarmManager.cancel(DialerService.this.pauseRegistrationIntent);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            if (intent.hasExtra("got_push")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A screen-dim wake lock keeps the device awake while the
                            // push-triggered registration is sent.
                            PowerManager.WakeLock pushWakeLock = ((PowerManager) DialerService.this.getSystemService("power")).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "GCM:");
                            pushWakeLock.acquire();
                            // A REGISTER with expiry 60 is only sent when the STUN info holds a
                            // usable switch IP and port.
                            if ((DialerService.this.sipProvider != null) && (!SIPProvider.getStunInfo().isSwitchIpIntAndPortInvalid())) {
                                Log.i("DialerService", "GOT_PUSH sending registration");
                                DialerService.this.sipProvider.sendRegister(60);
                            }
                            if ((DialerService.this.sipProvider != null) && (DialerService.this.sipProvider.isRegistrationPaused()) && (DialerService.this.sipProvider.canResumeRegistration())) {
                                Log.i("DialerService", "GOT_PUSH resuming registration");
                                DialerService.this.sipProvider.resumeRegistration();
                            } else if ((DialerService.this.sipProvider == null) || (!DialerService.this.sipProvider.isRunning())) {
                                Log.i("DialerService", "GOT_PUSH restarting SIPProvider");
                                DialerService.this.restartSipProvider();
                            }
                            pushWakeLock.release();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        boolean screenOn = false;
        // From API 20 on, any display whose state is not off counts as the screen being on; older
        // versions ask PowerManager.isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            Display[] displays = ((DisplayManager) getSystemService("display")).getDisplays();
            for (int i = 0; i < displays.length; i++) {
                // state 1 is Display.STATE_OFF
                if (displays[i].getState() != Display.STATE_OFF) {
                    screenOn = true;
                    break;
                }
            }
        } else if (((PowerManager) getSystemService("power")).isScreenOn()) {
            screenOn = true;
        }
        // A start request with the screen off also arms the three-minute pause, so a service
        // started by a push while the device sleeps stops again unless the screen turns on.
        if (!screenOn) {
            Log.d("DialerService", "Screen is off. scheduling PauseRegistration");
            schedulePauseRegistration();
        }
        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        System.out.println("onTaskRemoved called");
        super.onTaskRemoved(rootIntent);
        shutdownSip();
        stopSelf();
    }

    /**
     * homekeyexit is set to false before the call screen starts. An incoming call shows the
     * incoming notification; any other direction replaces it with a running-call notification.
     */
    public void startCallUi(String direction, String number) {
        Intent intent = new Intent(this, CallFrameGUIActivity.class);
        intent.putExtra("from_dialer", direction);
        intent.putExtra("number", number);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        preferences.edit().putBoolean("homekeyexit", false).commit();
        startActivity(intent);
        callNotifier = CallNotifier.getInstance(this);
        if (direction.equals("incoming")) {
            callNotifier.showIncomingCallNotification(number);
        } else {
            callNotifier.cancelIncomingCallNotification();
            callNotifier.showRunningCallNotification(number);
        }
    }

    public void sendVideoAccept(int value) {
        broadcastFromDialer("video_accept", "" + value);
    }

    public String getGcmRegistrationId() {
        return preferences.getString("gcm_registration_id", "");
    }

    public void resetMedia() {
        mediaController.reset();
    }

    public MediaController getMediaController() {
        return mediaController;
    }

    public void notifySignupFailed(String reason) {
        Log.d("DialerService", "Signup failed: " + reason);
        sendSignupIntent("requesttype", "failed");
    }

    /**
     * Takes the reason the same way as handleCallLimit (buffer of 400, at most 300 read), then
     * strips one leading and one trailing quote: "\"Expired\"" becomes "Expired". An empty reason
     * shows no dialog.
     */
    public void handleRegistrationError(ByteArray response) {
        ByteArray reason = new ByteArray(400);
        if (response.iTelStrstr("Reason: ") > 0) {
            response.getStrValueUptoSlashR("text=", reason, 300);
        } else if (response.iTelStrstr("RSN=") > 0) {
            response.getStrValueUptoSlashR("RSN=", reason, 300);
        }
        if (!reason.isEmpty()) {
            String text = reason.toString();
            if (text.startsWith("\"")) {
                text = text.substring(1);
            }
            String message = text;
            if (text.length() > 1) {
                if (text.endsWith("\"")) {
                    message = text.substring(0, text.lastIndexOf("\""));
                }
            }
            Intent dialogIntent = new Intent();
            dialogIntent.setClass(this, DialogActivity.class);
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dialogIntent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.SIP_REGISTRATION_ERROR_MSG);
            dialogIntent.putExtra("KEY_DIALOG_MESSAGE", message);
            startActivity(dialogIntent);
        }
    }

    /**
     * Maps the numeric status codes to localized text; pauseRegistration uses 2 for the
     * unregistered label. Any code outside 1 to 27 gives an empty string.
     */
    public String getStatusText(int status) {
        switch (status) {
            default:
                return "";
            case 27:
                return getString(R.string.initializing);
            case 26:
                return getString(R.string.someone_has_removed_someone_from_the_group_notification);
            case 25:
                return getString(R.string.someone_left_group_notification);
            case 24:
                return getString(R.string.someone_has_removed_you_from_the_group_notification);
            case 23:
                return getString(R.string.someone_has_added_someone_to_group_notification);
            case 22:
                return getString(R.string.opcode);
            case 21:
                return getString(R.string.balance_colon);
            case 20:
                return getString(R.string.someone_has_removed_someone_from_the_group);
            case 19:
                return getString(R.string.you_have_removed_someone_from_group);
            case 18:
                return getString(R.string.someone_left_group);
            case 17:
                return getString(R.string.you_left_the_group);
            case 16:
                return getString(R.string.someone_has_removed_you_from_the_group);
            case 15:
                return getString(R.string.you_have_added_someone_to_this_group);
            case 14:
                return getString(R.string.someone_has_changed_group_name);
            case 13:
                return getString(R.string.you_have_changed_group_name);
            case 12:
                return getString(R.string.someone_has_added_someone_to_group);
            case 11:
                return getString(R.string.you_have_left_the_group);
            case 10:
                return getString(R.string.someone_has_added_you_to_this_group);
            case 9:
                return getString(R.string.group_has_been_created);
            case 8:
                return getString(R.string.call_progressing);
            case 7:
                return getString(R.string.invalid_login);
            case 6:
                return getString(R.string.incoming_call);
            case 5:
                return getString(R.string.invalid_code);
            case 4:
                return getString(R.string.connected);
            case 3:
                return getString(R.string.registered);
            case 2:
                return getString(R.string.unregistered);
            case 1:
                return getString(R.string.registering);
        }
    }

    /**
     * Does nothing when rate queries are turned off; otherwise the query runs on the handler
     * thread.
     */
    public void requestRateDuration(final String number) {
        if (!SIPProvider.rateQueryEnabled) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                DialerService.this.sipProvider.requestRateDuration(number);
            }
        });
    }

    /**
     * synchronized: StartupTask's callback waits for the service's lock, so it runs once onCreate
     * has finished.
     */
    @Override
    public synchronized void onCreate() {
        stopped = false;
        // started by a push the service may run before any screen: string lookups need the app context
        Strings.init(this);
        // StartupTask runs on its own thread. Its callback restarts the provider again, then
        // decides from statusCode whether the network log is uploaded or shared. Because restarts
        // are throttled and serialized, the second restart may be dropped when it comes within 500
        // ms of the one below.
        new Thread(new StartupTask(this, result -> {
            restartSipProvider();
            // only some installs upload the network log
            if ((statusCode == 104 || statusCode == 107) && !NetworkLogSharingManager.shareLog()) {
                // For example, 47 ends in 7 and starts an upload, while 42 ends in 2 and does not.
                int lastDigit = ActivityThemeHelper.generateNumber() % 10;
                if (lastDigit == 1 || lastDigit == 3 || lastDigit == 5 || lastDigit == 7 || lastDigit == 9) {
                    new Thread(new NetworkLogUploader()).start();
                }
            }
            if (SIPProvider.shouldShareNetworkLog() && (statusCode == 102 || statusCode == 103 || statusCode == 105 || statusCode == 106)) {
                NetworkLogSharingManager.shareLog();
            }
        })).start();
        mediaController = new MediaController(this);
        signupShown = false;
        callNotifier = CallNotifier.getInstance(this);
        // The foreground notification is posted early in onCreate, which keeps the service in the
        // foreground while the rest is set up.
        callNotifier.startForegroundNotification(this);
        instance = this;
        // Single-threaded, so register, unregister and start-registration commands run one at a
        // time in the order received.
        executor = Executors.newSingleThreadExecutor();
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        database = DatabaseHelper.getInstance(instance);
        // All posted runnables and ServiceHandler messages run one after another on this
        // background thread.
        HandlerThread handlerThread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new ServiceHandler(handlerThread.getLooper());
        preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // Loads contacts in the background after preferences exist; until it finishes, contactMap
        // holds whatever an earlier run left there.
        new ContactLoader().execute(new Void[0]);
        alarmManager = ((AlarmManager) getSystemService("alarm"));
        Intent pauseIntent = new Intent(this, DialerService.class);
        pauseIntent.putExtra("stop_registration_and_unpublish", "");
        // FLAG_CANCEL_CURRENT replaces an earlier pending intent with this request code, so the
        // alarm cancel and set calls act on the current one.
        pauseRegistrationIntent = PendingIntent.getService(this, 9478, pauseIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        ((TelephonyManager) getSystemService("phone")).listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // GUI commands come only through LocalBroadcastManager, so only this process can send
        // them; the other receivers are registered system-wide.
        LocalBroadcastManager.getInstance(this).registerReceiver(dialerGuiReceiver, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        registerReceiver(newOutgoingCallReceiver, new IntentFilter("android.intent.action.NEW_OUTGOING_CALL"));
        registerReceiver(outgoingCallReceiver, new IntentFilter("com.elvalio.itelmobiledialer.outgoingcall"));
        registerReceiver(shutdownReceiver, new IntentFilter("android.intent.action.ACTION_SHUTDOWN"));
        IntentFilter screenFilter = new IntentFilter("android.intent.action.SCREEN_ON");
        screenFilter.addAction("android.intent.action.SCREEN_OFF");
        registerReceiver(screenOnOffReceiver, screenFilter);
        // Registered on the application context, with notifyForDescendants true so changes below
        // the contacts URI also count.
        getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactObserver);
        // Called while onCreate holds the service lock; restartSipProvider is synchronized on the
        // same object, and Java locks are reentrant, so this does not block.
        restartSipProvider();
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectivityReceiver, connectivityFilter);
        PowerManager powerManager = (PowerManager) getSystemService("power");
        try {
            // The partial wake lock keeps the CPU running for the whole service lifetime and is
            // released in onDestroy; a failure to get it is only logged.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "service:");
            wakeLock.acquire();
        }
        catch (Exception e) {
            Log.e("MobileDialer", "CpuLock: ", e);
        }
        try {
            // Taken from the application context's Wi-Fi service and released in onDestroy;
            // failures are only logged.
            wifiLock = ((WifiManager) getApplicationContext().getSystemService("wifi")).createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
            wifiLock.acquire();
        }
        catch (Exception e) {
            Log.e("MobileDialer", "WifiLock: ", e);
        }
        // Opening and preparing the database happens off the main thread, so methods that write to
        // it right after onCreate may run before it is ready.
        new Thread(new Runnable() {
            @Override
            public void run() {
                database.open();
                database.prepare();
            }
        }).start();
        // When video is not supported, the flag is cleared and a long toast tells the user.
        if (VideoSupport.isSupported())
        {
            VideoSupport.enabled = true;
            VideoSupport.init(preferences);
        }
        else
        {
            VideoSupport.enabled = false;
            Toast.makeText(this, R.string.video_calling_is_not_supported, Toast.LENGTH_LONG).show();
        }
    }

    public void notifyIdle() {}

    public void notifyReady() {}

    @Override
    public void onDestroy() {
        // Tells RootActivity to show its splash again the next time it runs.
        RootActivity.splashFlag = true;
        isActive = false;
        callNotifier = CallNotifier.getInstance(this);
        if (callNotifier != null) {
            callNotifier.cancelRunningCallNotification();
            callNotifier.cancelIncomingCallNotification();
        }
        // The foreground state and its notification are removed before the listeners and receivers
        // are torn down.
        stopForeground(true);
        instance = null;
        ((TelephonyManager) getSystemService("phone")).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerGuiReceiver);
        // Every receiver registered in onCreate is unregistered here; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(newOutgoingCallReceiver);
        unregisterReceiver(shutdownReceiver);
        unregisterReceiver(outgoingCallReceiver);
        unregisterReceiver(screenOnOffReceiver);
        getApplicationContext().getContentResolver().unregisterContentObserver(contactObserver);
        if ((wifiLock != null) && (wifiLock.isHeld())) {
            wifiLock.release();
        }
        if ((wakeLock != null) && (wakeLock.isHeld())) {
            wakeLock.release();
        }
        // Done before the handler's looper quits, so the database close and provider shutdown are
        // not waiting on that thread.
        shutdownSip();
        // quitSafely lets messages that are already due finish and drops the ones scheduled for
        // later.
        handler.getLooper().quitSafely();
        super.onDestroy();
    }

    public class RegistrationTask
            implements Runnable {
        @Override
        public synchronized void run() {
            // One SIPProvider is kept per service; later runs restart the same object. Runs are
            // serialized: two at once (start-up restarts twice) would each make a provider.
            if (sipProvider == null) {
                sipProvider = new SIPProvider(DialerService.this);
            }
            // start is called on every run, whether the provider was just created or is being
            // reused.
            sipProvider.start();
        }
    }

    public static enum Dialer {
        EXPRESS,
        LITE,
        PLUS,
        SILVER;
    }

    public static enum DialerType {
        EXPRESS_GOLD,
        EXPRESS_PLATINUM,
        LITE_GOLD,
        LITE_PLATINUM,
        PLUS_GOLD,
        PLUS_PLATINUM,
        SILVER_GOLD,
        TEST,
        AIRTEL;
    }

    /**
     * The group-created broadcast goes out before the group is written to the database. For the
     * own username a creation event and notification are added. For anyone else, the creator is
     * shown by contact name when one exists, in both the event and the notification.
     */
    public void handleGroupCreated(String creator, String callId, String groupId, String groupName, String members, int groupType) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("com.elvalio.itelmobiledialer.message.group_created", groupId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        database.createGroup(groupId, groupName, members, groupType);
        if (creator.equals(getSelfUsername())) {
            database.addGroupEvent(callId, groupId, getString(R.string.a_group_has_been_created));
            updateNotification(creator, getString(R.string.a_group_has_been_created));
        } else {
            String contactName = ContactInfoHelper.getContactName(this, creator);
            if (contactName != null) {
                creator = contactName;
            }
            String eventText = String.format(getString(R.string.someone_has_added_you_to_this_group), creator);
            database.addGroupEvent(callId, groupId, eventText);
            updateNotification(creator, String.format(getString(R.string.someone_has_added_you_to_the_group), creator, groupName));
        }
    }

    /**
     * Screens are told of the update before the database row changes.
     */
    public void handleGroupInfoUpdate(String sender, String groupId, String groupName, String members, int groupType, int memberCount) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("update_group_info", groupId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        database.updateGroupInfo(groupId, groupName, members, groupType, memberCount);
    }

    public void clearNumber() {
        broadcastDialpad("com.elvalio.itelmobiledialer.message.update_number", "");
    }

    public void setMediaEnabled(boolean enabled) {
        mediaController.setEnabled(enabled);
    }

    /**
     * Empty names and the own username are never added as chat users.
     */
    public void addChatUser(String user) {
        if (user.length() > 0 && !user.equals(getSelfUsername())) {
            database.addUser(user);
        }
    }

    /**
     * The status and note are saved before the screens are told to refresh.
     */
    public void updateStatus(String user, int status, String note) {
        database.updateStatus(user, status, note);
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("changestatus", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The username and phone are saved only when a non-empty username arrives; the PIN is always
     * saved as TEMP_PIN, for pinVerificationRequest and saveTempPassword to use.
     */
    public void handleSignupPin(String username, String phone, String pin) {
        Log.d("DialerService", "onSignupPinReceived: USER: " + username + " PHONE: " + phone);
        if ((username != null) && (username.length() != 0)) {
            preferences.edit().putString("username", username).commit();
            preferences.edit().putString("phone", phone).commit();
        }
        preferences.edit().putString("TEMP_PIN", pin).commit();
        sendSignupIntent("requesttype", "pin_received");
    }

    /**
     * Tracks the native phone call state. The provider's gsmCallActive flag is switched only while
     * SIPProvider.callState is _200_OK: off hook sets it and idle clears it.
     */
    private class CallStateListener
            extends PhoneStateListener {
        CallStateListener() {
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                DialerService.inGsmCall = false;
            } else {
                DialerService.inGsmCall = true;
            }
            if ((state == TelephonyManager.CALL_STATE_OFFHOOK) && (DialerService.this.sipProvider != null)) {
                if (SIPProvider.callState == CallState._200_OK) {
                    DialerService.this.sipProvider.gsmCallActive = true;
                }
            } else if ((state == TelephonyManager.CALL_STATE_IDLE) && (DialerService.this.sipProvider != null)) {
                if (SIPProvider.callState == CallState._200_OK) {
                    DialerService.this.sipProvider.gsmCallActive = false;
                }
            }
        }
    }

    /**
     * Builds a new contact map in the background and swaps the whole static reference, so readers
     * see the old map or the full new one, never one half built.
     */
    private class ContactLoader
            extends AsyncTask<Void, Void, Void> {
        ContactLoader() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            loadContacts();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @SuppressWarnings("unchecked")
        protected Void loadContacts() {
            Context context = DialerService.this;
            ContactMap<String, String> contacts = new ContactMap<>();
            if ((context != null) && (context.getContentResolver() != null)) {
                Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                if (cursor != null) {
                    int numberIndex = cursor.getColumnIndex("data1");
                    int nameIndex = cursor.getColumnIndex("display_name");
                    while (cursor.moveToNext()) {
                        String rawNumber = cursor.getString(numberIndex);
                        String number = "";
                        if (rawNumber != null) {
                            // The same digits-only form the observer uses; rows whose number has
                            // no digits are skipped.
                            number = cursor.getString(numberIndex).replaceAll("\\D", "");
                        }
                        if (number.length() > 0) {
                            contacts.put(number, cursor.getString(nameIndex));
                        }
                    }
                    cursor.close();
                }
            }
            // Assigned before lastContacts is restored, so a thread woken by contactLock sees
            // both.
            DialerService.contactMap = contacts;
            // The saved list is read back with Java serialization; any failure, including a
            // missing file, leaves an empty list.
            try (ObjectInputStream stream = new ObjectInputStream(DialerService.this.openFileInput("LAST_CONTACT.txt")))
            {
                DialerService.lastContacts = (List<String>) stream.readObject();
            }
            catch (IOException e)
            {
                DialerService.lastContacts = new ArrayList<>();
            }
            catch (Exception e)
            {
                DialerService.lastContacts = new ArrayList<>();
            }
            try
            {
                synchronized (DialerService.contactLock)
                {
                    // Wakes one thread waiting on contactLock now that contacts are loaded; if
                    // none waits, the signal is lost.
                    DialerService.contactLock.notify();
                }
            }
            catch (Exception ignored) {}
            return null;
        }
    }

}

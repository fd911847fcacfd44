/*
 * Runs whole calls of the app's user against operator servers on ports 18080 and 15060, with bob
 * played by a plain UDP socket that sends and reads SIP text through SecondPhone's helpers. setUp
 * starts the servers and sets CallRouter.answerDelayMs to 3000. It also records every extra of the
 * app's two local broadcast actions as key=value strings in events, which the tests search and
 * check for order. Each test first calls start(), which stores the operator code and credentials,
 * creates DialerService and waits for registration; tearDown relies on that service. Checks poll
 * through waitFor, which lets both the main looper and the network threads run.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.elvalio.itelmobiledialer.signalling.SecondPhone.bobGets;
import static com.elvalio.itelmobiledialer.signalling.SecondPhone.bobSends;
import static com.elvalio.itelmobiledialer.signalling.SecondPhone.registerBob;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.elvalio.itelmobiledialer.calllog.CallLogActivity;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SettingsActivity;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.fcm.ReveFirebaseMessagingService;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.hellopak_46013.R;
import com.elvalio.stubs.CallRouter;
import com.elvalio.stubs.OperatorServers;
import com.google.firebase.messaging.RemoteMessage;

import dialer.data.app.db.DatabaseHelper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

/** Calls of alice (the app) through the stub switch; bob is a second phone played over UDP. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One key=value entry per extra of each received broadcast, kept in arrival order; the indexOf
     * comparisons and the counts from a saved size rely on that order.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Every call screen built, so tearDown destroys each one; the first test removes and destroys
     * its screen early.
     */
    private final List<ActivityController<CallFrameGUIActivity>> screens = new ArrayList<>();
    private BroadcastReceiver receiver;
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private OperatorServers servers;
    private DatagramSocket bob;
    private ServiceController<DialerService> service;

    @Before
    public void setUp() throws Exception {
        // Started fresh for each test and stopped in tearDown, so no calls or switch log lines
        // carry over between tests.
        servers = OperatorServers.start(18080, 15060);
        CallRouter.answerDelayMs = 3000;
        bob = new DatagramSocket();
        // bobGets reads from this socket; the timeout makes a receive fail after 8 s instead of
        // blocking forever.
        bob.setSoTimeout(8000);
        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // Each extra becomes its own entry, so a broadcast with several extras adds
                // several entries.
                for (String key : intent.getExtras().keySet()) {
                    events.add(key + "=" + intent.getExtras().get(key));
                }
            }
        };
        // One receiver is registered under two actions, and both feed the same events list.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
    }

    @After
    public void tearDown() {
        // Screens are destroyed first, before the servers and the SIP stack go down.
        screens.forEach(ActivityController::destroy);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        servers.stop();
        // SIPProvider is reached through getInstance() and static fields such as registered and
        // callState, so it is shut down here rather than carried into the next test.
        SIPProvider.getInstance().shutdown(true);
        // service is set by start(), which every test in this class calls.
        service.destroy();
        bob.close();
    }

    private void start(String opCode, String user) {
        // The password is the user name plus "pw", e.g. alicepw; the stored user changes the
        // servers' answers, as carol's call hitting the limit shows.
        app.getSharedPreferences("MobileDialer", 0).edit().putString("op_code", opCode).putString("username", user)
                .putString("password", user + "pw").commit();
        service = Robolectric.buildService(DialerService.class).create();
        // Returns only once SIPProvider reports registration, so a test's first call or incoming
        // INVITE never arrives before it.
        waitFor(() -> SIPProvider.registered);
    }

    /** bob calls alice; the call screen it opens. */
    private ActivityController<CallFrameGUIActivity> bobCalls(String callId) throws Exception {
        // Bob's INVITE offers audio on the loopback address; he waits for alice's 180 ringing
        // before the screen is looked up.
        bobSends(bob, "INVITE", "alice", callId, 1, "", "c=127.0.0.1\r\nm=audio 9\r\n");
        bobGets(bob, "SIP/2.0 180");
        return callScreen();
    }

    /** The call screen the service opened; destroyed after the test, as the screens share CallQualityMonitor. */
    private ActivityController<CallFrameGUIActivity> callScreen() {
        screens.add(Robolectric.buildActivity(CallFrameGUIActivity.class, next(CallFrameGUIActivity.class)).setup());
        return screens.get(screens.size() - 1);
    }

    private void send(String key, String value) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra(key, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent next(Class<?> activity) {
        // Matches by component class name; intents without a component, such as the ACTION_CALL
        // ones, never match this form.
        return next(i -> i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName()));
    }

    /**
     * Drains the application's queue of started activities until one passes the test, within
     * waitFor's time limit. Intents that don't match are dropped, not put back: with RootActivity
     * then CallFrameGUIActivity queued, next(CallFrameGUIActivity.class) discards the first and
     * returns the second.
     */
    private Intent next(Predicate<Intent> wanted) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (wanted.test(i)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private String status(int id) {
        // Builds the same string the receiver records for a display_status extra, for lookups in
        // events.
        return "display_status=" + app.getString(id);
    }

    private boolean logged(String line) {
        // Streams the switch log while holding the list's monitor. The test is a substring match,
        // so "CALL alice" matches a call alice placed to any number.
        synchronized (servers.sw.logLines) {
            return servers.sw.logLines.stream().anyMatch(l -> l.contains(line));
        }
    }

    /** number|type of the call log, newest first */
    private String calls() {
        // Rows are number|type joined by spaces; after bob's declined and then cancelled calls
        // this gives "bob|3 bob|2", and an empty log gives an empty string.
        StringBuilder rows = new StringBuilder();
        try (Cursor c = DatabaseHelper.getInstance(app).getCalls()) {
            while (c.moveToNext()) {
                rows.append(c.getString(c.getColumnIndex("number"))).append('|').append(c.getInt(c.getColumnIndex("type"))).append(' ');
            }
        }
        return rows.toString().trim();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Fails with "timed out" once 15 s of real time pass. Each round moves the main looper 50
        // ms forward, running tasks due by then, and sleeps 50 ms so the SIP and server threads
        // progress. A final idle runs what is left at the current time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void outgoingCallConnectsShowsQualityAndEndsIntoRecents() {
        start("1234", "alice");
        // a push to the running service: it did not start the service, which keeps running after the call
        Robolectric.buildService(ReveFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(new Bundle()));
        // send() broadcasts on dialerguiintent and idles, so the service has taken the startcall
        // before the screen is looked for.
        send("startcall", "4420123");
        CallFrameGUIActivity call = callScreen().get();
        waitFor(() -> events.contains(status(R.string.connected)));
        // Progressing must have been reported before connected.
        assertTrue(events.indexOf(status(R.string.call_progressing)) < events.indexOf(status(R.string.connected)));
        assertEquals(View.VISIBLE, call.findViewById(R.id.endcall_button_space).getVisibility());
        // A notification with id 40007 is posted while connected and is gone once the call ends.
        assertTrue(shadowOf(notifications).getNotification(40007) != null);
        // Only events after this snapshot are counted, so durations shown earlier don't count
        // toward the six.
        int seen = events.size();
        // six durations shown one by one: one quality check on the packets the switch echoed meanwhile
        waitFor(() -> events.subList(seen, events.size()).stream().filter(e -> e.startsWith("display_duration=")).count() >= 6);
        // The timer view shows one of the durations that were broadcast.
        assertTrue(events.contains("display_duration=" + text(call.getWindow().getDecorView(), R.id.timertview)));
        assertEquals(app.getString(R.string.quality_good), text(call.getWindow().getDecorView(), R.id.link_quality));

        call.findViewById(R.id.endcall_button).performClick();
        waitFor(() -> call.isFinishing() && events.contains("call_finish=Call End"));
        assertNull(shadowOf(notifications).getNotification(40007));
        // Destroyed now rather than in tearDown, so the check below sees that no receiver of
        // CallFrameGUIActivity or its nested classes, whose names add a $ after it, stays
        // registered.
        screens.remove(0).destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(r -> r.getBroadcastReceiver().getClass().getName().startsWith(CallFrameGUIActivity.class.getName())));
        // Ending the call does not make the service stop itself.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // A freshly built CallLogActivity reads the log: one row, with the dialled number.
        ListView recents = Robolectric.buildActivity(CallLogActivity.class).setup().get().findViewById(R.id.calllog_list);
        assertEquals(1, recents.getAdapter().getCount());
        assertEquals("4420123", text(recents.getAdapter().getView(0, null, recents), R.id.calllog_number));
    }

    @Test
    public void incomingCallRingsAndIsAcceptedFromTheNotification() throws Exception {
        start("1234", "alice");
        // Bob registers with the server first, so his INVITE can reach alice.
        registerBob(bob);
        ActivityController<CallFrameGUIActivity> ringing = bobCalls("in1");
        assertEquals(app.getString(R.string.incoming_call), text(ringing.get().getWindow().getDecorView(), R.id.statustview));
        Notification notification = shadowOf(notifications).getNotification(40006);
        // The saved intent of notification 40006 is delivered to the ringing screen as a new
        // intent, and that accepts the call.
        ringing.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The 200 response body carries alice's SDP answer with an audio line.
        assertTrue(SIPProvider.body(bobGets(bob, "SIP/2.0 200")).contains("m=audio "));
        waitFor(() -> events.contains(status(R.string.connected)));
        assertNull(shadowOf(notifications).getNotification(40006));

        // A BYE on the same call id in1 ends the call; the screen then finishes and the log holds
        // bob with type 2.
        bobSends(bob, "BYE", "alice", "in1", 2, "", "");
        bobGets(bob, "SIP/2.0 200");
        waitFor(() -> ringing.get().isFinishing() && calls().equals("bob|2"));
    }

    @Test
    public void keypadSendsDtmfAndTogglesReachTheAudioManager() {
        start("1234", "alice");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The headset profile is reported connected before the call starts.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        send("startcall", "4420123");
        CallFrameGUIActivity call = callScreen().get();
        waitFor(() -> events.contains(status(R.string.connected)));
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Once connected, the audio mode is in-communication.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // the keypad's second row, middle key
        ((TableRow) ((TableLayout) call.findViewById(R.id.tableLayout)).getChildAt(1)).getChildAt(1).performClick();
        // The key in the second row, middle position, sends DTMF 5, which the switch logs.
        waitFor(() -> logged("DTMF alice -> 4420123: 5"));

        ((ToggleButton) call.findViewById(R.id.mute_button)).setChecked(true);
        ((ToggleButton) call.findViewById(R.id.speaker_button)).setChecked(true);
        // A headset with one connected device is set as the adapter's HEADSET proxy before the
        // bluetooth toggle, so the toggle finds a headset to use.
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        ((ToggleButton) call.findViewById(R.id.bluetooth_button)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Mute, speaker and Bluetooth SCO must all be on at once.
        assertTrue(audio.isMicrophoneMute() && audio.isSpeakerphoneOn() && audio.isBluetoothScoOn());

        call.findViewById(R.id.sound_control_button).performClick();
        assertEquals(View.VISIBLE, call.findViewById(R.id.sound_control_panel).getVisibility());
        ((SeekBar) call.findViewById(R.id.in_control)).setProgress(3);
        // Moving the bar to 3 gives label 3 a different text colour from label 1.
        assertEquals(0xff00ff00, ((TextView) call.findViewById(R.id.in_control_3)).getCurrentTextColor());
        assertEquals(0xffffffff, ((TextView) call.findViewById(R.id.in_control_1)).getCurrentTextColor());
    }

    @Test
    public void operatorExtensionsAreCalledAndSupportIsNamed() {
        start("1234", "alice");
        // callsupport opens a call screen named with the support string, and the switch logs a
        // call from alice to 555.
        send("callsupport", "");
        assertEquals(app.getString(R.string.support), text(callScreen().get().getWindow().getDecorView(), R.id.nametview));
        waitFor(() -> logged("CALL alice -> 555"));
        // the ongoing-call notification reopens the screen, without the number
        screens.add(Robolectric.buildActivity(CallFrameGUIActivity.class, shadowOf(shadowOf(notifications).getNotification(40007).contentIntent).getSavedIntent()).setup());
        send("rejectcall", "");
        // Each extension is dialled only after callState is back to READY from the rejected call.
        waitFor(() -> SIPProvider.callState == CallState.READY);
        send("callivr", "");
        // callivr reaches 333; callvoicemail below reaches 444.
        waitFor(() -> logged("CALL alice -> 333"));
        send("rejectcall", "");
        waitFor(() -> SIPProvider.callState == CallState.READY);
        send("callvoicemail", "");
        waitFor(() -> logged("CALL alice -> 444"));
    }

    @Test
    public void callThroughOnMobileDataDialsAccessNumberPinAndPass() {
        // These preferences store the checked radio button's resource id, here call-through on
        // mobile data and integration with the native dialer.
        app.getSharedPreferences("MobileDialer", 0).edit().putInt("gon", R.id.g_on_call_through)
                .putInt("integratewithdialer", R.id.integrate_native_yes).commit();
        // CALL_PHONE is granted so the app may start ACTION_CALL itself.
        shadowOf(app).grantPermissions("android.permission.CALL_PHONE");
        start("4321", "alice");
        // typed in Settings: PIN and password, the second access number and language
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((TextView) settings.findViewById(R.id.pin)).setText("1111");
        ((TextView) settings.findViewById(R.id.callThrough_pass)).setText("2222");
        ((Spinner) settings.findViewById(R.id.access_number)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.language)).setSelection(1);
        settings.onOk(null);
        // onOk(null) saves the typed values; spinner position 1 of the language is stored as the
        // string "2".
        assertEquals("2", app.getSharedPreferences("MobileDialer", 0).getString("language", null));
        RootActivity.splashFlag = false;
        ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class).setup();
        assertNull(shadowOf(root.get()).getNextStartedActivityForResult()); // Settings is not reopened
        root.destroy();
        send("startcall", "4420123");
        Intent call = next(i -> "android.intent.action.CALL".equals(i.getAction()));
        // The tel: URI joins the access number, PIN 1111, password 2222 and the dialled number
        // with commas, and the switch saw no call from alice.
        assertEquals("tel:92210000000,1111,2222,4420123", call.getData().toString());
        assertFalse(logged("CALL alice"));

        // the call-through's own call passes; a later native call is offered through the app again
        app.sendOrderedBroadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL").putExtra("android.intent.extra.PHONE_NUMBER", call.getData().getSchemeSpecificPart()), null);
        // The NEW_OUTGOING_CALL for the call-through's own number is let through; a different
        // number after it opens OutgoingCallDialogue with that number.
        shadowOf(Looper.getMainLooper()).idle();
        app.sendOrderedBroadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL").putExtra("android.intent.extra.PHONE_NUMBER", "02079460000"), null);
        assertEquals("02079460000", next(OutgoingCallDialogue.class).getStringExtra("phonenumber"));
    }

    @Test
    public void nativeCallIsOfferedThroughTheAppOrLetGo() {
        start("1234", "alice");
        shadowOf(app).grantPermissions("android.permission.CALL_PHONE");
        Intent dialled = new Intent("android.intent.action.NEW_OUTGOING_CALL").putExtra("android.intent.extra.PHONE_NUMBER", "4420123");
        // An ordered broadcast like the one the system sends for a dialled number; the app answers
        // it with OutgoingCallDialogue.
        app.sendOrderedBroadcast(dialled, null);
        OutgoingCallDialogue dialogue = Robolectric.buildActivity(OutgoingCallDialogue.class, next(OutgoingCallDialogue.class)).setup().get();
        dialogue.findViewById(R.id.outgoing_call_native).performClick();
        // The native button places an ACTION_CALL to the same number.
        assertEquals("tel:4420123", next(i -> "android.intent.action.CALL".equals(i.getAction())).getData().toString());
        app.sendOrderedBroadcast(dialled, null); // the native call let go passes once
        shadowOf(Looper.getMainLooper()).idle();
        // The repeated broadcast for that number starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // A third broadcast is offered again, and the app button sends the call over SIP.
        app.sendOrderedBroadcast(dialled, null);
        dialogue = Robolectric.buildActivity(OutgoingCallDialogue.class, next(OutgoingCallDialogue.class)).setup().get();
        dialogue.findViewById(R.id.outgoing_call_app).performClick();
        waitFor(() -> logged("CALL alice -> 4420123"));
    }

    @Test
    public void overTheCallLimitTheDialogGivesTheReason() {
        // As user carol, the call is refused over the call limit.
        start("1234", "carol");
        send("startcall", "4420123");
        Intent dialog = next(DialogActivity.class);
        assertEquals(DialogActivity.DialogType.CALL_LIMIT_EXCEED, dialog.getSerializableExtra("KEY_DIALOG_TYPE"));
        assertTrue(dialog.getStringExtra("KEY_DIALOG_MESSAGE").contains("Call limit exceeded"));
        // The call still ends with call_finish and is logged as 4420123 with type 1.
        waitFor(() -> events.contains("call_finish=Call End") && calls().equals("4420123|1"));
    }

    @Test
    public void rateQueryAndVideoCallWithoutCameraGoesAsVoice() {
        start("1234", "alice");
        // At start a toast says video calling is not supported, as no camera is present here.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.video_calling_is_not_supported)));
        send("get_rate_duration", "4420123");
        // The rate query answers through a rate_duration broadcast.
        waitFor(() -> events.contains("rate_duration=0.015 USD/min, 833 min"));
        send("startvideocall", "4420123");
        waitFor(() -> events.contains(status(R.string.connected)));
        // The video call request connects and runs as a voice call.
        assertTrue(SIPProvider.voiceRunning);
    }

    /** The far end drops 3 in 10 of the packets it echoes back: at the call's 100 packets a second, "Medium". */
    @Test
    public void callLosingThirtyPercentOfItsPacketsIsMedium() throws Exception {
        start("1234", "alice");
        registerBob(bob);
        // Bob puts this socket's port in his SDP, so alice's media arrives here.
        try (DatagramSocket rtp = new DatagramSocket()) {
            bobSends(bob, "INVITE", "alice", "in5", 1, "", "c=127.0.0.1\r\nm=audio " + rtp.getLocalPort() + "\r\n");
            bobGets(bob, "SIP/2.0 180");
            CallFrameGUIActivity call = callScreen().get();
            new Thread(() -> {
                DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                try {
                    for (int n = 0; ; n++) {
                        rtp.receive(packet);
                        // Packets with n % 10 of 0, 1 or 2 are dropped and 3 to 9 are echoed: 3 of
                        // every 10 lost.
                        if (n % 10 >= 3) {
                            rtp.send(packet);
                        }
                    }
                } catch (Exception e) {
                    // closed with the test
                }
            }).start();
            send("startcall", "bob"); // accepts the ringing call
            waitFor(() -> events.contains(status(R.string.connected)));
            int seen = events.size();
            waitFor(() -> events.subList(seen, events.size()).stream().filter(e -> e.startsWith("display_duration=")).count() >= 6);
            // Six durations after connection give one quality check, which rates this loss as
            // medium.
            assertEquals(app.getString(R.string.quality_medium), text(call.getWindow().getDecorView(), R.id.link_quality));
        }
    }

    @Test
    public void headsetKeyAcceptsARingingCall() throws Exception {
        start("1234", "alice");
        registerBob(bob);
        // A KEYCODE_MEDIA_PLAY key-down on the ringing screen answers; bob's next response carries
        // an audio SDP body.
        bobCalls("in6").get().onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SIPProvider.body(bobGets(bob, "SIP/2.0 ")).contains("m=audio "));
    }

    @Test
    public void startCallAcceptsARingingCallInsteadOfDialling() throws Exception {
        start("1234", "alice");
        registerBob(bob);
        bobCalls("in2");
        // With bob ringing, startcall to another number accepts his call: he gets 200, and the
        // switch logs no outgoing call from alice.
        send("startcall", "4420123");
        bobGets(bob, "SIP/2.0 200");
        assertFalse(logged("CALL alice"));
    }

    @Test
    public void declinedCallIsReceivedButCancelledRingingIsMissed() throws Exception {
        start("1234", "alice");
        registerBob(bob);
        // Decline sends 603 to bob; the call is logged as bob with type 2 and notification 10003
        // is not posted.
        bobCalls("in3").get().findViewById(R.id.decline_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        bobGets(bob, "SIP/2.0 603");
        waitFor(() -> calls().equals("bob|2"));
        assertNull(shadowOf(notifications).getNotification(10003));

        bobCalls("in4");
        // A CANCEL while ringing gets 487, logs bob with type 3 ahead of the earlier row and posts
        // notification 10003.
        bobSends(bob, "CANCEL", "alice", "in4", 1, "", "");
        bobGets(bob, "SIP/2.0 487");
        waitFor(() -> calls().equals("bob|3 bob|2") && shadowOf(notifications).getNotification(10003) != null);
        // Tapping that notification opens RootActivity with a missed extra.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(10003).contentIntent).getSavedIntent();
        assertEquals(RootActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.hasExtra("missed"));
    }
}

/*
 * Runs the app's DialerService as "alice" against operator servers on local ports, with a plain
 * UDP socket acting as "bob", and checks each feature end to end. setUp starts the servers,
 * registers bob, stores alice's credentials and starts collecting broadcast extras; each test then
 * starts the service (usually through startAlice) and drives it with GUI intents through send.
 * Results are read from three places: packets that reach bob, rows in the app database through
 * rows, and lines the servers log through logged. waitFor polls these while running queued
 * main-looper work, and tearDown shuts the provider, then the service, then the servers.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;
import com.elvalio.itelmobiledialer.util.CallNotifier;
import com.elvalio.mobiledialer.hellopak_46013.R;
import com.elvalio.stubs.OperatorServers;

import dialer.data.app.db.DatabaseHelper;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Messages, groups, presence, contact sync and SMS between alice (the app) and bob (UDP). */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Names of the extras in every broadcast heard on the three actions registered in setUp.
     * Values are dropped and the list is never cleared, so contains means "seen at some point in
     * this test". Copy-on-write lets waitFor read it while the receiver appends.
     */
    private final List<String> keys = new CopyOnWriteArrayList<>();
    private OperatorServers servers;
    private DatagramSocket bob;
    private ServiceController<DialerService> controller;
    /**
     * CSeq for bob's requests; bobSends also builds the "bob" + cseq argument from it and then
     * increments it, so bob's first request uses 1 and each later one a new pair.
     */
    private int cseq = 1;

    /**
     * Contacts provider for the contact-sync test: every query ignores its URI, projection and
     * selection and returns one row per entry in numbers, with data1 holding the number and
     * display_name holding "N" + number (for example "555 1001" gives "N555 1001"). Writes change
     * nothing.
     */
    public static class Contacts extends ContentProvider {
        /**
         * Static so the test can change the contact list between syncs; the test clears it before
         * use, and entries may be null.
         */
        static final List<String> numbers = new CopyOnWriteArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"data1", "display_name"});
            for (String n : numbers) {
                cursor.addRow(new Object[] {n, "N" + n});
            }
            return cursor;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // Ports the servers listen on, 18080 and 15060.
        servers = OperatorServers.start(18080, 15060);
        bob = new DatagramSocket();
        // With this timeout, a blocking receive on bob throws after 8 seconds instead of hanging
        // the test.
        bob.setSoTimeout(8000);
        SecondPhone.registerBob(bob);
        // commit writes synchronously, so the credentials are stored before any test starts the
        // service.
        app.getSharedPreferences("MobileDialer", 0).edit().putString("op_code", "1234").putString("username", "alice")
                .putString("password", "alicepw").commit();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                keys.addAll(intent.getExtras().keySet());
            }
        };
        // One receiver serves all three actions, so keys mixes the extras of splash, message and
        // signup broadcasts.
        for (String action : new String[] {"splash_intent", "com.elvalio.itelmobiledialer.messageintent", "com.elvalio.itelmobiledialer.signupintent"}) {
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(action));
        }
    }

    @After
    public void tearDown() throws Exception {
        // The provider is shut down before the service is destroyed; the sleep below then lets the
        // service's own stop finish before the servers go away.
        if (SIPProvider.getInstance() != null) {
            SIPProvider.getInstance().shutdown(true);
        }
        if (controller != null) {
            controller.destroy();
        }
        Thread.sleep(300); // the service stops its provider on a thread of its own
        // Null when setUp failed before the servers started; bob is closed only on this path.
        if (servers != null) {
            servers.stop();
            bob.close();
        }
    }

    private void startAlice() {
        // create runs onCreate only, with no start command; the call then blocks until the static
        // SIPProvider.registered flag is set, or fails after 10 seconds.
        controller = Robolectric.buildService(DialerService.class).create();
        waitFor(() -> SIPProvider.registered);
    }

    private void bobSends(String method, String target, String headers, String body) throws Exception {
        SecondPhone.bobSends(bob, method, target, "bob" + cseq, cseq++, headers, body);
    }

    /**
     * value must be a String or a String[], because any other type fails the cast. Idling the main
     * looper afterwards runs the receivers of the GUI intent before send returns.
     */
    private void send(String key, Object value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        if (value instanceof String[]) {
            intent.putExtra(key, (String[]) value);
        } else {
            intent.putExtra(key, (String) value);
        }
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each row is joined with "|" in column order, so user, content, direction and timestamp read
     * back as "bob|hi alice|1|1000". A null column is written as the text "null".
     */
    private List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = DatabaseHelper.getInstance(app).getReadableDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.add(cursor.getString(i));
                }
                rows.add(String.join("|", row));
            }
        }
        return rows;
    }

    private boolean logged(String line) {
        // The read holds the list's own lock, and a line counts as logged when it contains the
        // text anywhere, so logged("5551001") also matches "SUBSCRIBE alice -> 5551001".
        synchronized (servers.sw.logLines) {
            return servers.sw.logLines.stream().anyMatch(l -> l.contains(line));
        }
    }

    /**
     * Checks the condition, then runs pending main-looper work and sleeps 50 ms, repeating for up
     * to 10 seconds before failing with "timed out". A final idle after success flushes any work
     * the condition's change posted.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messagesGoBothWays() throws Exception {
        Field notifier = CallNotifier.class.getDeclaredField("instance"); // made anew, so its channel is in this test's manager
        notifier.setAccessible(true);
        notifier.set(null, null);
        startAlice();
        // An empty recipient: checked below so that nothing containing "lost" reaches the servers'
        // log, while the valid message sent next does reach bob.
        send("outgoingmessage", new String[] {"", "lost"});
        send("outgoingmessage", new String[] {"bob", "hi bob"});
        assertEquals("hi bob", SIPProvider.body(SecondPhone.bobGets(bob, "MESSAGE ")));
        assertFalse(logged("lost"));

        // Bob's Timestamp header is stored as given (1000), and direction 1 marks the incoming row
        // in the assertion below.
        bobSends("MESSAGE", "alice", "Timestamp: 1000\r\n", "hi alice");
        waitFor(() -> rows("SELECT user, content, direction, timestamp FROM messages").contains("bob|hi alice|1|1000"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The incoming message is expected as notification 10002 titled with the sender, on a
        // channel named after the package whose importance is not NONE, along with a
        // show_tab_notification broadcast.
        waitFor(() -> shadowOf(manager).getNotification(10002) != null);
        assertEquals("bob", shadowOf(manager).getNotification(10002).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(manager.getNotificationChannel(app.getPackageName()).getImportance() > NotificationManager.IMPORTANCE_NONE);
        assertTrue(keys.contains("show_tab_notification"));
    }

    @Test
    public void groupsReachSwitchAndMembers() throws Exception {
        // bob makes the group while alice is away, so its first message is for a group she does not know
        bobSends("GROUP", "new", "Action: create\r\nGroup-Name: Team\r\nGroup-Members: alice\r\n", "");
        // The group id comes from the Group-ID header of the 200 reply to bob's create request.
        String groupId = SIPProvider.header(SecondPhone.bobGets(bob, "SIP/2.0 200"), "Group-ID");
        startAlice();
        bobSends("MESSAGE", groupId, "Group-ID: " + groupId + "\r\nTimestamp: 1\r\n", "hello team");
        // The message is addressed to the group id, so alice must join the unknown group herself;
        // the stored group then lists bob first and alice second.
        waitFor(() -> logged("GROUP join " + groupId + " by alice"));
        waitFor(() -> rows("SELECT user, content FROM group_messages").contains("bob|hello team"));
        assertEquals(List.of("Team|bob,alice"), rows("SELECT name, members FROM groups"));

        // Each GUI command below makes alice send bob a GROUP or MESSAGE request, and one header
        // is checked per request.
        send("changegroupname", new String[] {groupId, "Team 2"});
        assertEquals("Team 2", SIPProvider.header(SecondPhone.bobGets(bob, "GROUP "), "Group-Name"));
        send("addgroupmember", new String[] {groupId, "carol"});
        assertEquals("carol", SIPProvider.header(SecondPhone.bobGets(bob, "GROUP "), "Member"));
        send("removegroupmember", new String[] {groupId, "carol"});
        assertEquals("remove", SIPProvider.header(SecondPhone.bobGets(bob, "GROUP "), "Action"));
        send("outgoinggroupmessage", new String[] {groupId, "bye"});
        assertEquals(groupId, SIPProvider.header(SecondPhone.bobGets(bob, "MESSAGE "), "Group-ID"));
        send("leavegroup", groupId);
        assertEquals("alice", SIPProvider.header(SecondPhone.bobGets(bob, "GROUP "), "Member"));
        waitFor(() -> keys.contains("group_left"));
        // Rows of type 1 are the notes for alice's own group actions, one per action and in the
        // order sent; the "bye" message is not among them.
        assertEquals(List.of("You changed the group name to Team 2", "You added carol to this group", "You removed carol from the group",
                "You have left the group"), rows("SELECT content FROM group_messages WHERE type = 1"));

        // Extra order is group name, then members.
        send("creategroup", new String[] {"Club", "bob"});
        assertEquals("Club", SIPProvider.header(SecondPhone.bobGets(bob, "GROUP "), "Group-Name"));
        // The group row and its "created" event are matched through their shared group_id.
        waitFor(() -> rows("SELECT g.name, e.text FROM groups g JOIN group_events e USING (group_id)").contains("Club|A group has been created"));
    }

    @Test
    public void presenceIsPublishedReceivedAndUnpublished() throws Exception {
        // changestatus carries an empty value, so the published status and note come from these
        // two preferences.
        app.getSharedPreferences("MobileDialer", 0).edit().putString("presence_status", "away").putString("presence_note", "lunch").commit();
        startAlice();
        send("changestatus", "");
        waitFor(() -> logged("PUBLISH alice away lunch"));

        // Alice subscribes to bob directly, without a GUI intent.
        SIPProvider.getInstance().sendPresenceSubscription("bob", 0);
        waitFor(() -> logged("SUBSCRIBE alice -> bob"));
        bobSends("PUBLISH", "bob", "Status: busy\r\nExpires: 3600\r\n", "driving");
        // Bob's "busy" status is stored as 3, and the body becomes the note.
        waitFor(() -> rows("SELECT status, note FROM chat_users WHERE user = 'bob'").equals(List.of("3|driving")));
        assertTrue(keys.contains("changestatus"));

        // The start command asks the service to publish alice as offline and then stop itself,
        // which the next two waits check.
        controller.withIntent(new Intent().putExtra("stop_registration_and_unpublish", "")).startCommand(0, 1);
        waitFor(() -> logged("PUBLISH alice offline"));
        waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void contactSyncSubscribesAddedAndUnsubscribesRemoved() throws Exception {
        Contacts.numbers.clear();
        Contacts.numbers.add("555 1001");
        Contacts.numbers.add(null); // a phone row without a number
        // Registers the provider above under the contacts authority, so the service's contact
        // queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        startAlice();
        // The spaced number "555 1001" is stored in contactMap as "5551001", and the null row does
        // not stop the first sync.
        waitFor(() -> DialerService.contactMap != null && DialerService.contactMap.keys().contains("5551001"));

        Contacts.numbers.add("5551002");
        app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        // Only the number added after startup is subscribed; the contact that was present at start
        // is never sent to the servers (see the two assertFalse checks).
        waitFor(() -> rows("SELECT number FROM subscribers").equals(List.of("5551002")));
        assertTrue(logged("SUBSCRIBE alice -> 5551002"));
        assertFalse(logged("5551001"));

        Thread.sleep(2100); // one sync per contactSyncInterval
        // Removing the contact and notifying again should produce an UNSUBSCRIBE and an empty
        // subscribers table.
        Contacts.numbers.remove("5551002");
        app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        waitFor(() -> logged("UNSUBSCRIBE alice -> 5551002"));
        waitFor(() -> rows("SELECT number FROM subscribers").isEmpty());
        assertFalse(logged("5551001"));
    }

    @Test
    public void smsComposedAndAcknowledged() throws Exception {
        startAlice();
        // startsms opens NewSMSActivity with the number already filled in; the loop skips any
        // other activities started earlier.
        send("startsms", "5559876");
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(NewSMSActivity.class.getName())) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        NewSMSActivity activity = Robolectric.buildActivity(NewSMSActivity.class, intent).setup().get();
        assertEquals("5559876", ((EditText) activity.findViewById(R.id.sms_to)).getText().toString());
        ((EditText) activity.findViewById(R.id.sms_text)).setText("see you");
        activity.findViewById(R.id.sms_send).performClick();
        // The typed text must reach the servers' log, and a broadcast with a requesttype extra
        // must follow.
        waitFor(() -> logged("see you"));
        waitFor(() -> keys.contains("requesttype"));

        // With the registered flag cleared, the same command is refused with the "not registered"
        // toast instead of opening the composer.
        SIPProvider.registered = false;
        send("startsms", "5559876");
        assertEquals(app.getString(R.string.dialer_not_registered), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void groupSignalGoesToTheTableOfItsGroupId() {
        // The service is created without waiting for registration, because handleGroupSignal is
        // called directly.
        controller = Robolectric.buildService(DialerService.class).create();
        String packet = "GROUP sip:alice SIP/2.0\r\nFrom: bob\r\nCall-ID: c1\r\n";
        // The trailing empty line ends the headers. Without a Group-ID the signal is stored in
        // messages as bob's row with type 1 and status -1; with Group-ID g9 it goes to
        // group_messages under that id.
        controller.get().handleGroupSignal(new Message(packet + "\r\n"), "direct");
        controller.get().handleGroupSignal(new Message(packet + "Group-ID: g9\r\n\r\n"), "group");
        assertEquals(List.of("bob|direct|1|-1"), rows("SELECT user, content, type, status FROM messages"));
        assertEquals(List.of("g9|group"), rows("SELECT group_id, content FROM group_messages"));
    }

    @Test
    public void emptyNoteTakesTheStatusLabel() throws Exception {
        // An empty note is published as the label of the status, so "busy" is sent with the note
        // "Busy".
        app.getSharedPreferences("MobileDialer", 0).edit().putString("presence_status", "busy").putString("presence_note", "").commit();
        startAlice();
        send("changestatus", "");
        waitFor(() -> logged("PUBLISH alice busy Busy"));
        app.getSharedPreferences("MobileDialer", 0).edit().putString("presence_status", "dnd").commit();
        send("changestatus", "");
        // Here the whole line must equal "PUBLISH alice dnd ", trailing space included, so the dnd
        // status is published with an empty note.
        waitFor(() -> servers.sw.logLines.contains("PUBLISH alice dnd "));
    }
}

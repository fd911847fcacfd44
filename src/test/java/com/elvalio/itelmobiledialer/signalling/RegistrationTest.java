/*
 * Drives the dialer from first launch to registration and checks what changes registration
 * afterwards: a wrong password, service commands, settings saves and data clearing, screen, push
 * and network events, the splash prompt and cached provisioning. service, started, send, record,
 * count, settle, prefs, waitFor and servers come from the statically imported TestServers, which
 * setUp starts and tearDown stops around each test. operatorDialog, enter and editText find and
 * fill the operator-code dialogs, and tests read progress from the servers' log lines and the
 * static SIPProvider flags.
 */
package com.elvalio.itelmobiledialer.signalling;

import static com.elvalio.itelmobiledialer.TestServers.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.TestServers;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SettingsActivity;
import com.elvalio.itelmobiledialer.dialer.SplashScreen;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.mobiledialer.hellopak_46013.R;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** From launch to a registered dialer against the operator's stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * Alternating preference keys and values, in the same form the tests also pass inline to
     * service.
     */
    static final String[] ALICE = {"op_code", "1234", "username", "alice", "password", "alicepw"};

    @Before
    public void setUp() throws Exception {
        TestServers.start();
    }

    @After
    public void tearDown() throws Exception {
        TestServers.stop();
    }

    /**
     * Waits for a showing dialog that is not old. Passing null accepts any dialog; passing the
     * previous one waits for the new prompt that follows a refused code.
     */
    private static Dialog operatorDialog(Dialog old) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != old && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Types the code and presses the positive button. The cast to the androidx AlertDialog fails
     * for any other dialog type.
     */
    private static void enter(Dialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.opcode)).setText(code);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first, in child order: the first EditText found is returned, a view that is itself an
     * EditText returns itself, and null means there is none.
     */
    private static EditText editText(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof EditText ? (EditText) view : null;
    }

    @Test
    public void firstLaunchAsksForOperatorThenRegistersWithTheCredentialsTypedInSettings() throws Exception {
        // The service controller is built before the activity is set up but created after it.
        ServiceController<?> service = service();
        ActivityController<RootActivity> controller = Robolectric.buildActivity(RootActivity.class).setup();
        service.create();
        RootActivity root = controller.get();
        Dialog dialog = operatorDialog(null);
        // A blank code is refused with a toast, and the same dialog stays open.
        enter(dialog, "  ");
        assertEquals("Please enter operator code first.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // 9999 is refused by provisioning, so a second dialog appears.
        enter(dialog, "9999");
        dialog = operatorDialog(dialog); // refused by the provisioning server: asked again
        Thread.sleep(500); // a user types slower than the service's half-second restart guard
        enter(dialog, "1234");
        // The status view only appears once provisioning with 1234 has succeeded.
        waitFor(() -> root.findViewById(R.id.registration_status) != null);
        ActivityController<ITelMobileDialerGUI> pad = Robolectric.buildActivity(ITelMobileDialerGUI.class);
        // The dial pad gets RootActivity as its parent before setup, and then shows the
        // provisioned operator name.
        shadowOf(pad.get()).setParent(root);
        assertEquals("Demo Operator", ((TextView) pad.setup().get().findViewById(R.id.dialpad_operator_name)).getText().toString());
        Intent settingsIntent = started(SettingsActivity.class);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        ((EditText) settings.findViewById(R.id.username)).setText("alice");
        ((EditText) settings.findViewById(R.id.password)).setText("alicepw");
        // Saving the credentials and then returning RESULT_OK to root is what leads to
        // registration.
        settings.onOk(null);
        shadowOf(root).receiveResult(settingsIntent, Activity.RESULT_OK, null);
        waitFor(() -> SIPProvider.registered);
        // Pausing and resuming root refreshes the balance text (12.50 USD) and the status icon
        // shown as registered.
        controller.pause().resume();
        assertEquals(root.getString(R.string.balance_colon) + "12.50 USD", ((TextView) root.findViewById(R.id.info)).getText().toString());
        assertEquals(R.drawable.active, shadowOf(root.findViewById(R.id.registration_status).getBackground()).getCreatedFromResId());
    }

    @Test
    public void wrongPasswordIsRefusedWithTheSwitchsReasonAndTheDigestCarriesNoPassword() throws Exception {
        // The wrong password must produce a DialogActivity carrying the switch's refusal text and
        // leave alice unregistered.
        service("op_code", "1234", "username", "alice", "password", "secret-typo").create();
        Intent dialog = started(DialogActivity.class);
        assertEquals("Invalid username or password", dialog.getStringExtra("KEY_DIALOG_MESSAGE"));
        assertFalse(SIPProvider.registered);
        // The logged REGISTER line must carry a digest response attribute and not contain the
        // typed password.
        String register = servers.sw.logLines.stream().filter(l -> l.startsWith("REGISTER alice")).findFirst().get();
        assertTrue(register.contains("response=\""));
        assertFalse(register.contains("secret-typo"));
    }

    @Test
    public void registrationStatusRegisterAndUnregisterCommands() throws Exception {
        service(ALICE).create();
        waitFor(() -> SIPProvider.registered);
        settle();
        // Baseline count, so the later checks count only the registrations this test causes.
        int registrations = count("REGISTERED alice");
        List<Intent> dialpad = record("com.elvalio.dialer.dialpad_intent_filter");
        send(null, "GET_REGISTRATION_STATUS", "");
        String balance = RuntimeEnvironment.getApplication().getString(R.string.balance_colon) + "12.50 USD";
        assertTrue(dialpad.stream().anyMatch(i -> balance.equals(i.getStringExtra("com.elvalio.itelmobiledialer.message.update_balance"))));
        // Unregister must produce exactly one UNREGISTERED line. send_register and
        // start_registration then each add one registration, for a total of baseline + 2.
        send(null, "send_unregister", "");
        waitFor(() -> !SIPProvider.registered && count("UNREGISTERED alice") == 1);
        send(null, "send_register", "");
        waitFor(() -> SIPProvider.registered);
        send(null, "start_registration", "");
        waitFor(() -> count("REGISTERED alice") == registrations + 2);
    }

    @Test
    public void settingsSaveReRegistersWithTheCacheAndClearDataProvisionsAgain() throws Exception {
        service(ALICE).create();
        waitFor(() -> SIPProvider.registered);
        settle();
        int provisionings = count("STUN 1234"), registrations = count("REGISTERED alice");
        // Each of four saves re-registers exactly once; the check inside the loop requires the
        // last matching line to be REGISTERED, not UNREGISTERED.
        for (int save = 1; save <= 4; save++) {
            Robolectric.buildActivity(SettingsActivity.class).setup().get().onOk(null);
            int saves = save;
            waitFor(() -> count("REGISTERED alice") == registrations + saves);
            settle();
            // the unregister the save sends first reaches the switch first
            synchronized (servers.sw.logLines) {
                assertEquals("REGISTERED alice", servers.sw.logLines.stream().filter(l -> l.endsWith("REGISTERED alice")).reduce((a, b) -> b).get());
            }
        }
        // The saves used the cached provisioning, so the STUN 1234 count is unchanged.
        assertEquals(provisionings, count("STUN 1234"));
        // Clearing data provisions once more and registers a fifth time: 4 saves + 1 =
        // registrations + 5.
        Robolectric.buildActivity(SettingsActivity.class).setup().get().onClearData(null);
        waitFor(() -> count("STUN 1234") == provisionings + 1 && count("REGISTERED alice") == registrations + 5);
    }

    /** A start on DU mobile data (status 104) sends the network log to the intake, off the main thread. */
    @Test
    public void startOnDuMobileDataSendsTheNetworkLogOffTheMainThread() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setNetworkOperatorName("du");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        List<Thread> senders = new CopyOnWriteArrayList<>();
        PrintStream log = ShadowLog.stream;
        // Log output is discarded except for recording which thread logs the network-log share;
        // the original stream is restored in finally.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                if (line.contains("network log share")) {
                    senders.add(Thread.currentThread());
                }
            }
        };
        try {
            service(ALICE).create();
            waitFor(() -> count("WEB NETLOG") == 1 && !senders.isEmpty());
        } finally {
            ShadowLog.stream = log;
        }
        assertTrue(servers.sw.logLines.stream().anyMatch(l -> l.startsWith("WEB NETLOG") && l.contains("status_code=104")));
        // The sharing thread must not be the main looper's thread.
        assertNotSame(Looper.getMainLooper().getThread(), senders.get(0));
    }

    @Test
    public void screenOffPauseUnregistersScreenOnPushAndNetworkChangeRegister() throws Exception {
        ServiceController<?> service = service(ALICE).create();
        waitFor(() -> SIPProvider.registered);
        settle();
        int registrations = count("REGISTERED alice");
        // The stop command unregisters; screen-on registers again, and a push and a connectivity
        // change each add one more registration (baseline + 2, then + 3).
        service.withIntent(new Intent().putExtra("stop_registration_and_unpublish", "")).startCommand(0, 1);
        waitFor(() -> !SIPProvider.registered && count("UNREGISTERED alice") == 1);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor(() -> SIPProvider.registered);
        service.withIntent(new Intent().putExtra("got_push", "")).startCommand(0, 2);
        waitFor(() -> count("REGISTERED alice") == registrations + 2);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        waitFor(() -> count("REGISTERED alice") == registrations + 3);
    }

    @Test
    public void splashAsksForTheOperatorCodeUntilOneIsGiven() throws Exception {
        // Records the GUI intents, so the test can check for the restart_sip_provider extra at the
        // end.
        List<Intent> gui = record("com.elvalio.itelmobiledialer.dialerguiintent");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        send("splash_intent", "get_operator", "");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pressing OK with an empty field shows the blank-code toast and keeps the dialog open.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(splash.getString(R.string.blank_operator_code_alert), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dialog's input is found by searching its decor view; after OK the code is saved as
        // op_code.
        editText(dialog.getWindow().getDecorView()).setText("1234");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1234", prefs().getString("op_code", ""));
        assertTrue(gui.stream().anyMatch(i -> i.hasExtra("restart_sip_provider")));
    }

    @Test
    public void cachedProvisioningServesSettingsAndAStartWithoutTheServer() throws Exception {
        // Only an operator code is stored, so the provider provisions itself without registering.
        service("op_code", "4321").create();
        waitFor(() -> SIPProvider.providerStarted);
        // Provisioning for 4321 is cached in STUN_INFO_4321.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "STUN_INFO_4321").exists());
        // With the HTTP server stopped, start must set providerStarted synchronously from the
        // cache, and settings must list two access numbers and "Urdu" as the second language.
        servers.http.stop(0);
        SIPProvider.providerStarted = false;
        SIPProvider.getInstance().start();
        assertTrue(SIPProvider.providerStarted);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(2, ((Spinner) settings.findViewById(R.id.access_number)).getCount());
        assertEquals("Urdu", ((Spinner) settings.findViewById(R.id.language)).getItemAtPosition(1));
    }
}

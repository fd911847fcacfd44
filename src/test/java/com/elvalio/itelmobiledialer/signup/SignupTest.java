/*
 * Robolectric tests drive the signup screens (SMS, phone number and voice call) and the PIN checks
 * against the test servers, which start before each test and stop after it. setUp grants the
 * phone-state permissions and gives the shadow TelephonyManager a fixed IMEI and a ready SIM for
 * the screens to read. A test creates the dialer service with an op_code (and, where needed,
 * credentials), waits on SIPProvider's flags, then builds an activity and acts on it. Results are
 * checked through the stored "MobileDialer" prefs, toasts, dialogs, recorded broadcasts and counts
 * of switch log lines. Main-looper time is pushed ahead with idleFor, so the screens' timers fire
 * without real waiting.
 */
package com.elvalio.itelmobiledialer.signup;

import static com.elvalio.itelmobiledialer.TestServers.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.TestServers;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.hellopak_46013.R;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Signup by SMS, by phone number and by voice call, PIN checks, against the switch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {
    /**
     * pinByVoiceCall delivers "IMEI:" plus this value as a carrier SMS from 971501112244, then
     * expects the voice-call PIN line for that number.
     */
    static final String IMEI = "356938035643809";
    TelephonyManager phone;

    @Before
    public void setUp() throws Exception {
        TestServers.start();
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before any screen reads the IMEI, SIM state or line number
        // set below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setImei(IMEI);
        // A ready SIM is the default; the SMS test switches it to absent to reach the missing-SIM
        // dialog first.
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
    }

    @After
    public void tearDown() throws Exception {
        TestServers.stop();
    }

    /**
     * Op code 5678 with no credentials leads to the SMS screen (see the first test); the wait for
     * providerStarted comes before the activity is built, and setup() runs it through create,
     * start and resume.
     */
    private SignupActivityWithSMS smsSignupScreen() throws InterruptedException {
        service("op_code", "5678").create();
        waitFor(() -> SIPProvider.providerStarted);
        return Robolectric.buildActivity(SignupActivityWithSMS.class).setup().get();
    }

    /**
     * The main looper's clock moves ahead by whole seconds and runs every task due by then; for
     * example, idleFor(15 + 30) runs what the screens scheduled within 45 seconds.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void autoProvisionWithoutCredentialsOpensTheSignupScreen() throws Exception {
        // With op code 5678 the service opens the SMS screen; switching to 5679 and restarting the
        // provider opens the plain SignupActivity.
        service("op_code", "5678").create();
        started(SignupActivityWithSMS.class);
        settle();
        // The flag is cleared before the restart, so showing the second screen depends only on the
        // new op code.
        DialerService.signupShown = false;
        prefs().edit().putString("op_code", "5679").commit();
        send(null, "restart_sip_provider", "");
        started(SignupActivity.class);
    }

    @Test
    public void smsSignupMakesTheAccountAndRegisters() throws Exception {
        SignupActivityWithSMS screen = smsSignupScreen();
        settle(); // a user takes longer than the service's half-second restart guard
        // With no SIM, onSignUp stops at the confirm dialog with the missing-SIM text, before the
        // terms box is looked at.
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        screen.onSignUp(null);
        assertEquals(screen.getString(R.string.signup_message_sim_card_not_present),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_textview)).getText().toString());
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        // The SIM is ready now but the terms box is unchecked, so a toast asks for acceptance and
        // no SMS goes out.
        screen.onSignUp(null);
        assertEquals(screen.getString(R.string.please_accept_before_signup), ShadowToast.getTextOfLatestToast());
        ((CheckBox) screen.findViewById(R.id.terms_checkbox)).setChecked(true);
        screen.onSignUp(null);
        // The SMS goes to 15551230000, and its text is handed on unchanged as the carrier's
        // delivery from +971501112233.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("15551230000", sms.getDestinationAddress());
        servers.sw.deliverCarrierSms("+971501112233", sms.getText()); // the carrier delivers it
        // Fifteen seconds of looper time let the steps the screen scheduled after sending run.
        idleFor(15);
        waitFor(() -> screen.isFinishing());
        // The stored username is the sender's number without the plus: +971501112233 becomes
        // 971501112233.
        assertEquals("971501112233", prefs().getString("username", ""));
        // The stored password must be the one the switch gave the new account.
        assertEquals(servers.sw.account("971501112233").password, prefs().getString("password", ""));
        waitFor(() -> SIPProvider.registered);
    }

    @Test
    public void pinByVoiceCall() throws Exception {
        SignupActivityWithSMS screen = smsSignupScreen();
        // The carrier SMS is delivered before the voice request, so the switch already knows
        // number 971501112244 for this IMEI.
        servers.sw.deliverCarrierSms("971501112244", "IMEI:" + IMEI);
        // Recording starts before onVoice, so no signup broadcast is missed.
        List<Intent> signup = record("com.elvalio.itelmobiledialer.signupintent");
        screen.onVoice(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> signup.stream().anyMatch(i -> "pin_received".equals(i.getStringExtra("requesttype"))));
        // Exactly one log line must name the PIN stored in TEMP_PIN; if none were stored, the "?"
        // default makes the match fail.
        assertEquals(1, count("SIGNUP 102 971501112244 PIN " + prefs().getString("TEMP_PIN", "?") + " told by voice call"));
    }

    @Test
    public void phoneSignupStripsPlusAndCountryCodeAndVerifiesThePin() throws Exception {
        // The line number +971501234567 with SIM country "ae" must show as 501234567: both the
        // plus and the country code 971 are dropped.
        shadowOf(phone).setLine1Number("+971501234567");
        shadowOf(phone).setSimCountryIso("ae");
        // Op code 5679 opens SignupActivity, the phone-number screen, rather than the SMS one.
        service("op_code", "5679").create();
        waitFor(() -> SIPProvider.providerStarted);
        SignupActivity screen = Robolectric.buildActivity(SignupActivity.class).setup().get();
        assertEquals("501234567", ((TextView) screen.findViewById(R.id.signup_phone)).getText().toString());
        ((CheckBox) screen.findViewById(R.id.terms_checkbox)).setChecked(true);
        screen.onSignUp(null);
        waitFor(() -> screen.isFinishing());
        assertEquals(servers.sw.account("501234567").password, prefs().getString("password", ""));
    }

    /**
     * Sends the dialer GUI broadcast that asks for a PIN check; the CHECK_PIN_VALIDITY key is
     * present but empty, and the PIN and pass go as extras.
     */
    private static void checkPin(String pin, String pass) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
                .putExtra("CHECK_PIN_VALIDITY", "").putExtra("PIN", pin).putExtra("pass", pass));
    }

    @Test
    public void pinValidityStoresTheCardsAccountOrSaysItIsInvalid() throws Exception {
        // Alice is registered first, so the PIN check runs on a provider that already has an
        // account.
        service("op_code", "1234", "username", "alice", "password", "alicepw").create();
        waitFor(() -> SIPProvider.registered);
        List<Intent> recharge = record("com.elvalio.itelmobiledialer.recharge");
        // PIN 700100 with bobpw succeeds: a toast confirms it, the first recharge broadcast
        // carries true, and the stored username becomes bob, the card's account.
        checkPin("700100", "bobpw");
        waitFor(() -> "Your pin is successfully changed.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(recharge.get(0).getBooleanExtra("CHECK_PIN_VALIDITY", false));
        assertEquals("bob", prefs().getString("username", ""));
        // The same PIN with a wrong pass fails; the second recharge broadcast must carry false,
        // and its default of true makes a missing extra fail too.
        checkPin("700100", "wrong");
        waitFor(() -> "Pin information is not valid. Please check.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(recharge.get(1).getBooleanExtra("CHECK_PIN_VALIDITY", true));
    }

    @Test
    public void backOnSignupAsksAndYesExitsTheApp() throws Exception {
        List<Intent> splash = record("splash_intent");
        // No service is created here, since the back key and its dialog need only the activity.
        SignupActivityWithSMS screen = Robolectric.buildActivity(SignupActivityWithSMS.class).setup().get();
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling delivers the splash broadcast posted by the Yes button; it must carry "exit", and
        // the screen must be finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.get(0).hasExtra("exit"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void signupRequestsStopWhenTheTimerEndsWithoutAnAck() throws Exception {
        SignupActivityWithSMS screen = smsSignupScreen();
        ((CheckBox) screen.findViewById(R.id.terms_checkbox)).setChecked(true);
        screen.onSignUp(null); // the SMS is never delivered
        // 45 seconds of looper time cover the 15-second step after sending and then the repeated
        // requests; the real sleep gives those requests time to reach the switch log before
        // counting.
        idleFor(15 + 30);
        Thread.sleep(1000);
        int requests = count("SIGNUP 100 without a number");
        // At least five signup requests are expected within that span.
        assertTrue(requests >= 5);
        // Another 30 seconds must add no request, which shows the timer has stopped them, and the
        // resend button must be visible.
        idleFor(30);
        Thread.sleep(300);
        assertEquals(requests, count("SIGNUP 100 without a number"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.resend).getVisibility());
    }

    @Test
    public void refusedPinVerificationEndsInSignupFailed() throws Exception {
        SignupActivityWithSMS screen = smsSignupScreen();
        ((CheckBox) screen.findViewById(R.id.terms_checkbox)).setChecked(true);
        screen.onSignUp(null); // no SMS ack: the signup requests repeat until the PIN comes
        // 18 seconds pass the 15-second step, so the signup requests are already repeating when
        // the PIN arrives.
        idleFor(15 + 3);
        List<Intent> signup = record("com.elvalio.itelmobiledialer.signupintent");
        // A username and the PIN 0000 are stored, then a pin_received broadcast is sent, as the
        // switch would; the switch refuses that PIN.
        prefs().edit().putString("username", "971501112255").putString("TEMP_PIN", "0000").commit();
        send("com.elvalio.itelmobiledialer.signupintent", "requesttype", "pin_received");
        waitFor(() -> signup.stream().anyMatch(i -> "failed".equals(i.getStringExtra("requesttype"))));
        // Two more seconds let the failure toast show.
        idleFor(2);
        assertEquals(screen.getString(R.string.signup_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.resend).getVisibility());
        settle();
        // Counts are taken after the failure; 20 more seconds must add neither PIN checks nor
        // signup requests.
        int requests = count("SIGNUP PIN refused");
        int signups = count("SIGNUP 100 without a number");
        idleFor(20);
        settle();
        assertEquals(requests, count("SIGNUP PIN refused"));
        assertEquals(signups, count("SIGNUP 100 without a number"));
    }

    /** Leaving the screen while the SMS awaits its answer: no signup request follows. */
    @Test
    public void leavingTheScreenEndsThePendingSignup() throws Exception {
        service("op_code", "5678").create();
        waitFor(() -> SIPProvider.providerStarted);
        ActivityController<SignupActivityWithSMS> screen = Robolectric.buildActivity(SignupActivityWithSMS.class).setup();
        ((CheckBox) screen.get().findViewById(R.id.terms_checkbox)).setChecked(true);
        screen.get().onSignUp(null);
        // The activity is destroyed right after onSignUp, so 45 seconds later no signup request
        // must have been logged.
        screen.destroy();
        idleFor(15 + 30);
        settle();
        assertEquals(0, count("SIGNUP 100 without a number"));
    }
}

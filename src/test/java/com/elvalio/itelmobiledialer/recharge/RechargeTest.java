/*
 * Drives the recharge form of MorePageActivity against web servers started and stopped through
 * TestServers' static helpers. WebStubs sets which cards are paid and how many fresh nonces the
 * server hands out. Each test types a card, taps recharge, and reads back the message of the
 * dialog that follows the progress dialog. alice's credentials are stored after the activity is
 * built. statusToMessage stops the servers itself and tells tearDown so through the running flag.
 */
package com.elvalio.itelmobiledialer.recharge;

import static com.elvalio.itelmobiledialer.TestServers.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.dialer.MorePageActivity;
import com.elvalio.mobiledialer.hellopak_46013.R;
import com.elvalio.stubs.WebStubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    private MorePageActivity more;
    /**
     * Cleared when a test has already stopped the servers, so tearDown does not stop them a second
     * time.
     */
    private boolean running = true;

    @Before
    public void setUp() throws Exception {
        start();
        more = Robolectric.buildActivity(MorePageActivity.class).setup().get();
        prefs().edit().putString("username", "alice").putString("password", "alicepw").commit();
    }

    @After
    public void tearDown() throws Exception {
        if (running) {
            stop();
        }
    }

    /** The more tab's recharge: a paid card succeeds and Ok re-registers; an unpaid card is a payment failure. */
    @Test
    public void rechargeByCard() throws Exception {
        List<Intent> gui = record("com.elvalio.itelmobiledialer.dialerguiintent");
        WebStubs.markCardPaid("1000200030004000");
        assertEquals("Recharge Successful", recharge("1000200030004000"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing Ok on the success dialog leads to a dialerguiintent broadcast carrying
        // start_registration, caught by the recorder set up at the start of the test.
        waitFor(() -> gui.stream().anyMatch(i -> i.hasExtra("start_registration")));
        // Card 1000200030004001 was never marked paid, so the same flow ends in a payment failure.
        assertEquals("Recharge Failed, Payment Failure", recharge("1000200030004001"));
    }

    /** A new nonce from the server: the request goes once more with it, and no more than once. */
    @Test
    public void newNonceRetriedOnce() throws Exception {
        WebStubs.markCardPaid("1000200030004002");
        // One renewed nonce: the request is sent again with it, so the server counts two requests
        // for this card.
        WebStubs.renewNonces(1);
        assertEquals("Recharge Successful", recharge("1000200030004002"));
        assertEquals(2, count("WEB RECHARGE card=1000200030004002"));
        WebStubs.renewNonces(5);
        // With five renewals queued, the app still stops after its one retry: two requests again,
        // and no answer dialog, so recharge returns null.
        assertEquals(null, recharge("1000200030004001"));
        assertEquals(2, count("WEB RECHARGE card=1000200030004001"));
    }

    /** Status codes shown as their messages: unknown card, bad password, no server, a nonce answer without a body. */
    @Test
    public void statusToMessage() throws Exception {
        assertEquals("Recharge Failed, Invalid Information", recharge("999"));
        prefs().edit().putString("password", "wrong").commit();
        // The same unpaid card, but a wrong password is now stored, which gives the password
        // message instead.
        assertEquals("Recharge Failed, Invalid password", recharge("1000200030004001"));
        stop();
        running = false;
        assertEquals("Recharge Failed", recharge("1000200030004001"));
        // With the servers stopped, a bare socket on port 18080 of the loopback address answers
        // one connection with 204 and no body. Address reuse lets the bind succeed even if a
        // recently closed socket on that port is still in TIME_WAIT.
        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", 18080));
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    s.getOutputStream().write("HTTP/1.1 204 No Content\r\n\r\n".getBytes());
                } catch (IOException e) {
                    // closed with the test
                }
            }).start();
            assertEquals("Recharge Failed", recharge("1000200030004001"));
        }
    }

    /** Types the card on the more tab and taps recharge: the message of the answer, null when none is shown. */
    private String recharge(String card) throws Exception {
        ((EditText) more.findViewById(R.id.more_card_number)).setText(card);
        more.findViewById(R.id.more_recharge).performClick();
        // Fetched right after the click: the progress dialog shown while the request runs.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // If the last shown dialog is still the progress dialog, no answer dialog appeared and the
        // result is null; otherwise the answer is an AlertDialog whose message is returned.
        Dialog last = shown.get(shown.size() - 1);
        return last == progress ? null : shadowOf((AlertDialog) last).getMessage().toString();
    }
}

/*
 * Checks both directions between the dialpad tab and the app. Key presses on ITelMobileDialerGUI
 * should produce exactly one startcall broadcast on the dialerguiintent action. Status values
 * pushed through DialerService's update methods should appear on both the dialpad and
 * RootActivity. The dialpad is built as a child of the root, and a local receiver records every
 * startcall extra.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.hellopak_46013.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DialpadTest {

    /** Keys and call send startcall; the service's status, balance, operator, registration reach dialpad and root. */
    @Test
    public void dialpad() {
        // With the splash flag off, setup builds the main layout, so registration_status exists
        // for the check at the end.
        RootActivity.splashFlag = false;
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        ActivityController<ITelMobileDialerGUI> c = Robolectric.buildActivity(ITelMobileDialerGUI.class);
        // The root is set as parent before setup, as the TabHost would do.
        shadowOf(c.get()).setParent(root);
        ITelMobileDialerGUI pad = c.setup().get();
        List<String> calls = new ArrayList<>();
        LocalBroadcastManager.getInstance(pad).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("startcall")) {
                    calls.add(intent.getStringExtra("startcall"));
                }
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        // The sequence 1, 2, *, # and 0 followed by delete removes the trailing 0. A single call
        // then leaves exactly one entry, "12*#".
        for (int key : new int[]{R.id.key_1, R.id.key_2, R.id.key_star, R.id.key_hash, R.id.key_0}) {
            pad.findViewById(key).performClick();
        }
        pad.findViewById(R.id.dialpad_delete).performClick();
        pad.findViewById(R.id.dialpad_call).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[12*#]", calls.toString());

        // The service is created without being bound or started, and its update methods are called
        // directly. Idling then runs whatever delivery they posted to the main looper.
        ServiceController<DialerService> controller = Robolectric.buildService(DialerService.class).create();
        DialerService service = controller.get();
        service.updateOperatorName("Demo Operator");
        service.updateDisplayStatus("Registered");
        service.updateBalance("Balance: 12.50 USD");
        service.sendRegistrationImage(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Demo Operator", text(pad, R.id.dialpad_operator_name));
        assertEquals("Registered", text(pad, R.id.dialpad_status));
        assertEquals("Balance: 12.50 USD", text(pad, R.id.dialpad_balance));
        assertEquals("Balance: 12.50 USD", text(root, R.id.info));
        // getCreatedFromResId identifies the drawable resource behind the background, so the check
        // confirms the active image was applied on both screens.
        assertEquals(R.drawable.active, shadowOf(pad.findViewById(R.id.dialpad_registration_image).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.active, shadowOf(root.findViewById(R.id.registration_status).getBackground()).getCreatedFromResId());
        controller.destroy();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}

/*
 * Robolectric checks what the Firebase Analytics calls log: "FA" is made loggable at verbose
 * level, and ShadowLog messages on that tag are counted by prefix. After three AnalyticsHelper
 * calls, the test idles the main looper until the custom event appears. It then checks that each
 * user property was set exactly once and that the event's bundle starts with the opcode and the
 * app version.
 */
package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Log;

import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsHelperTest {

    /** The four user properties are set once; opcode, event, event with params (S prefix on SILVER) reach Firebase. */
    @Test
    public void analytics() throws Exception {
        // Without verbose logging on "FA", the Firebase messages would not be kept, and every
        // count would be zero.
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        app.getSharedPreferences("MobileDialer", 0).edit().putString("op_code", "1234").commit();
        // SILVER holds only during the three calls and is set back to EXPRESS afterward, so other
        // tests see the usual dialer.
        DialerService.dialer = DialerService.Dialer.SILVER;
        AnalyticsHelper.getInstance(app).logOpcode("S1234");
        AnalyticsHelper.getInstance(app).logEvent("call_made");
        AnalyticsHelper.getInstance(app).logEventWithParams("recharge", new EventParam("card", "x"));
        DialerService.dialer = DialerService.Dialer.EXPRESS;
        // Up to 100 rounds of 50 ms (about 5 seconds) idle the looper until the recharge event is
        // logged.
        for (int i = 0; i < 100 && count("Logging event (FE): recharge") == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Each property must be set exactly once, even though getInstance is called three times.
        for (String p : new String[]{"network_type, Other Network", "app_version, 4.1.5", "stun_version", "release_type, RELEASE",
                "opcode, S1234", "_id, call_made"}) {
            assertEquals(p, 1, count("Setting user property (FE): " + p));
        }
        // The event's bundle must begin with opcode=S1234 and then app_version=4.1.5, ahead of the
        // "card" parameter.
        assertEquals(1, count("Logging event (FE): recharge, Bundle[{opcode=S1234, app_version=4.1.5"));
    }

    private static long count(String prefix) {
        return ShadowLog.getLogsForTag("FA").stream().filter(l -> l.msg.startsWith(prefix)).count();
    }
}

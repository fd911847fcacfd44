/*
 * Drives the settings screen from provisioning data and stored choices, then follows a language
 * change through to a process restart. Call-through details come from a serialized StunInfo kept
 * in an app file named after the stored operator code. A choice made on one SettingsActivity is
 * seen by a freshly built one. Picking a new language schedules an alarm for RootActivity and then
 * exits with status 0.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.mobiledialer.hellopak_46013.R;

import java.io.ObjectOutputStream;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsLanguageTest {

    /** Call-through rows follow the provisioning, "always ask" hides the Wi-Fi / mobile rows and stays, a new language restarts the app. */
    @Test
    public void settings() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("MobileDialer", 0);
        // The operator code chooses the file read below: "4321" leads to "STUN_INFO_4321".
        prefs.edit().putString("op_code", "4321").commit();
        StunInfo stun = new StunInfo();
        stun.CALLTHROUGH = true;
        stun.DID_AUTHENTICATION_TYPE = 1;
        // Written before the activity is built, so its setup reads CALLTHROUGH true and
        // DID_AUTHENTICATION_TYPE 1; with these values the PIN row shows and the password row is
        // hidden.
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("STUN_INFO_4321", 0))) {
            out.writeObject(stun);
        }
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.pinbar).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.passbar).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.wifionbar).getVisibility());
        settings.findViewById(R.id.always_ask_yes).performClick();
        assertEquals(View.GONE, settings.findViewById(R.id.wifionbar).getVisibility());
        // A second instance shows the choice was stored, not only applied to the first one's
        // views: its gonbar row starts hidden.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.gonbar).getVisibility());

        ((Spinner) settings.findViewById(R.id.language_select)).setSelection(1);
        // The spinner's selection callback runs from the main looper, so the looper is idled
        // before the restart dialog can be fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        // Turns System.exit into a SecurityException carrying the status, so the restart can be
        // observed without ending the test JVM. checkPermission allows everything else, including
        // the reset to null in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
            @Override public void checkPermission(Permission perm) { }
        });
        try {
            restart.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Reached only if pressing the positive button never called exit.
            throw new AssertionError("the app did not restart");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(1, prefs.getInt("language_iso_position", 0));
        // The restart is an alarm whose PendingIntent targets RootActivity, scheduled before the
        // exit and stored with the chosen language position 1.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(RootActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
    }
}

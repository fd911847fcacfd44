/*
 * Tests SettingsActivity against a MobileDialer prefs file that already holds op_code 1234, with
 * an empty STUN_INFO_1234 file present. Saving via the save menu item should copy the typed fields
 * into prefs and finish the screen, unless a required field is blank. The stored language position
 * should decide the locale of the next screen built. The auto-start choice should decide whether a
 * boot broadcast starts DialerService.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.hellopak_46013.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SharedPreferences prefs;
    private SettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        // a provisioned operator: op code stored and its STUN cache present
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0);
        // setUp runs before every test, so each test starts with this operator already stored.
        prefs.edit().putString("op_code", "1234").commit();
        // The file is created empty in the app's private storage (mode 0). Only its presence
        // matters here.
        FileOutputStream cache = RuntimeEnvironment.getApplication().openFileOutput("STUN_INFO_1234", 0);
        cache.close();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The language chosen in settings (position in language_list) is applied to the next screen. */
    @Test
    public void chosenLanguageIsApplied() {
        // The screen built in setUp shows that English applies when no language position is
        // stored.
        assertEquals("en", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Position 1 of language_list is expected to give French on the next screen built.
        prefs.edit().putInt("language_iso_position", 1).commit();
        // The default locale is saved and restored in finally, so French does not leak into later
        // tests in the same process.
        Locale before = Locale.getDefault();
        try {
            SettingsActivity next = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            assertEquals("fr", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void savedCredentialsLandInPrefs() {
        type(R.id.username, "alice");
        type(R.id.password, "alicepw");
        type(R.id.phone, "5550100");
        // Saving goes through the options menu item, the same path a user tap takes.
        shadowOf(activity).clickMenuItem(R.id.save);

        assertEquals("alice", prefs.getString("username", null));
        assertEquals("alicepw", prefs.getString("password", null));
        assertEquals("5550100", prefs.getString("phone", null));
        assertTrue(activity.isFinishing());
    }

    /** "Start when the phone starts": the boot starts the service with yes, and not with no. */
    @Test
    public void autostartChoiceStartsTheServiceAtBoot() {
        // The boot broadcast goes through the app's registered receivers. getNextStartedService
        // consumes what it returns, so the second check sees only what the second boot started.
        activity.findViewById(R.id.auto_start_yes).performClick();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DialerService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        activity.findViewById(R.id.auto_start_no).performClick();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void emptyPasswordIsRefused() {
        type(R.id.username, "alice");
        type(R.id.password, "");
        shadowOf(activity).clickMenuItem(R.id.save);

        // With an empty password, the refusal toast shows, neither field is written, and the
        // screen stays open.
        assertEquals(activity.getString(R.string.blank_user_pass_alert), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("username"));
        assertFalse(prefs.contains("password"));
        assertFalse(activity.isFinishing());
    }
}

/*
 * Exercises RootActivity's launch path in two situations. A plain launch with the splash flag on
 * should show the splash, start DialerService and store op_code. A launch carrying title, body and
 * link extras should add an unread message to MessageDatabase and start DialogActivity. Setting up
 * that dialog should mark the message read.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.elvalio.itelmobiledialer.dialogues.DialogActivity;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.hellopak_46013.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import data.local.db.messages.MessageDatabase;

@RunWith(RobolectricTestRunner.class)
public class RootActivityTest {

    /** Launched as from the launcher, the app shows its splash and starts its service. */
    @Test
    public void launchShowsSplashAndStartsService() {
        // The static flag persists across tests in the same process, so each test sets it first.
        RootActivity.splashFlag = true;
        RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(activity.findViewById(R.id.splash_bg_image_view));
        // While the splash shows, the tab layout is not inflated yet.
        assertNull(activity.findViewById(R.id.registration_status));
        assertEquals(DialerService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // Launching stores op_code as empty text rather than leaving it unset. A missing key would
        // return the null default here instead.
        assertEquals("", activity.getSharedPreferences("MobileDialer", 0).getString("op_code", null));
    }

    /** A push message opened with title, body and link is stored unread, shown, and read once shown. */
    @Test
    public void pushMessageIsStoredUnreadAndShown() {
        RootActivity.splashFlag = true;
        // The database is a shared instance that may already hold rows, so counts are compared
        // against the value read before launch.
        MessageDatabase messages = MessageDatabase.getInstance(RuntimeEnvironment.getApplication());
        int unread = messages.getUnreadCount();
        Intent open = new Intent().putExtra("title", "Offer").putExtra("body", "Half price today").putExtra("link", "http://example.org/");
        RootActivity activity = Robolectric.buildActivity(RootActivity.class, open).setup().get();
        assertEquals(unread + 1, messages.getUnreadCount());

        // Other activities may be started first, so intents are skipped until the DialogActivity
        // one appears.
        Intent shown = shadowOf(activity).getNextStartedActivity();
        while (!DialogActivity.class.getName().equals(shown.getComponent().getClassName())) {
            shown = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(DialogActivity.DialogType.MESSAGE_FROM_FCM, shown.getSerializableExtra("KEY_DIALOG_TYPE"));
        assertEquals("http://example.org/", shown.getStringExtra("KEY_DIALOG_LINK"));
        // Only setting up the dialog brings the unread count back to its earlier value.
        Robolectric.buildActivity(DialogActivity.class, shown).setup();
        assertEquals(unread, messages.getUnreadCount());
    }
}

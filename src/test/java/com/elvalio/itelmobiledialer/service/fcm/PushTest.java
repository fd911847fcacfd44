/*
 * Covers three push paths: the Firebase messaging service handling a message, RootActivity
 * receiving a pushed message while already running, and SplashScreen closing on a local broadcast.
 * The first two tests touch static state of the app, startedByPush and splashFlag, which they set
 * or reset themselves.
 */
package com.elvalio.itelmobiledialer.service.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SplashScreen;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import data.local.db.messages.MessageDatabase;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** A push wakes the service with got_push; its notification opens the app with title, body and link. */
    @Test
    public void pushWakesServiceAndOpensMessage() {
        // The title and body given under the gcm.n. keys come back as the title and body extras
        // checked below; link is passed through as its own extra.
        Bundle push = new Bundle();
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "Offer");
        push.putString("gcm.n.body", "Calls at half price");
        push.putString("link", "http://x.invalid/o");
        Robolectric.buildService(ReveFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));

        // The service starts DialerService with a got_push extra, and its static startedByPush
        // records that a push did the start.
        Intent wake = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DialerService.class.getName(), wake.getComponent().getClassName());
        assertTrue(wake.hasExtra("got_push"));
        assertTrue(ReveFirebaseMessagingService.startedByPush);
        // The notification's activity intent targets RootActivity and carries title, body and link
        // unchanged.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RootActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Offer|Calls at half price|http://x.invalid/o",
                open.getStringExtra("title") + "|" + open.getStringExtra("body") + "|" + open.getStringExtra("link"));
        // Reset, since the static flag would otherwise still be set in later tests in the same
        // process.
        ReveFirebaseMessagingService.startedByPush = false;
    }

    /** A push message reaching the open app (singleTop: onNewIntent) is stored unread and shown too. */
    @Test
    public void pushMessageToTheOpenAppIsStoredAndShown() {
        RootActivity.splashFlag = false;
        MessageDatabase messages = MessageDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The database is a shared instance that may already hold unread rows, so the check counts
        // from this baseline.
        int unread = messages.getUnreadCount();
        ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class).setup();
        // The second intent reaches the built activity through onNewIntent; its title and body
        // make it store exactly one unread message.
        root.newIntent(new Intent().putExtra("title", "Offer").putExtra("body", "Half price today"));
        assertEquals(unread + 1, messages.getUnreadCount());
        Intent shown;
        // Skips other activities started meanwhile until the DialogActivity intent, whose message
        // extra is the pushed body.
        do {
            shown = shadowOf(root.get()).getNextStartedActivity();
        } while (!DialogActivity.class.getName().equals(shown.getComponent().getClassName()));
        assertEquals("Half price today", shown.getStringExtra("KEY_DIALOG_MESSAGE"));
        Robolectric.buildActivity(DialogActivity.class, shown).setup(); // read once shown
    }

    /** SplashScreen on its own closes on splash_stop. */
    @Test
    public void splashClosesOnSplashStop() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        LocalBroadcastManager.getInstance(splash).sendBroadcast(new Intent("splash_intent").putExtra("splash_stop", ""));
        // LocalBroadcastManager delivers through the main looper, so it is idled before the finish
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }
}

package com.elvalio.itelmobiledialer.service.fcm;

import android.content.Intent;
import android.util.Log;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * A push wakes DialerService ("got_push": it re-registers), and a notification payload opens the
 * app with its title, body and link.
 */
public class ReveFirebaseMessagingService extends FirebaseMessagingService {
    // DialerService stops itself after the call that a push started
    public static boolean startedByPush = false;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("FirebaseMessaging", "push from " + remoteMessage.getFrom());
        // only a push that starts the service itself stops it again after its call
        if (DialerService.instance == null) {
            startedByPush = true;
        }
        Intent wake = new Intent(this, DialerService.class);
        wake.putExtra("got_push", "");
        startService(wake);

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            Intent open = new Intent(this, RootActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            open.putExtra("title", notification.getTitle());
            open.putExtra("body", notification.getBody());
            open.putExtra("link", remoteMessage.getData().get("link"));
            startActivity(open);
        }
    }

    @Override
    public void onNewToken(String token) {
        getSharedPreferences("MobileDialer", MODE_PRIVATE).edit().putString("gcm_registration_id", token).apply();
    }
}

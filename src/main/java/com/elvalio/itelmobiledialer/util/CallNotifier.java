/*
 * Builds and posts the dialer's notifications: missed call, message, incoming call, ongoing call
 * and the foreground-service notice. The show methods look up the contact's name and photo, store
 * icon, title, text and large icon in shared fields through setNotificationData, then build from
 * those fields, so each call overwrites what the previous one left. Each kind uses a fixed id
 * (10001 foreground, 10002 message, 10003 missed, 40006 incoming, 40007 ongoing), and posting
 * again under an id replaces the earlier notification. All builders use one channel named after
 * the package.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.hellopak_46013.R;

public class CallNotifier {
	/**
	 * Created on the first getInstance call without locking; later calls return it and ignore
	 * their context argument.
	 */
	private static CallNotifier instance;
	private Context context;

	/**
	 * Filled by setNotificationData or startForegroundNotification and read by whichever builder
	 * runs next.
	 */
	private int smallIcon;
	private String title;
	private Spannable text;
	private Bitmap largeIcon = null, defaultIcon;

	private NotificationManager notificationManager;

	private String channelId;

	private CallNotifier(Context context) {
		this.context = context;
		// Fallback image for contacts with no photo or when processing yields null.
		defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.person);

		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		channelId = this.context.getPackageName();
		// Notification channels exist only from Android O; on older versions the builders' channel
		// id has no effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(channelId, "Notification", NotificationManager.IMPORTANCE_DEFAULT);
			notificationChannel.setLightColor(Color.GREEN);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			if (this.notificationManager != null)
				this.notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	public static CallNotifier getInstance(Context context) {
		if (instance == null) {
			instance = new CallNotifier(context);
		}
		return instance;
	}

	public void showMissedCallNotification(String phoneNumber) {
		String name = ContactInfoHelper.getContactName(context, phoneNumber);
		Bitmap contactImage = ContactInfoHelper.getContactPhoto(context, phoneNumber);
		// A missing photo is replaced by the default before processing, and a null result from
		// processing falls back to the default again on the next line.
		contactImage = ContactInfoHelper.processContactImage(contactImage == null ? defaultIcon : contactImage);
		setNotificationData(R.drawable.favicon, context.getString(R.string.missed_call), name != null ? name : phoneNumber, contactImage == null ? defaultIcon : contactImage);
		// Type 1 marks the launcher intent as a missed call and gives it request code 10003.
		notificationManager.notify(10003, buildNotification(1));
	}

	public void showRunningCallNotification(String phoneNumber) {
		String name = ContactInfoHelper.getContactName(context, phoneNumber);
		Bitmap contactImage = ContactInfoHelper.getContactPhoto(context, phoneNumber);
		contactImage = ContactInfoHelper.processContactImage(contactImage == null ? defaultIcon : contactImage);
		// Unlike the missed-call path, a null processed image is passed through here, and the
		// builder then skips the large icon.
		setNotificationData(R.drawable.favicon, name != null ? name : phoneNumber, context.getString(R.string.ongoing_call), contactImage);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
		Intent mainActivityIntent = new Intent(context, CallFrameGUIActivity.class);
		Intent cancelIntent = new Intent(context, CallFrameGUIActivity.class);

		mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		mainActivityIntent.putExtra("app.intent.running_call", "accept");
		// Both intents target the same activity and differ only in an extra, which PendingIntent
		// matching ignores; the separate request codes 1006 and 1007 keep them apart, so
		// FLAG_UPDATE_CURRENT does not make one overwrite the other's extra.
		PendingIntent mainActivityPendingIntent = PendingIntent.getActivity(context, 1006, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		cancelIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		cancelIntent.putExtra("app.intent.running_call", "dismiss");
		PendingIntent cancelIntentPendingIntent = PendingIntent.getActivity(context, 1007, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		if (largeIcon != null) {
			builder.setLargeIcon(largeIcon);
		}
		builder.setSmallIcon(smallIcon);
		builder.setContentTitle(title);
		builder.setContentText(text);
		// The button labelled button_cancel sends the dismiss extra, while tapping the body sends
		// accept.
		builder.addAction(R.drawable.ic_end_call, context.getString(R.string.button_cancel), cancelIntentPendingIntent);
		// Ongoing keeps the user from swiping it away, and only-alert-once lets it be reposted
		// under 40007 without alerting again.
		builder.setOngoing(true);
		builder.setContentIntent(mainActivityPendingIntent);
		builder.setOnlyAlertOnce(true);
		builder.setColor(context.getResources().getColor(R.color.appGreen));
		// A one-element pattern of zero gives a delay and no vibration segment.
		builder.setVibrate(new long[]{0});
		builder.setPriority(Notification.PRIORITY_LOW);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setCategory(Notification.CATEGORY_CALL);
		}
		NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
		bigStyle.setBigContentTitle(title);
		bigStyle.bigText(text);
		builder.setStyle(bigStyle);
		Notification notification = builder.build();
		notification.defaults |= Notification.DEFAULT_LIGHTS;

		notificationManager.notify(40007, notification);
		Log.d("robin", "CustomNotification showRunningCallNotification() end");
	}

	// type 0 is a message notification, anything else a missed call; each type has its own request code, and its extras
	// replace those of an earlier PendingIntent of the same type
	private Notification buildNotification(int type) {
		// SINGLE_TOP with CLEAR_TOP reuses an existing RootActivity, closing activities above it,
		// rather than stacking a new one.
		Intent launcherIntent = new Intent(context, RootActivity.class);
		launcherIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (type == 0) {
			launcherIntent.putExtra("hi", "im");
		}
		else {
			launcherIntent.putExtra("missed", "missed");
		}

		// Type 0 gives request code 10002 and type 1 gives 10003, the same numbers as the message
		// and missed-call notification ids.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 10002 + type, launcherIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
		// Both branches set the same fields; the large icon is added only when one is present.
		if (largeIcon != null) {
			builder.setContentIntent(pendingIntent);
			builder.setLargeIcon(largeIcon);
			builder.setSmallIcon(smallIcon);
			builder.setContentTitle(title);
			builder.setContentText(text);
			builder.setTicker(title + " : " + text);
			builder.setColor(context.getResources().getColor(R.color.appGreen));
			builder.setLights(Color.GREEN, 500, 500);

		}
		else {
			builder.setContentIntent(pendingIntent);
			builder.setSmallIcon(smallIcon);
			builder.setContentTitle(title);
			builder.setContentText(text);
			builder.setTicker(title + " : " + text);
			builder.setColor(context.getResources().getColor(R.color.appGreen));
			builder.setLights(Color.GREEN, 500, 500);
		}
		Notification notification = builder.build();
		// Sound, vibration and lights are added after build; auto-cancel removes the notification
		// when it is tapped.
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		return notification;
	}

	/**
	 * Overwrites all four shared fields; the text is run through TextFormatter.format into a
	 * Spannable before any builder reads it.
	 */
	private void setNotificationData(int smallIcon, String title, String text, Bitmap largeIcon) {
		this.smallIcon = smallIcon;
		this.title = title;
		this.largeIcon = largeIcon;
		this.text = TextFormatter.format(context, text);
	}

	public void cancelMissedCallNotification() {
		notificationManager.cancel(10003);
	}

	/**
	 * Resets the shared fields to the app name and a fixed text with no large icon, so a show
	 * call's values do not carry into it, then promotes the given service to the foreground under
	 * id 10001.
	 */
	public void startForegroundNotification(Service service) {
		String tickerText = context.getString(R.string.app_name);

		smallIcon = R.drawable.favicon;
		title = tickerText;
		largeIcon = null;
		text = TextFormatter.format(context, "Application Running");

		Intent mainActivityIntent = new Intent(context, RootActivity.class);
		mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		PendingIntent mainActivityPendingIntent = PendingIntent.getActivity(context, 0, mainActivityIntent, 0);
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
		builder.setContentIntent(mainActivityPendingIntent);
		builder.setSmallIcon(smallIcon);
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setColor(context.getResources().getColor(R.color.appGreen));
		builder.setLights(Color.GREEN, 500, 500);
		Notification notification = builder.build();
		// The ongoing-event flag keeps the notice from being swiped away.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		service.startForeground(10001, notification);

	}

	public void cancelRunningCallNotification() {
		notificationManager.cancel(40007);
	}

	public void showMessageNotification(String from, String message) {
		String name = ContactInfoHelper.getContactName(context, from);
		Bitmap contactImage = ContactInfoHelper.getContactPhoto(context, from);
		contactImage = ContactInfoHelper.processContactImage(contactImage == null ? defaultIcon : contactImage);
		// The message passes through TextFormatter.format here and again inside
		// setNotificationData, since that method takes a plain string.
		setNotificationData(R.drawable.favicon, name != null ? name : from, TextFormatter.format(context, message).toString(), contactImage == null ? defaultIcon : contactImage);
		// Type 0 tags the launcher intent as a message and uses request code 10002.
		notificationManager.notify(10002, buildNotification(0));
	}

	/**
	 * Incoming-call notification under id 40006. dismissIntent carries dismiss and is paired
	 * with the button_cancel label; acceptIntent carries accept and is paired with the
	 * accept_button label.
	 */
	public void showIncomingCallNotification(String phoneNumber) {
		String name = ContactInfoHelper.getContactName(context, phoneNumber);
		Bitmap contactImage = ContactInfoHelper.getContactPhoto(context, phoneNumber);
		contactImage = ContactInfoHelper.processContactImage(contactImage == null ? defaultIcon : contactImage);

		// As with the ongoing call, a null processed image leaves the notification without a large
		// icon.
		setNotificationData(R.drawable.favicon, name != null ? name : phoneNumber, context.getString(R.string.incoming_call), contactImage);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
		Intent dismissIntent = new Intent(context, CallFrameGUIActivity.class);
		Intent acceptIntent = new Intent(context, CallFrameGUIActivity.class);

		dismissIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		dismissIntent.putExtra("app.intent.incoming_call", "dismiss");
		// Request codes 1005 and 1004 keep the dismiss and accept PendingIntents distinct, since
		// the intents differ only in their extra.
		PendingIntent cancelPendingIntent = PendingIntent.getActivity(context, 1005, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		acceptIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		acceptIntent.putExtra("app.intent.incoming_call", "accept");
		PendingIntent acceptPendingIntent = PendingIntent.getActivity(context, 1004, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		if (largeIcon != null) {
			builder.setLargeIcon(largeIcon);
		}
		builder.setSmallIcon(smallIcon);
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.addAction(R.drawable.ic_end_call, context.getString(R.string.button_cancel), cancelPendingIntent);
		builder.addAction(R.drawable.ic_call, context.getString(R.string.accept_button), acceptPendingIntent);
		// Tapping the body accepts the call, using the same PendingIntent as the accept button.
		builder.setContentIntent(acceptPendingIntent);
		builder.setOngoing(true);
		builder.setOnlyAlertOnce(true);
		builder.setColor(context.getResources().getColor(R.color.appGreen));
		Log.d("robin", "buildIncomingCallNotification()");
		builder.setPriority(Notification.PRIORITY_LOW);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setCategory(Notification.CATEGORY_CALL);
		}
		NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
		bigStyle.setBigContentTitle(title);
		bigStyle.bigText(text);
		builder.setStyle(bigStyle);

		Notification notification = builder.build();
		Log.d("robin", "buildIncomingCallNotification()");
		notificationManager.notify(40006, notification);
	}

	public void cancelIncomingCallNotification() {
		notificationManager.cancel(40006);
	}
}

/*
 * Builds the app's notifications. builder gives each one the launcher icon and, from Android O on,
 * the app's low-importance channel, creating that channel on every call. PENDING_FLAGS is shared
 * with the scan listener's infection notifications. showPersistentNotification posts the ongoing
 * notice that opens the main screen.
 */
package com.cymeren.android.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.cymeren.android.MSecureActivity;
import com.cymeren.android.R;

/**
 * The app's notifications: the ongoing one saying that the phone is protected.
 */
public class MSNotificationManager {

	private static final String CHANNEL_ID = "security";
	/**
	 * Infection notifications use id 2 with a text tag, so they never replace this one.
	 */
	private static final int PERSISTENT_NOTIFICATION_ID = 1;
	/**
	 * FLAG_IMMUTABLE exists from API 23; newer Android releases reject a PendingIntent that has no
	 * mutability flag.
	 */
	static final int PENDING_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT
			| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

	/**
	 * May be called from a worker thread.
	 */
	public static void showPersistentNotification(Context context) {
		Intent intent = new Intent(context, MSecureActivity.class);
		// Needed because the notification starts the activity from outside any existing activity
		// task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse and update the same
		// PendingIntent.
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PENDING_FLAGS);
		Notification notification = builder(context)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.scanner_phone_protected))
				.setContentIntent(pending).setOngoing(true).build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(PERSISTENT_NOTIFICATION_ID, notification);
	}

	/**
	 * A builder with the app icon, on the app's channel where channels exist.
	 */
	static Notification.Builder builder(Context context) {
		// Channels exist from Android O on, and there a notification must name one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Creating a channel whose id already exists is allowed, so this runs on every call
			// without duplicating the channel.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			return new Notification.Builder(context, CHANNEL_ID).setSmallIcon(R.drawable.ic_launcher);
		}
		return new Notification.Builder(context).setSmallIcon(R.drawable.ic_launcher);
	}
}

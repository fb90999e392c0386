/*
 * Receives the watcher's repeating alarm and the boot broadcast, reads the lock flag from the
 * app's preferences and, while that flag is set, restarts the detector service and relaunches the
 * lock screen activity in a new task.
 */
package com.cymeren.android.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.cymeren.android.utils.Constants;

/**
 * Woken by a repeating alarm while the phone is locked, and at boot: as long as "phone_locked" is
 * set it brings back DetectorService and the lock screen.
 */
public class LockScreenWatcher extends BroadcastReceiver {

	/**
	 * One minute in milliseconds: 60 × 1000 = 60000.
	 */
	private static final long INTERVAL = 60 * 1000;

	/**
	 * Request code 0 and flags 0, the same PendingIntent the unlock and the reset cancel.
	 */
	public static void schedule(Context context) {
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, LockScreenWatcher.class), 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Elapsed realtime with wakeup fires even while the device sleeps and ignores wall-clock
		// changes; the first firing comes one interval from now.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, pendingIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!context.getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE)
				.getBoolean(Constants.PREFS_PHONE_LOCKED, false)) {
			// When the phone is not locked nothing happens, at boot as well, so no alarm is
			// scheduled then.
			return;
		}
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			// Alarms do not survive a reboot, so the boot broadcast rebuilds the schedule;
			// ordinary firings need no rescheduling because the alarm repeats.
			schedule(context);
		}
		context.startService(new Intent(context, DetectorService.class));
		Intent lock = new Intent(context, LockScreenActivity.class);
		// A receiver's context has no activity task, so starting an activity from it requires a
		// new task.
		lock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(lock);
	}
}

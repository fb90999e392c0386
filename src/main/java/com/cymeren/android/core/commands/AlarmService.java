/*
 * Alarm is prepared once per service instance in onCreate, started from onStartCommand and stopped
 * in onDestroy, so the service's creation and destruction bracket the sound.
 */
package com.cymeren.android.core.commands;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cymeren.android.R;

/**
 * Sounds the app's alarm while it runs; stopping the service stops the alarm. Each start sounds
 * the alarm for its full duration unless it sounds already: each lock screen relaunch calls
 * startService again.
 */
public class AlarmService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		Alarm.init(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This check keeps repeated start requests from restarting the sound from the beginning.
		if (!Alarm.isOn()) {
			Alarm.start(R.raw.alarm);
		}
		// Uses the superclass's start mode; the service sets no restart policy of its own.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		Alarm.stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound.
		return null;
	}
}

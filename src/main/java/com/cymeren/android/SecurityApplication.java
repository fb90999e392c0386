/*
 * Runs once per process, before any screen. The SDK parts are initialized first, then the app-wide
 * listener gets its context and is registered for scan and update events, and finally the remote
 * commands are restored from the stored switches.
 */
package com.cymeren.android;

import android.app.Application;

import com.telnolin.android.databaseupdates.IkarusDatabaseUpdater;
import com.telnolin.android.malwaredetection.IkarusMalwareDetection;
import com.telnolin.android.smsblacklist.IkarusSmsBlacklist;
import com.cymeren.android.core.MSecureScanListener;

/**
 * The app's start: hands the application context to the SDK parts whose calls take none,
 * registers the app-wide scan and update listener, and registers the remote commands.
 */
public class SecurityApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Initialized before any listener or command is handed to the SDK below.
		IkarusMalwareDetection.initialize(this);
		IkarusSmsBlacklist.initialize(this);
		MSecureScanListener scanListener = MSecureScanListener.getInstanse();
		// The listener needs a context before its first callback, so it is initialized before
		// being registered.
		scanListener.initialize(this);
		IkarusMalwareDetection.registerScanListener(scanListener);
		IkarusDatabaseUpdater.registerListener(scanListener);
		// Restores the set of registered commands from the stored switches at every process start.
		TheftProtection.registerCommands(this);
	}
}

/*
 * Runs a background thread that polls the top running task every 200 ms and passes its package and
 * short activity name to an ActivityStartingHandler. Each start command interrupts any earlier
 * thread and starts a fresh one. START_STICKY asks the system to restart the service after it is
 * killed. The thread reference is static, so service instances share it, and onDestroy interrupts
 * it. Binding returns null.
 */
package com.cymeren.android.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

public class DetectorService extends Service {
	public static final String ACTION_DETECTOR_SERVICE = "com.gueei.detector.service";
	private static Thread mThread;
	
	@Override
	public void onDestroy() {
		mThread.interrupt();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		return START_STICKY;	
	}
	
	/**
	 * The intent is not read, so every start command, including a sticky restart with a null
	 * intent, just restarts monitoring.
	 */
	private void handleCommand(Intent intent) {
		startMonitorThread((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
	}
	
	private void startMonitorThread(ActivityManager am) {
		
		// Interrupting the old thread ends its loop, either at the isInterrupted check or through
		// the InterruptedException from sleep, so only one thread keeps polling.
		if(mThread != null) {
			mThread.interrupt();
		}
		
		// The handler is built here on the caller's thread, which for a service callback is the
		// main thread, so its Handler posts toasts to the main looper.
		mThread = new MonitorThread(new ActivityStartingHandler(this));
		mThread.start();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	// Helper Classes:
	private class MonitorThread extends Thread {
		ActivityStartingListener mListener;
		
		public MonitorThread(ActivityStartingListener listener) {
			this.mListener = listener;
		}

		//////////////////////////
		// PSEUDOCODE FOR THREAD:
		//////////////////////////
		// 1) sleep 200 milisecs
		// 2) get the current running app's package name.
		// 3) get the current foreground activity's name.
		// 4) pass both to the listener.
		// 5) repeat until interrupted.
		
		@Override
		public void run() {			
			while (!this.isInterrupted()) {
				try {
					sleep(200);
					String foregroundTaskPackageName = null;
					String foregroundTaskActivityName = null;
					ActivityManager.RunningTaskInfo foregroundTaskInfo = null;
					PackageInfo foregroundAppPackageInfo = null;
					ActivityManager mActivityManager = (ActivityManager) DetectorService.this.getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
					foregroundTaskInfo = mActivityManager.getRunningTasks(1).get(0);
					foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();
					PackageManager pm = DetectorService.this.getBaseContext().getPackageManager();
					foregroundTaskActivityName = foregroundTaskInfo.topActivity.getShortClassName();
					// The lookup confirms the package is still installed; if it is gone, this
					// iteration is skipped and polling continues.
					try{
						foregroundAppPackageInfo = pm.getPackageInfo(foregroundTaskPackageName, 0);
					} catch (PackageManager.NameNotFoundException e){
					    e.printStackTrace();
					    continue;
					}
					if (this.mListener != null) {
						this.mListener.onActivityStarting(foregroundAppPackageInfo.packageName, foregroundTaskActivityName);
					}
				} catch (InterruptedException e) {
					// Setting the interrupted flag again:
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
	};

}

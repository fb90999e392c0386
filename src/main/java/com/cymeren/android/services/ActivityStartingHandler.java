/*
 * Reacts to each foreground activity reported by the monitor thread. Unless it is this app's lock
 * screen or an emergency dialer, it starts LockScreenActivity as a new home-category task and
 * posts a full-screen toast through a Handler. The constructor must run on a thread with a Looper,
 * because the Handler binds to the thread that creates it, and the toast then shows there rather
 * than on the polling thread. Calls are serialized by synchronizing on the handler instance.
 */
package com.cymeren.android.services;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.List;

// attached to the monitor thread; puts the lock screen back over
// any other foreground activity

public class ActivityStartingHandler implements ActivityStartingListener{
	
	/**
	 * Compared with short class names as reported by the monitor thread, which are relative to the
	 * owning package.
	 */
	private static final String LOCKSCREEN_ACTIVITY = ".services.LockScreenActivity";
	private static final String EMERGENCY_ACTIVITY = ".EmergencyDialer";

	private ActivityManager mAm;
	private Context mContext;
	private Handler handler;
	
	private String lastRunningPackage;
	
	public ActivityStartingHandler(Context context) {
		this.mContext = context;
		this.handler = new Handler();
		this.mAm = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
		this.lastRunningPackage = getRunningPackage();
	}
		
	private String getRunningPackage(){ // returns null if no task is running
		// Asks for at most one task; entry 0 is the task on top.
		List<ActivityManager.RunningTaskInfo> infos = mAm.getRunningTasks(1);
		String runningPackage;
		if(infos.size()<1){
			runningPackage = null;
		}
		else {
			ActivityManager.RunningTaskInfo info = infos.get(0);
			runningPackage = info.topActivity.getPackageName();
		}
		return runningPackage;
	}
	
	@Override
	public void onActivityStarting(String packageName, String activityName) {
		synchronized (this) {
		
			// This app's other screens are covered too, so none of them can be reached while the
			// lock screen is meant to be up.
			if(packageName.equals(mContext.getPackageName())) {
				if(activityName.equals(LOCKSCREEN_ACTIVITY) || activityName.equals(EMERGENCY_ACTIVITY) ) {
					return;
				}
				
				// BLOCK ANY OTHER OF OUR ACTIVITES:
				blockActivity(packageName, activityName);
				return;
			}	
			// An emergency dialer from another package is let through. Every other foreground
			// activity clears the emergency flag, so LockScreenActivity.onStop relaunches itself
			// again.
			if(activityName.equals(EMERGENCY_ACTIVITY)){
				return;
			}
			LockScreenActivity.emergencyActivityStarted = false;
				
			blockActivity(packageName, activityName);
				
			lastRunningPackage = packageName;
			}
	}
	
	private void blockActivity(final String packageName, final String activityName) {
			
			Intent intent = new Intent(mContext, LockScreenActivity.class);
			// NEW_TASK is needed because the context here is a service, not an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
			mContext.startActivity(intent);
			handler.post(new LockToastRunnable(mContext));
		}
}

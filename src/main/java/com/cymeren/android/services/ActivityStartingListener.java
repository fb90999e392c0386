/*
 * Callback receiving the package and short activity name of the foreground activity.
 */
package com.cymeren.android.services;

public interface ActivityStartingListener {
	void onActivityStarting(String packageName, String activityName);
}

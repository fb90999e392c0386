/*
 * Static helpers that name this receiver as the app's device-administrator component, and check or
 * drop its admin status through DevicePolicyManager.
 */
package com.cymeren.android.core;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * The app's device administrator (policies in res/xml/device_admin.xml).
 */
public class AdminReceiver extends DeviceAdminReceiver {

	private static DevicePolicyManager getPolicyManager(Context context) {
		return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	public static ComponentName getComponentName(Context context) {
		// The check and the removal both use this component name, so they always address this
		// receiver.
		return new ComponentName(context, AdminReceiver.class);
	}

	public static boolean isDeviceAdmin(Context context) {
		return getPolicyManager(context).isAdminActive(getComponentName(context));
	}

	public static void deactivate(Context context) {
		getPolicyManager(context).removeActiveAdmin(getComponentName(context));
	}
}

// Stand-in for the SDK's com.telnolin.android.theftprotection.IkarusDeviceAdminstratorControl:
// whether this app's package holds an active device administrator, and releasing it.
package com.telnolin.android.theftprotection;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class IkarusDeviceAdminstratorControl {

	private IkarusDeviceAdminstratorControl() {
	}

	private static DevicePolicyManager manager(Context context) {
		return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	private static List<ComponentName> appAdmins(Context context) {
		List<ComponentName> result = new ArrayList<ComponentName>();
		List<ComponentName> admins = manager(context).getActiveAdmins();
		if (admins != null) {
			for (ComponentName admin : admins) {
				if (admin.getPackageName().equals(context.getPackageName())) {
					result.add(admin);
				}
			}
		}
		return result;
	}

	public static boolean isAppDeviceAdministrator(Context context) {
		return !appAdmins(context).isEmpty();
	}

	public static void removeAppAsDeviceAdministrator(Context context) {
		for (ComponentName admin : appAdmins(context)) {
			manager(context).removeActiveAdmin(admin);
		}
	}
}

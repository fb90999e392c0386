// Stand-in for the SDK's com.telnolin.android.internal.theftprotection.LockScreenManifestChecker:
// fails when the app's manifest does not declare the lock screen activities as home screens.
package com.telnolin.android.internal.theftprotection;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.telnolin.android.theftprotection.IkarusLockScreen;

public final class LockScreenManifestChecker {

	private LockScreenManifestChecker() {
	}

	public static void checkManifest(Context context) {
		final Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		home.setPackage(context.getPackageName());
		final java.util.List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(
				home, PackageManager.MATCH_DISABLED_COMPONENTS);

		for (Class<?> clazz : new Class<?>[] { IkarusLockScreen.class,
				IkarusLockScreen.SelectionHelper.class }) {
			boolean declared = false;
			for (ResolveInfo info : found) {
				declared |= clazz.getName().equals(info.activityInfo.name);
			}
			if (!declared) {
				throw new IllegalStateException("The AndroidManifest.xml must declare the activity "
						+ clazz.getName() + " with an intent filter for action MAIN and category HOME");
			}
		}
	}
}

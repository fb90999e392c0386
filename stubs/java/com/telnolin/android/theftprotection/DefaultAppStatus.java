// Stand-in for the SDK's com.telnolin.android.theftprotection.DefaultAppStatus: which activity,
// if any, the package manager prefers for the system action the Criteria describe.
package com.telnolin.android.theftprotection;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

final class DefaultAppStatus {

	enum Level {
		IKARUS_IS_DEFAULT, OTHER_APP_IS_DEFAULT, NO_DEFAULT
	}

	private Level level = Level.NO_DEFAULT;
	private String otherActivity = null;

	DefaultAppStatus(Context context, Criteria criteria) {
		final List<IntentFilter> filters = new ArrayList<IntentFilter>();
		final List<ComponentName> components = new ArrayList<ComponentName>();
		context.getPackageManager().getPreferredActivities(filters, components, null);

		final ComponentName ikarus = new ComponentName(context, criteria.doGetIkarusActivityClass());
		for (int i = 0; i < filters.size() && i < components.size(); i++) {
			if (criteria.isDesiredSystemActionImpl(filters.get(i))) {
				if (ikarus.equals(components.get(i))) {
					level = Level.IKARUS_IS_DEFAULT;
					otherActivity = null;
					return;
				}
				level = Level.OTHER_APP_IS_DEFAULT;
				otherActivity = components.get(i).flattenToString();
			}
		}
	}

	Level getLevel() {
		return level;
	}

	/** The preferred other activity in ComponentName.flattenToString form, or null. */
	String getOtherActivity() {
		return otherActivity;
	}

	static abstract class Criteria {
		protected abstract boolean isDesiredSystemActionImpl(IntentFilter filter);

		protected abstract Class<? extends Activity> doGetIkarusActivityClass();
	}
}

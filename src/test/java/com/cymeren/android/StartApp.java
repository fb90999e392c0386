/*
 * Resolves the package's launcher activity, builds it and prints its visible view tree, then polls
 * for the activity it starts and prints that one too. Each tree line shows the view class, its
 * resource entry name when it has an id, and quoted text for text views. Children are indented by
 * two more spaces than their parent.
 */
package com.cymeren.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts the app from its launcher activity and prints what each screen shows, the
 * first one and the screen that it opens. Run: mvn -q -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The first match is taken as the launcher screen.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0).get(0);
		Activity screen = show(Class.forName(info.activityInfo.name), launcher);
		// Up to 100 checks 100 ms apart, about ten seconds; if the first screen starts nothing in
		// that time, only it is printed.
		for (int waited = 0; waited < 100; waited++) {
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) {
				show(Class.forName(next.getComponent().getClassName()), next);
				return;
			}
			Thread.sleep(100);
		}
	}

	private static Activity show(Class<?> cls, Intent intent) {
		@SuppressWarnings("unchecked")
		Activity activity = Robolectric.buildActivity((Class<Activity>) cls, intent).setup().get();
		System.out.println("== " + cls.getName());
		print(activity.findViewById(android.R.id.content), "");
		return activity;
	}

	private static void print(View view, String indent) {
		// A hidden or gone view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Views without an id have a non-positive id and print no name.
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}

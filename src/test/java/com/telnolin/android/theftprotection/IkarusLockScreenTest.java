package com.telnolin.android.theftprotection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.cymeren.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IkarusLockScreenTest {
	static IkarusLockScreen shown;
	static View unlock;

	public static class TestFrontend extends IkarusLockScreen.Frontend {
		@Override
		protected int doGetLayoutId(Context context) {
			return R.layout.lock_screen;
		}

		@Override
		protected void doSetEventHandlers(final IkarusLockScreen lockScreen) {
			shown = lockScreen;
			findViewInCustomLayout(lockScreen, R.id.emergency_call);
			unlock = findViewInCustomLayout(lockScreen, R.id.enter_password);
			unlock.setOnClickListener(v -> endLockScreen(lockScreen));
		}
	}

	@Test
	public void startShowsFrontendUntilItEndsTheLock() {
		Application app = RuntimeEnvironment.getApplication();
		assertFalse(IkarusLockScreen.shouldBeRestartedAfterBoot(app));
		IkarusLockScreen.start(app, TestFrontend.class, null);
		assertTrue(IkarusLockScreen.shouldBeRestartedAfterBoot(app));
		Intent intent = shadowOf(app).getNextStartedActivity();
		IkarusLockScreen first = Robolectric.buildActivity(IkarusLockScreen.class, intent).setup().get();
		assertSame(first, shown);
		assertNotNull(first.findViewById(R.id.password_edit_text));

		IkarusLockScreen.start(app, TestFrontend.class, null);
		assertNull(shadowOf(app).getNextStartedActivity());
		IkarusLockScreen again = Robolectric.buildActivity(IkarusLockScreen.class).setup().get();
		assertSame(again, shown);
		assertFalse(again.isFinishing());

		unlock.performClick();
		assertTrue(again.isFinishing());
		assertFalse(IkarusLockScreen.shouldBeRestartedAfterBoot(app));
	}

	@Test
	public void defaultLauncherFollowsPreferredActivities() {
		Application app = RuntimeEnvironment.getApplication();
		IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		assertFalse(IkarusLockScreen.isEnabled(app));
		app.getPackageManager().addPreferredActivity(home, 0, null,
				new ComponentName("com.example.home", "com.example.home.Launcher"));
		assertFalse(IkarusLockScreen.isEnabled(app));

		final boolean[] heard = { false };
		IkarusLockScreen.registerDefaultLauncherRequestListener(() -> heard[0] = true);
		IkarusLockScreen.requestToBeSetAsDefaultLauncher(app);
		assertTrue(heard[0]);
		assertTrue(shadowOf(app).getNextStartedActivity().hasExtra("fromPrepare"));

		app.getPackageManager().addPreferredActivity(home, 0, null,
				new ComponentName(app, IkarusLockScreen.class));
		assertTrue(IkarusLockScreen.isEnabled(app));
	}
}

package com.telnolin.android.theftprotection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;

import com.cymeren.android.R;

import java.time.Duration;
import java.util.Collections;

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
		assertFalse(first.isFinishing());

		unlock.performClick();
		assertTrue(first.isFinishing());
		assertFalse(IkarusLockScreen.shouldBeRestartedAfterBoot(app));

		// A later lock of the same process is kept on top like the first.
		shadowOf(app).clearNextStartedActivities();
		IkarusLockScreen.start(app, TestFrontend.class, null);
		IkarusLockScreen second = Robolectric.buildActivity(IkarusLockScreen.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertSame(second, shown);
		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.baseActivity = new ComponentName("com.example.other", "com.example.other.Main");
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(other));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(IkarusLockScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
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

/*
 * Robolectric tests of IkarusLockScreen: starting a lock persists a restart-after-boot flag and
 * opens the activity once. The frontend subclass supplies the layout and click handlers, and the
 * lock brings itself back when another app's task is on top. Further tests cover the emergency
 * call's wake lock, a second alarm replacing the first, and the default-launcher checks.
 * TestFrontend hands the built instance and its buttons to static fields, through which the tests
 * click.
 */
package com.telnolin.android.theftprotection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;

import com.cymeren.android.R;
import com.cymeren.android.core.commands.Alarm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IkarusLockScreenTest {
	/**
	 * The lock screen builds its frontend from the class given to start, so the test reaches the
	 * instance and buttons only through these fields, set anew on each build.
	 */
	static IkarusLockScreen shown;
	static View unlock;
	static View emergency;

	public static class TestFrontend extends IkarusLockScreen.Frontend {
		@Override
		protected int doGetLayoutId(Context context) {
			return R.layout.lock_screen;
		}

		@Override
		protected void doSetEventHandlers(final IkarusLockScreen lockScreen) {
			shown = lockScreen;
			emergency = findViewInCustomLayout(lockScreen, R.id.emergency_call);
			emergency.setOnClickListener(v -> startEmergencyCallActivity(lockScreen));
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

		// A second start while the first lock is up opens nothing and leaves the first running.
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
		otherAppOnTop(app);
		// Idling 200 ms of main-looper time lets the lock's timed check see the other task and
		// start the lock screen again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(IkarusLockScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	private static void otherAppOnTop(Application app) {
		// ActivityManager then reports one task whose base activity is in another package, the
		// case in which the lock starts itself again.
		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.baseActivity = new ComponentName("com.example.other", "com.example.other.Main");
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(other));
	}

	@Test
	public void lockPersistedBeforeRebootIsShownAgain() {
		Application app = RuntimeEnvironment.getApplication();
		IkarusLockScreen.start(app, TestFrontend.class, null);
		assertNotNull(shadowOf(app).getNextStartedActivity());
		// A new process holds no frontend in memory.
		ReflectionHelpers.setStaticField(IkarusLockScreen.class, "staticFrontendClassName", null);
		assertTrue(IkarusLockScreen.shouldBeRestartedAfterBoot(app));
		// With no frontend in memory, this start opens the activity again, where a start during a
		// shown lock opens nothing.
		IkarusLockScreen.start(app, TestFrontend.class, null);
		assertEquals(IkarusLockScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emergencyCallKeepsScreenOnUntilLockIsBackAndRotatedLockPollsOnce() {
		Application app = RuntimeEnvironment.getApplication();
		IkarusLockScreen.start(app, TestFrontend.class, null);
		ActivityController<IkarusLockScreen> c =
				Robolectric.buildActivity(IkarusLockScreen.class, shadowOf(app).getNextStartedActivity()).setup();
		emergency.performClick();
		// The emergency button starts the dialer and takes a wake lock that keeps the screen on.
		assertEquals("com.android.phone.EmergencyDialer.DIAL", shadowOf(app).getNextStartedActivity().getAction());
		PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
		assertTrue(screen.isHeld());
		// Coming back to the lock screen, seen as pause then resume, releases that wake lock.
		c.pause().resume();
		assertFalse(screen.isHeld());

		// After recreate two instances have existed; idling 100 ms must still give exactly one
		// relaunch, so the second read is null.
		c.recreate();
		otherAppOnTop(app);
		shadowOf(app).clearNextStartedActivities();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(IkarusLockScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void secondAlarmReplacesTheSoundingOne() {
		Application app = RuntimeEnvironment.getApplication();
		// Registers the alarm sound as 600000 ms (ten minutes) long, so the players can prepare it
		// and a one-minute alarm ends by its timer, not by the sound running out.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alarm), new ShadowMediaPlayer.MediaInfo(600000, 0));
		final List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((MediaPlayer p, ShadowMediaPlayer s) -> players.add(s));
		Alarm.init(app);
		// The latest wake lock after Alarm.init, which must no longer be held once the alarm ends.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		// 60000 ms is one minute; the second start ends the first player and sounds a new one.
		IkarusLockScreen.startWithAlarm(app, TestFrontend.class, null, 60000);
		IkarusLockScreen.startWithAlarm(app, TestFrontend.class, null, 60000);
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
		assertFalse(wakeLock.isHeld());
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
		// The listener must hear the request, and the started intent must carry the fromPrepare
		// extra.
		IkarusLockScreen.registerDefaultLauncherRequestListener(() -> heard[0] = true);
		IkarusLockScreen.requestToBeSetAsDefaultLauncher(app);
		assertTrue(heard[0]);
		assertTrue(shadowOf(app).getNextStartedActivity().hasExtra("fromPrepare"));

		app.getPackageManager().addPreferredActivity(home, 0, null,
				new ComponentName(app, IkarusLockScreen.class));
		assertTrue(IkarusLockScreen.isEnabled(app));
	}
}

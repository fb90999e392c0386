/*
 * Tests the lock and alarm commands, the lock screen and its watchers, reset by SMS, and password
 * creation. Commands are executed directly with a sender number. Their effects are read from
 * Robolectric's records of started activities and services, sent SMS, scheduled alarms, toasts and
 * media players, and the lock flag is read straight from the preferences file. Started activities
 * and services are queued, so each next or getNextStartedService call consumes one entry in start
 * order.
 */
package com.cymeren.android.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.cymeren.android.CreatePassword;
import com.cymeren.android.MSecureActivity;
import com.cymeren.android.R;
import com.cymeren.android.Sms;
import com.cymeren.android.core.commands.AlarmService;
import com.cymeren.android.core.commands.RemoteLockAlarmCommand;
import com.cymeren.android.core.commands.RemoteLockCommand;
import com.cymeren.android.utils.Prefs;
import com.telnolin.android.theftprotection.IkarusPassword;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LockTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private String next() {
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	private boolean locked() {
		// Reads the phone_locked flag from msecure_preferences directly, the same key the tests
		// set through Prefs.putBoolean.
		return app.getSharedPreferences("msecure_preferences", Context.MODE_PRIVATE).getBoolean("phone_locked", false);
	}

	private void enter(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void lockCommandShowsLockScreenStartsDetectorAndReplies() {
		// The two arguments are the success and failure reply texts; on success the sender gets
		// "locked".
		new RemoteLockCommand("locked", "fail").execute(app, "+15550001");
		assertTrue(locked());
		assertEquals(LockScreenActivity.class.getName(), next());
		assertEquals(DetectorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("+15550001", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("locked", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	@Test
	public void watcherBringsLockBackAtBootOnlyWhileLocked() {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Limited to the app's package so only its own receivers get the boot broadcast; while
		// unlocked it starts nothing and schedules no alarm.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(am).getNextScheduledAlarm());
		Prefs.putBoolean(app, "phone_locked", true);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LockScreenActivity.class.getName(), next());
		assertEquals(DetectorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// While locked, boot brings back the lock screen and the detector and schedules an alarm
		// repeating every 60000 ms.
		assertEquals(60000, shadowOf(am).getNextScheduledAlarm().getIntervalMs());
	}

	/** Runs an alarm command and the start of AlarmService that its lock screen asks for. */
	private Activity alarmCommand(ServiceController<AlarmService> service, int startId) {
		new RemoteLockAlarmCommand("alarm", "fail").execute(app, "+15550001");
		// The lock screen is built from the intent the command started, so it gets the same
		// extras.
		Activity lock = Robolectric.buildActivity(LockScreenActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// The detector must be started before AlarmService.
		assertEquals(DetectorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Robolectric does not run started services on its own, so the start is delivered by hand
		// with a new start id each time.
		service.startCommand(0, startId);
		return lock;
	}

	@Test
	public void eachAlarmCommandSoundsUntilTheRightPassword() {
		IkarusPassword.savePassword(app, "secret");
		// Gives the alarm sound a ten-minute length so it cannot end by itself within the minute
		// the test waits.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alarm), new ShadowMediaPlayer.MediaInfo(600000, 0));
		final List<ShadowMediaPlayer> players = new ArrayList<>();
		// Collects every player the service creates, in creation order.
		ShadowMediaPlayer.setCreateListener((MediaPlayer p, ShadowMediaPlayer s) -> players.add(s));
		ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class).create();
		alarmCommand(service, 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		// After one minute of main-looper time the first player has been released.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		Activity lock = alarmCommand(service, 2);
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
		// A further start while the second alarm is sounding creates no third player.
		service.startCommand(0, 3);
		assertEquals(2, players.size());
		// A wrong password only shows a toast; the right one finishes the lock screen and stops
		// AlarmService, whose destroy releases the player.
		enter(lock, R.id.password_edit_text, "wrong");
		lock.findViewById(R.id.enter_password).performClick();
		assertEquals("Wrong password.", ShadowToast.getTextOfLatestToast());
		assertFalse(lock.isFinishing());
		enter(lock, R.id.password_edit_text, "secret");
		lock.findViewById(R.id.enter_password).performClick();
		assertTrue(lock.isFinishing());
		assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
	}

	@Test
	public void lockScreenComesBackOverOtherActivityAndWhenHidden() {
		// Another package's activity starting brings the lock screen back and shows a toast.
		new ActivityStartingHandler(app).onActivityStarting("com.other", "X");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LockScreenActivity.class.getName(), next());
		assertNotNull(ShadowToast.getLatestToast());
		// Creating the lock screen schedules an alarm and starts no other activity; once it is
		// paused and stopped, it is started again.
		ActivityController<LockScreenActivity> c = Robolectric.buildActivity(LockScreenActivity.class).setup();
		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		assertNull(shadowOf(app).getNextStartedActivity());
		c.pause().stop();
		assertEquals(LockScreenActivity.class.getName(), next());
	}

	@Test
	public void resetFromTrustedNumberOnly() {
		Prefs.setTrustedNumber(app, "+15550001");
		IkarusPassword.savePassword(app, "secret");
		Prefs.putBoolean(app, "phone_locked", true);
		// A reset from any number other than the trusted one changes nothing; the text needs no
		// password.
		Sms.receive("+15550002", "reset");
		assertTrue(IkarusPassword.isPasswordSaved(app));
		assertTrue(locked());
		Sms.receive("+15550001", "reset");
		assertFalse(IkarusPassword.isPasswordSaved(app));
		assertFalse(locked());
		// From the trusted number, reset deletes the password, clears the lock flag and opens the
		// main menu.
		assertEquals(MSecureActivity.class.getName(), next());
	}

	@Test
	public void createPasswordRefusesUnequalEntries() {
		Activity a = Robolectric.buildActivity(CreatePassword.class).setup().get();
		enter(a, R.id.password, "abc");
		// Mismatching entries show password_mismatch and save nothing; after fixing the repeat,
		// saving sets RESULT_OK and stores the password.
		enter(a, R.id.password_repeat, "abd");
		a.findViewById(R.id.btn_save_password).performClick();
		assertEquals(app.getString(R.string.password_mismatch), ShadowToast.getTextOfLatestToast());
		assertFalse(IkarusPassword.isPasswordSaved(app));
		enter(a, R.id.password_repeat, "abc");
		a.findViewById(R.id.btn_save_password).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(IkarusPassword.equalsSavedPassword(app, "abc"));
	}
}

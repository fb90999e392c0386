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
import com.cymeren.android.core.commands.AlarmService;
import com.cymeren.android.core.commands.RemoteLockCommand;
import com.cymeren.android.utils.Prefs;
import com.telnolin.android.theftprotection.IkarusPassword;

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
		return app.getSharedPreferences("msecure_preferences", Context.MODE_PRIVATE).getBoolean("phone_locked", false);
	}

	private void enter(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void lockCommandShowsLockScreenStartsDetectorAndReplies() {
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
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(am).getNextScheduledAlarm());
		Prefs.putBoolean(app, "phone_locked", true);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LockScreenActivity.class.getName(), next());
		assertEquals(DetectorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(60000, shadowOf(am).getNextScheduledAlarm().getIntervalMs());
	}

	@Test
	public void alarmPlaysUntilTheRightPassword() {
		IkarusPassword.savePassword(app, "secret");
		Prefs.setAlarmState(app, true);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alarm), new ShadowMediaPlayer.MediaInfo(1000, 0));
		final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((MediaPlayer p, ShadowMediaPlayer s) -> player[0] = s);
		Activity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
		Intent alarm = shadowOf(app).getNextStartedService();
		assertEquals(AlarmService.class.getName(), alarm.getComponent().getClassName());
		ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class, alarm).create().startCommand(0, 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
		enter(lock, R.id.password_edit_text, "wrong");
		lock.findViewById(R.id.enter_password).performClick();
		assertEquals("Wrong password.", ShadowToast.getTextOfLatestToast());
		assertFalse(lock.isFinishing());
		enter(lock, R.id.password_edit_text, "secret");
		lock.findViewById(R.id.enter_password).performClick();
		assertTrue(lock.isFinishing());
		assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
	}

	@Test
	public void lockScreenComesBackOverOtherActivityAndWhenHidden() {
		new ActivityStartingHandler(app).onActivityStarting("com.other", "X");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LockScreenActivity.class.getName(), next());
		assertNotNull(ShadowToast.getLatestToast());
		ActivityController<LockScreenActivity> c = Robolectric.buildActivity(LockScreenActivity.class).setup();
		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		assertNull(shadowOf(app).getNextStartedActivity());
		c.pause().stop();
		assertEquals(LockScreenActivity.class.getName(), next());
	}

	private static String bcd(String digits) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < digits.length(); i += 2) {
			s.append(i + 1 < digits.length() ? digits.charAt(i + 1) : 'F').append(digits.charAt(i));
		}
		return s.toString();
	}

	/** SMS-DELIVER PDU from an international number, GSM 7-bit text. */
	private static byte[] pdu(String number, String text) {
		String hex = String.format("0004%02X91%s000042101000000000%02X", number.length(), bcd(number), text.length());
		byte[] ud = new byte[(text.length() * 7 + 7) / 8];
		for (int i = 0; i < text.length() * 7; i++) {
			ud[i / 8] |= (text.charAt(i / 7) >> (i % 7) & 1) << (i % 8);
		}
		byte[] out = new byte[hex.length() / 2 + ud.length];
		for (int i = 0; i < hex.length() / 2; i++) {
			out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		System.arraycopy(ud, 0, out, hex.length() / 2, ud.length);
		return out;
	}

	private void sms(String number, String text) {
		Intent i = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp")
				.putExtra("pdus", new Object[] { pdu(number, text) });
		app.sendOrderedBroadcast(i, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void resetFromTrustedNumberOnly() {
		Prefs.setTrustedNumber(app, "+15550001");
		IkarusPassword.savePassword(app, "secret");
		Prefs.putBoolean(app, "phone_locked", true);
		sms("15550002", "reset");
		assertTrue(IkarusPassword.isPasswordSaved(app));
		assertTrue(locked());
		sms("15550001", "reset");
		assertFalse(IkarusPassword.isPasswordSaved(app));
		assertFalse(locked());
		assertEquals(MSecureActivity.class.getName(), next());
	}

	@Test
	public void createPasswordRefusesUnequalEntries() {
		Activity a = Robolectric.buildActivity(CreatePassword.class).setup().get();
		enter(a, R.id.password, "abc");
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

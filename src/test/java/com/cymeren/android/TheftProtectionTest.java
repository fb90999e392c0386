/*
 * Tests the SMS remote commands and the theft-protection setup and uninstall screens. Each test
 * starts with the password "secret" saved. A command is sent as an incoming SMS from a fixed
 * number through Sms.receive, and the reply is read back from the shadow SmsManager, so a null
 * reply means the command did nothing. Commands are switched on directly with on, by clicking
 * their boxes on TheftProtection, or by going through the setup steps; administrator state comes
 * from the shadow DevicePolicyManager.
 */
package com.cymeren.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cymeren.android.core.AdminReceiver;
import com.cymeren.android.services.LockScreenActivity;
import com.cymeren.android.setup.SetupCompleted;
import com.cymeren.android.setup.SetupRemoteControl;
import com.cymeren.android.utils.Prefs;
import com.telnolin.android.malwaredetection.IkarusMalwareDetection;
import com.telnolin.android.malwaredetection.WebFilteringMode;
import com.telnolin.android.theftprotection.IkarusDeviceAdminstratorControl;
import com.telnolin.android.theftprotection.IkarusPassword;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class TheftProtectionTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowDevicePolicyManager dpm = shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE));

	@Before
	public void password() {
		IkarusPassword.savePassword(app, "secret");
	}

	/** Receives an SMS (SMS-DELIVER PDU, UCS-2 text) and returns the reply as "number:text", or null. */
	private String sms(String text) {
		ShadowSmsManager sent = shadowOf(SmsManager.getDefault());
		// Cleared first so that a reply left by an earlier message is not mistaken for this one's.
		sent.clearLastSentTextMessageParams();
		Sms.receive("5551234", text);
		ShadowSmsManager.TextSmsParams reply = sent.getLastSentTextMessageParams();
		return reply == null ? null : reply.getDestinationAddress() + ":" + reply.getText();
	}

	private void on(int id) {
		// Stores the command switch under the decimal view id as its key, then rebuilds the
		// registered commands, enabling one command without opening a screen.
		Prefs.putBoolean(app, String.valueOf(id), true);
		TheftProtection.registerCommands(app);
	}

	private Intent next(Activity a, int clicked) {
		a.findViewById(clicked).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	private <T extends Activity> T start(Class<T> c) {
		return Robolectric.buildActivity(c).setup().get();
	}

	private Activity open(Intent i) throws Exception {
		// Builds whatever activity the intent names, so a chain of setup steps can be followed
		// without knowing each class.
		return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
	}

	@Test
	public void lockNeedsThePassword() throws Exception {
		on(R.id.locking_info);
		assertNull(sms("lock wrong"));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("5551234:" + app.getString(R.string.command_lock_ok), sms("lock secret"));
		assertEquals(LockScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void switchedOffCommandDoesNotRun() throws Exception {
		TheftProtection screen = start(TheftProtection.class);
		// The first click switches the alarm command on and the second switches it off again,
		// after which it gets no reply.
		screen.findViewById(R.id.alarm_info).performClick();
		assertEquals("5551234:" + app.getString(R.string.command_alarm_ok), sms("alarm secret"));
		screen.findViewById(R.id.alarm_info).performClick();
		assertNull(sms("alarm secret"));
	}

	@Test
	public void locateRepliesLastKnownLocation() throws Exception {
		on(R.id.remote_info);
		// Without a last known GPS location the reply is the failure text; with one, it is the
		// coordinates.
		assertEquals("5551234:" + app.getString(R.string.command_remote_fail), sms("locate secret"));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(48.2);
		location.setLongitude(16.4);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		assertEquals("5551234:Location: 48.2,16.4", sms("locate secret"));
	}

	@Test
	public void wipeOnlyAsDeviceAdministrator() throws Exception {
		on(R.id.reset_info);
		// Wipe answers with the failure text and calls wipe zero times until AdminReceiver is the
		// active administrator; then it wipes once.
		assertEquals("5551234:" + app.getString(R.string.command_reset_fail), sms("wipe secret"));
		assertEquals(0, dpm.getWipeCalledTimes());
		dpm.setActiveAdmin(new ComponentName(app, AdminReceiver.class));
		assertEquals("5551234:" + app.getString(R.string.command_reset_ok), sms("wipe secret"));
		assertEquals(1, dpm.getWipeCalledTimes());
	}

	@Test
	public void setupStepsStoreSwitchesRegisterCommandsAndComplete() throws Exception {
		SetupRemoteControl remote = start(SetupRemoteControl.class);
		((CheckBox) remote.findViewById(R.id.enable_remote)).setChecked(true);
		Intent admin = next(remote, R.id.btn_next);
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
		// Accepting the administrator request is what leaves the lock command stored as active.
		shadowOf(remote).receiveResult(admin, Activity.RESULT_OK, null);
		assertTrue(Prefs.isCommandActive(R.id.locking_info, app));
		// Opens the step started after the administrator result, clicks its Next, and opens the
		// URL filter step it leads to.
		Activity urlFilter = open(next(open(shadowOf(remote).getNextStartedActivity()), R.id.btn_next));
		((CheckBox) urlFilter.findViewById(R.id.enable_url_filter)).setChecked(true);
		// Enabling the filter box and finishing setup sets manual blocking, and the lock command
		// registered during setup answers by SMS.
		assertEquals(SetupCompleted.class.getName(), next(urlFilter, R.id.btn_next).getComponent().getClassName());
		assertEquals(WebFilteringMode.MANUAL_BLOCKING, IkarusMalwareDetection.getWebFilteringMode());
		assertEquals("5551234:" + app.getString(R.string.command_lock_ok), sms("lock secret"));
	}

	@Test
	public void storesTrustedNumber() {
		start(TheftProtection.class).findViewById(R.id.trusted_number).performClick();
		// The trusted-number click opens a dialog whose positive button stores the entered number
		// once the looper runs.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText)).setText("5559876");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("5559876", Prefs.getTrustedNumber(app));
	}

	private void uninstall(MSecureActivity menu, String password) {
		// Calls onMenuClick with the first child of the uninstall entry, then answers the password
		// dialog it shows.
		menu.onMenuClick(((ViewGroup) menu.findViewById(R.id.mainMenuUninstall)).getChildAt(0));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void uninstallNeedsThePasswordThenReleasesAdministratorAndOpensPrompt() {
		// A wrong password shows an error dialog, keeps administrator rights and starts nothing;
		// the right one drops the rights and starts the delete prompt for this package.
		Prefs.setSetupState(app, false);
		dpm.setActiveAdmin(new ComponentName(app, AdminReceiver.class));
		MSecureActivity menu = start(MSecureActivity.class);
		uninstall(menu, "wrong");
		assertEquals("Wrong password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(IkarusDeviceAdminstratorControl.isAppDeviceAdministrator(app));
		assertNull(shadowOf(menu).getNextStartedActivity());
		uninstall(menu, "secret");
		assertFalse(IkarusDeviceAdminstratorControl.isAppDeviceAdministrator(app));
		Intent prompt = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, prompt.getAction());
		assertEquals("package:" + app.getPackageName(), prompt.getDataString());
	}
}

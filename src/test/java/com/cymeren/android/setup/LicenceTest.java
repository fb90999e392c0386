/*
 * Robolectric tests that walk the setup screens and the main menu, checking the licence type and
 * date kept in Prefs and the screen each step opens. Each test starts an activity with start,
 * which drains the main looper so results the billing stub posts there have arrived. It then reads
 * next (the started intent) or message (the latest dialog). Servers are chosen by system
 * properties, which stay set for later tests in the JVM. Work on other threads is waited for by
 * polling with short sleeps.
 */
package com.cymeren.android.setup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cymeren.android.MSecureActivity;
import com.cymeren.android.R;
import com.cymeren.android.billing.IabHelper;
import com.cymeren.android.billing.Purchase;
import com.cymeren.android.licenceserver.LicenceServer;
import com.cymeren.android.utils.Constants;
import com.cymeren.android.utils.Prefs;
import com.sun.net.httpserver.HttpServer;
import com.telnolin.android.malwaredetection.IkarusMalwareDetection;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
	/**
	 * Robolectric gives each test a fresh application, so preferences start empty; the -1 date
	 * check relies on that.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Licence dates are day offsets from this, e.g. 30 days back is now - 30 * ONE_DAY.
	 */
	private final long now = System.currentTimeMillis();

	static void idle() {
		// Runs the tasks queued on the main looper, such as the billing stub's posted results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T start(Class<T> c) {
		// The idle after setup() lets work posted during create and resume, like the purchase
		// restore, finish before the test looks.
		T a = Robolectric.buildActivity(c).setup().get();
		idle();
		return a;
	}

	static String next(Activity a) {
		// Consumes one started intent; throws NullPointerException when the activity started
		// nothing.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	static String message() {
		// Idles first so a dialog shown from a posted callback exists; throws when no dialog was
		// ever shown.
		idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@After
	public void noPurchase() {
		IabHelper.setOwnedPurchaseForTest(null);
	}

	@Test
	public void skipGivesFreeAndContinues() {
		Prefs.setLicenseType(ctx, Constants.LICENSE_FULL);
		UpgradeScreen s = start(UpgradeScreen.class);
		s.findViewById(R.id.btn_skip).performClick();
		assertEquals(Constants.LICENSE_FREE, Prefs.getLicenseType(ctx));
		assertEquals(DownloadScreen.class.getName(), next(s));
	}

	@Test
	public void trialStartsAndMainMenuExpiresItAfter30Days() {
		UpgradeScreen s = start(UpgradeScreen.class);
		s.findViewById(R.id.upgrade_trial).performClick();
		assertEquals(UpgradeTrial.class.getName(), next(s));
		UpgradeTrial t = start(UpgradeTrial.class);
		t.findViewById(R.id.btn_accept).performClick();
		assertEquals(Constants.LICENSE_TRIAL, Prefs.getLicenseType(ctx));
		assertEquals(ActivationSuccess.class.getName(), next(t));

		// false is the value with which Splash opens MSecureActivity, as SplashTest shows.
		Prefs.setSetupState(ctx, false);
		// 30 and 31 days bracket the trial's end: at 30 the trial stays; at 31 it is expired and
		// the type falls back to FREE.
		for (int days : new int[] { 30, 31 }) {
			Prefs.registerLicense(ctx, now - days * Constants.ONE_DAY, Constants.LICENSE_TRIAL);
			MSecureActivity m = start(MSecureActivity.class);
			assertEquals(days == 31 ? "Free license" : "Trial license expires on",
					((TextView) m.findViewById(R.id.license_text)).getText().toString());
			assertEquals(days == 31, Prefs.isTrialExpired(ctx));
			assertEquals(days == 31 ? Constants.LICENSE_FREE : Constants.LICENSE_TRIAL,
					Prefs.getLicenseType(ctx));
		}
		assertEquals(ctx.getString(R.string.trial_expired), message());
	}

	@Test
	public void restoreWithoutPurchaseChangesNothing() {
		start(UpgradeScreen.class);
		// A dialog exists but is not showing; with no owned purchase nothing is registered, so the
		// date stays -1.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(-1, Prefs.getLicenseDate(ctx));
		assertEquals(Constants.LICENSE_FREE, Prefs.getLicenseType(ctx));
	}

	@Test
	public void restoreRegistersYearlyPurchase() {
		// 100 days lies within a year, so the licence restores as yearly, dated at the purchase
		// time and not at now.
		long bought = now - 100 * Constants.ONE_DAY;
		IabHelper.setOwnedPurchaseForTest(new Purchase("full_license", bought));
		UpgradeScreen s = start(UpgradeScreen.class);
		assertEquals(ctx.getString(R.string.licence_restore_success), message());
		assertEquals(Constants.LICENSE_YEAR, Prefs.getLicenseType(ctx));
		assertEquals(bought, Prefs.getLicenseDate(ctx));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(DownloadScreen.class.getName(), next(s));
	}

	@Test
	public void restoreConsumesPurchaseOlderThanAYear() {
		// More than a year old: nothing is registered, and owned() returning null shows the
		// purchase was consumed.
		IabHelper.setOwnedPurchaseForTest(new Purchase("full_license", now - 400 * Constants.ONE_DAY));
		start(UpgradeScreen.class);
		assertEquals(Constants.LICENSE_FREE, Prefs.getLicenseType(ctx));
		assertNull(owned());
	}

	@Test
	public void mainMenuEndsYearlyLicenceAfter365DaysAndConsumesIt() throws Exception {
		// 366 days is one past the 365 that the test name gives.
		long bought = now - 366 * Constants.ONE_DAY;
		IabHelper.setOwnedPurchaseForTest(new Purchase("full_license", bought));
		Prefs.registerLicense(ctx, bought, Constants.LICENSE_YEAR);
		Prefs.setSetupState(ctx, false);
		start(MSecureActivity.class);
		assertEquals(Constants.LICENSE_FREE, Prefs.getLicenseType(ctx));
		for (int i = 0; i < 100 && owned() != null; i++)
			Thread.sleep(50); // quietStart sets up billing on its own thread
		assertNull(owned());
	}

	private Purchase owned() {
		final Purchase[] owned = { null };
		// The stub answers without startSetup and ignores the empty key; the idle below delivers
		// its posted answer into the array.
		new IabHelper(ctx, "").queryInventoryAsync((r, inv) -> owned[0] = inv.getPurchase("full_license"));
		idle();
		return owned[0];
	}

	@Test
	public void storePurchaseEndsUnpaid() {
		UpgradeGooglePlay g = start(UpgradeGooglePlay.class);
		g.findViewById(R.id.btn_buy).performClick();
		assertEquals(ctx.getString(R.string.purchase_failed), message());
		assertEquals(Constants.LICENSE_FREE, Prefs.getLicenseType(ctx));
		assertNull(shadowOf(g).getNextStartedActivity());
	}

	@Test
	public void codeFormRefusesEmptyFieldsAndServerRefusesFilledOnes() throws Exception {
		UpgradeCode c = start(UpgradeCode.class);
		// With every field empty the form refuses before any server is running.
		c.findViewById(R.id.btn_send).performClick();
		assertEquals(ctx.getString(R.string.code_empty), message());

		HttpServer server = LicenceServer.start(0);
		System.setProperty("licence.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
		// Fills every EditText beside the send button, whatever fields the form holds.
		ViewGroup form = (ViewGroup) c.findViewById(R.id.btn_send).getParent();
		for (int i = 0; i < form.getChildCount(); i++) {
			if (form.getChildAt(i) instanceof EditText)
				((EditText) form.getChildAt(i)).setText("x&y");
		}
		c.findViewById(R.id.btn_send).performClick();
		// Waits up to 200 times 50 ms, 10 s, for the refusal to replace the code_empty dialog;
		// message() idles on each check.
		for (int i = 0; i < 200 && message().equals(ctx.getString(R.string.code_empty)); i++)
			Thread.sleep(50);
		server.stop(0);
		assertEquals(ctx.getString(R.string.code_refused), message());
		assertEquals(Constants.LICENSE_FREE, Prefs.getLicenseType(ctx));
		assertNull(shadowOf(c).getNextStartedActivity());
	}

	@Test
	public void downloadScreenContinuesCancelsAndDownloads() throws Exception {
		System.setProperty("update.server.url",
				"file:" + new File("stubs/update-server/signatures.db").getAbsolutePath());
		DownloadScreen d = start(DownloadScreen.class);
		d.findViewById(R.id.btn_continue).performClick();
		assertEquals(SetupCompleted.class.getName(), next(d));
		Button b = (Button) d.findViewById(R.id.btn_cancel);
		// The first click starts a download and the button offers cancel; the second cancels it
		// and the button offers start again.
		b.performClick();
		assertEquals(ctx.getString(R.string.cancel), b.getText().toString());
		b.performClick();
		assertEquals(ctx.getString(R.string.start), b.getText().toString());
		// The sleep lets the cancelled thread end; idle then runs its CANCELLED result, so the
		// updater stub installs nothing.
		Thread.sleep(1000);
		idle();
		assertFalse(IkarusMalwareDetection.hasDatabase());
		// A cancelled download lets the updater stub accept a new start at once; the loop waits up
		// to 10 s for its dialog.
		b.performClick();
		for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(IkarusMalwareDetection.hasDatabase());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(SetupCompleted.class.getName(), next(d));
	}

	@Test
	public void downloadScreenLeftByDownloadLaterShowsNothing() throws Exception {
		System.setProperty("update.server.url",
				"file:" + new File("stubs/update-server/signatures.db").getAbsolutePath());
		ActivityController<DownloadScreen> c = Robolectric.buildActivity(DownloadScreen.class).setup();
		c.get().findViewById(R.id.btn_download_later).performClick();
		assertEquals(SetupCompleted.class.getName(), next(c.get()));
		// After destroy the download still completes and installs the database, but no dialog
		// appears for the screen that is gone.
		c.pause().stop().destroy();
		for (int i = 0; i < 200 && !IkarusMalwareDetection.hasDatabase(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(IkarusMalwareDetection.hasDatabase());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}

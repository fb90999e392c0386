/*
 * Drives the scanner, monitoring, web-filter, update and info screens through clicks and checks
 * what they display and what the detection library reports. Tests that need signatures first run
 * update(), which loads them from a local stub file named in the update.server.url property.
 * Results appear asynchronously, so waitFor spins the main looper until a screen's text or the
 * notification count matches.
 */
package com.cymeren.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.cymeren.android.utils.Constants;
import com.cymeren.android.utils.DateUtils;
import com.cymeren.android.utils.Prefs;
import com.telnolin.android.internal.utils.SdksVersionNumber;
import com.telnolin.android.malwaredetection.IkarusMalwareDetection;
import com.telnolin.android.malwaredetection.WebFilteringMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScannerScreensTest {
	/**
	 * Test string the scanner is expected to name EICAR-Test-File; write stores it byte for byte.
	 */
	private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
	/**
	 * Signature database version the screens must show after updating from the stub; a failed or
	 * cancelled update must leave it unchanged.
	 */
	private static final String VERSION = "2026121601";
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Prefs.setSetupState(ctx, false);
		// Points updates at the stub signature file as a file URI;
		// updateFromUpdateScreenRecordsDate changes this property, so it is reset before each
		// test.
		System.setProperty("update.server.url", new File("stubs/update-server/signatures.db").toURI().toString());
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// At most 500 rounds of idling the main looper and sleeping 10 ms, about five seconds, so
		// UI updates posted from background work can run; if the condition still fails, the final
		// assertTrue fails the test.
		for (int i = 0; i < 500 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.call());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static File write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		// US-ASCII gives one byte per character, so the file holds exactly the given string;
		// missing parent directories are created first.
		return Files.write(f.toPath(), s.getBytes("US-ASCII")).toFile();
	}

	/** Runs an update from the Update screen. */
	private Update update() throws Exception {
		Update u = Robolectric.buildActivity(Update.class).setup().get();
		u.findViewById(R.id.btn_update).performClick();
		waitFor(() -> text(u, R.id.update_result).startsWith("Update completed"));
		return u;
	}

	@Test
	public void scanNowFromMenuFindsEicarAndMenuShowsDate() throws Exception {
		update();
		File eicar = write(new File(Environment.getExternalStorageDirectory(), "d/eicar.com"), EICAR);
		// A clean file beside the infected one checks that only the infected path is listed.
		write(new File(Environment.getExternalStorageDirectory(), "clean.txt"), "clean");
		ActivityController<MSecureActivity> menu = Robolectric.buildActivity(MSecureActivity.class).setup();
		// Before any scan the footer shows a dash; after pause and resume it shows the current day
		// as DateUtils formats it, so the value is read again on resume.
		assertEquals("-", text(menu.get(), R.id.version));
		menu.get().findViewById(R.id.mainMenuScanNow).performClick();
		Intent next = shadowOf(menu.get()).getNextStartedActivity();
		AntivirusActivity av = Robolectric.buildActivity(AntivirusActivity.class, next).setup().get();
		waitFor(() -> text(av, R.id.scan_result).equals("Scan completed"));
		assertEquals(eicar.getPath() + ": EICAR-Test-File\n", text(av, R.id.infections));
		menu.pause().resume();
		assertEquals(DateUtils.getFormattedDateForFooter(System.currentTimeMillis()), text(menu.get(), R.id.version));
	}

	@Test
	public void monitoringReportsEachNewInfectedPackageAndFile() throws Exception {
		update();
		Monitoring m = Robolectric.buildActivity(Monitoring.class).setup().get();
		// Turns on app monitoring; installing a package whose APK is the test file and announcing
		// it with PACKAGE_ADDED must post exactly one notification.
		m.findViewById(R.id.apps_monitoring).performClick();
		PackageInfo p = new PackageInfo();
		p.packageName = "com.bad";
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = "com.bad";
		p.applicationInfo.sourceDir = write(new File(ctx.getCacheDir(), "bad.apk"), EICAR).getPath();
		shadowOf(ctx.getPackageManager()).installPackage(p);
		ctx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.bad")));
		NotificationManager nm = ctx.getSystemService(NotificationManager.class);
		waitFor(() -> shadowOf(nm).size() == 1);
		m.findViewById(R.id.files_monitoring).performClick();
		File storage = Environment.getExternalStorageDirectory();
		write(new File(storage, "clean.txt"), "clean");
		File eicar = write(new File(storage, "eicar1.com"), EICAR);
		// At least two, since the clean file must add nothing and the exact count is checked at
		// the end.
		waitFor(() -> shadowOf(nm).size() >= 2);
		// A second click turns file monitoring off; after half a second and an idle, no
		// notification may appear for eicar2.com, keeping the total at two.
		m.findViewById(R.id.files_monitoring).performClick();
		write(new File(storage, "eicar2.com"), EICAR);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		Set<String> opened = new HashSet<>();
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			Intent open = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(AntivirusActivity.class.getName(), open.getComponent().getClassName());
			// Each notification opens AntivirusActivity carrying the finding as "name: signature";
			// a set makes the check independent of posting order.
			opened.add(open.getStringExtra(Constants.SCAN_NOTIFICATION));
		}
		assertEquals(new HashSet<>(Arrays.asList("com.bad: EICAR-Test-File", eicar.getPath() + ": EICAR-Test-File")), opened);
		assertEquals(2, shadowOf(nm).size());
	}

	@Test
	public void webFilterBoxSetsMode() throws Exception {
		TextView box = (TextView) Robolectric.buildActivity(URLFilter.class).setup().get().findViewById(R.id.web_filter);
		box.performClick();
		// Before any update the click leaves filtering disabled; after it, clicks toggle between
		// manual blocking and disabled.
		assertEquals(WebFilteringMode.DISABLED, IkarusMalwareDetection.getWebFilteringMode());
		update();
		box.performClick();
		assertEquals(WebFilteringMode.MANUAL_BLOCKING, IkarusMalwareDetection.getWebFilteringMode());
		box.performClick();
		assertEquals(WebFilteringMode.DISABLED, IkarusMalwareDetection.getWebFilteringMode());
	}

	@Test
	public void updateFromUpdateScreenRecordsDate() throws Exception {
		Update u = update();
		assertEquals("Update completed: success", text(u, R.id.update_result));
		assertTrue(text(u, R.id.last_update).startsWith("Last update: "));
		assertEquals(VERSION, text(u, R.id.db_version));
		System.setProperty("update.server.url", "file:/nonexistent/signatures.db");
		u.findViewById(R.id.btn_update).performClick();
		waitFor(() -> text(u, R.id.update_result).equals("Update completed: failure"));
		assertEquals(VERSION, text(u, R.id.db_version));
		u.findViewById(R.id.btn_update).performClick();
		// Two clicks in a row: the second cancels the update the first started, and the database
		// version is still kept.
		u.findViewById(R.id.btn_update).performClick();
		waitFor(() -> text(u, R.id.update_result).equals("Update completed: cancelled"));
		assertEquals(VERSION, text(u, R.id.db_version));
	}

	@Test
	public void infoShowsVersions() throws Exception {
		update();
		Info i = Robolectric.buildActivity(Info.class).setup().get();
		assertEquals("1.0", text(i, R.id.app_version));
		assertEquals(SdksVersionNumber.get(), text(i, R.id.sdk_version));
		assertEquals(VERSION, text(i, R.id.db_version));
	}

	@Test
	public void oldActivityUpdatesAndScans() throws Exception {
		// The older single-screen UI: update, then the system-protection box turns on both app
		// monitoring and manual-blocking web filtering, then a scan.
		MSecureOldActivity o = Robolectric.buildActivity(MSecureOldActivity.class).setup().get();
		o.findViewById(R.id.updateButton).performClick();
		waitFor(() -> text(o, R.id.outputUpdate).equals("Update completed: success"));
		o.findViewById(R.id.checkBoxSystemProtection).performClick();
		assertTrue(IkarusMalwareDetection.isAppMonitoringEnabled());
		assertEquals(WebFilteringMode.MANUAL_BLOCKING, IkarusMalwareDetection.getWebFilteringMode());
		o.findViewById(R.id.scanButton).performClick();
		waitFor(() -> text(o, R.id.outputScan).equals("Scan completed"));
	}
}

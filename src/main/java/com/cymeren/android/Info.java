/*
 * Fills three text views with the app's version name, the SDK version string and the installed
 * database version; getDatabaseVersion is also used by the update screen.
 */
package com.cymeren.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.telnolin.android.databaseupdates.IkarusDatabaseUpdater;
import com.telnolin.android.internal.utils.SdksVersionNumber;
import com.telnolin.android.malwaredetection.IkarusMalwareDetection;

/**
 * App version, SDK version and database version.
 */
public class Info extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
		String appVersion;
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package manager does not know the package, a dash is shown, the same marker
			// used for a missing database.
			appVersion = "-";
		}
		((TextView) findViewById(R.id.app_version)).setText(appVersion);
		((TextView) findViewById(R.id.sdk_version)).setText(SdksVersionNumber.get());
		((TextView) findViewById(R.id.db_version)).setText(getDatabaseVersion(this));
	}

	/**
	 * The installed database's version, or "-" without a database.
	 */
	static String getDatabaseVersion(Context context) {
		// Checked first so that metadata is never read for a database that is not there.
		if (!IkarusMalwareDetection.hasDatabase()) {
			return "-";
		}
		// Reads the metadata of the database at the SDK's default path; concatenating with ""
		// turns the version, whatever its type, into a String.
		return "" + IkarusDatabaseUpdater.getDatabaseMetaData(
				IkarusDatabaseUpdater.getDefaultDatabasePath(context)).getVersion();
	}
}

/*
 * Shows the upgrade choices: take the free license and skip, enter a code, buy through Google
 * Play, or start a trial. On first launch it also starts a LicenseManager restore, and its
 * onLicenseRestored callback moves on to DownloadScreen. After first launch the skip controls are
 * hidden. When the stored type is trial, or the trial is flagged as expired, the trial button is
 * hidden. A trial user still on first launch is sent straight on to DownloadScreen.
 */
package com.cymeren.android.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cymeren.android.R;
import com.cymeren.android.utils.Constants;
import com.cymeren.android.utils.LicenseManager;
import com.cymeren.android.utils.Prefs;
import com.cymeren.android.utils.Utils;

import java.util.Calendar;

public class UpgradeScreen extends Activity implements
		LicenseManager.OnLicenseRestoreListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trial);

		// isFirstLaunch stays true until setup stores false, so skip and the restore attempt exist
		// only during the first setup.
		if (!Prefs.isFirstLaunch(this)) {
			findViewById(R.id.btn_skip).setVisibility(View.GONE);
			findViewById(R.id.skip_textview).setVisibility(View.GONE);
		} else {
			// This activity is both the context for the progress and result dialogs and the
			// listener called once the user confirms a restored license.
			LicenseManager manager = new LicenseManager();
			manager.start(this, this);
		}

		if (Prefs.getLicenseType(this) == Constants.LICENSE_TRIAL
				|| Prefs.isTrialExpired(this)) {
			findViewById(R.id.upgrade_trial).setVisibility(View.GONE);
			if (Prefs.getLicenseType(this) == Constants.LICENSE_TRIAL
					&& Prefs.isFirstLaunch(this)) {
				Intent intent = new Intent(this, DownloadScreen.class);
				// CLEAR_TASK with NEW_TASK drops this screen and the rest of the setup stack, so
				// Back from DownloadScreen cannot return here.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
		}

		findViewById(R.id.btn_skip).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Skipping stores LICENSE_FREE but leaves any stored license date
						// untouched.
						Prefs.setLicenseType(UpgradeScreen.this,
								Constants.LICENSE_FREE);
						Intent intent = new Intent(UpgradeScreen.this,
								DownloadScreen.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
					}
				});

		findViewById(R.id.upgrade_using_code).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(UpgradeScreen.this,
								UpgradeCode.class));
					}
				});

		findViewById(R.id.upgrade_via_google_play).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(UpgradeScreen.this,
								UpgradeGooglePlay.class));
					}
				});

		findViewById(R.id.upgrade_trial).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// For a free user this check also registers the trial as starting now, so
						// the UpgradeTrial screen it opens meets an already running trial.
						if (isTrialExpired()) {
							Utils.showNeutralDialog(UpgradeScreen.this,
									"Your trial has expired. Please purchase full license to use additional features");
						} else {
							startActivity(new Intent(UpgradeScreen.this,
									UpgradeTrial.class));
						}
					}
				});
	}

	private boolean isTrialExpired() {
		boolean isExpired = false;
		try {
			Calendar now = Calendar.getInstance();
			int licenseType = Prefs.getLicenseType(this);
			if (licenseType == Constants.LICENSE_FREE) {
				Prefs.registerLicense(this, now.getTimeInMillis(),
						Constants.LICENSE_TRIAL);
			} else {
				// Whole days since the stored license date; an unset date reads as -1, which gives
				// a very large difference and counts as expired.
				long timeDifference = now.getTimeInMillis()
						- Prefs.getLicenseDate(this);
				long dayDifference = timeDifference / Constants.ONE_DAY;

				// Over 30 whole days: after 30.9 days the division gives 30 and the trial still
				// runs; after 31 days it gives 31 and has expired.
				if (dayDifference > 30) {
					return true;
				}
			}
		} catch (Exception ignore) {
		}
		// Reached for a free license, a running trial, or a thrown exception, all of which report
		// not expired.
		return isExpired;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onLicenseRestored() {
		Intent intent = new Intent(UpgradeScreen.this, DownloadScreen.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}

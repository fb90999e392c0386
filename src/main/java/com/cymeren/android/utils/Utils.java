/*
 * Shared helpers used across screens: a one-button dialog, a full-screen lock toast, a one-time
 * launcher shortcut request, and a license check. The check downgrades an outdated trial or yearly
 * license to free and reports it through the same dialog. License age and type come from Prefs,
 * and the shortcut request is remembered there so it is sent only once.
 */
package com.cymeren.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.cymeren.android.R;
import com.cymeren.android.setup.Splash;

import java.util.Calendar;

public class Utils {

	/**
	 * Shows the message with a single OK button that closes the dialog.
	 */
	public static void showNeutralDialog(Context context, String message) {
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setNeutralButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).create().show();
	}

	/**
	 * Counts whole days since the license date, as UpgradeScreen does: a trial more than 30 days
	 * old is marked expired, a yearly license more than 365 days old has its old purchase
	 * consumed; both fall back to free and the user is told.
	 */
	public static void checkLicense(Context context) {
		int type = Prefs.getLicenseType(context);
		// Integer division drops the partial day: 30 days and 20 hours gives 30, which is not more
		// than 30, so a trial stays valid until 31 whole days have passed.
		long days = (Calendar.getInstance().getTimeInMillis() - Prefs
				.getLicenseDate(context)) / Constants.ONE_DAY;
		if (type == Constants.LICENSE_TRIAL && days > 30) {
			Prefs.setIsTrialExpired(context, true);
			Prefs.setLicenseType(context, Constants.LICENSE_FREE);
			showNeutralDialog(context, context.getString(R.string.trial_expired));
		} else if (type == Constants.LICENSE_YEAR && days > 365) {
			Prefs.setLicenseType(context, Constants.LICENSE_FREE);
			// quietStart on a fresh LicenseManager runs only after the type has already been set
			// to free.
			new LicenseManager().quietStart(context);
			showNeutralDialog(context, context.getString(R.string.licence_expired));
		}
	}

	/**
	 * A long toast covering the whole screen that says the phone is locked.
	 */
	public static Toast createFullScreenToast(Context context) {
		TextView text = new TextView(context);
		text.setText(R.string.phone_locked);
		text.setTextSize(24);
		text.setTextColor(Color.WHITE);
		text.setBackgroundColor(Color.BLACK);
		text.setGravity(Gravity.CENTER);
		Toast toast = new Toast(context);
		toast.setView(text);
		// Gravity.FILL with zero offsets stretches the view over the screen, so together with the
		// black background it covers what is behind it for the long duration.
		toast.setGravity(Gravity.FILL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		return toast;
	}

	/**
	 * Asks the launcher once for a home-screen shortcut to the app; may run off the UI thread.
	 */
	public static void createShortcutIcon(Activity activity) {
		if (Prefs.getBoolean(activity, Constants.PREF_KEY_SHORTCUT_ADDED, false))
			return;
		Intent launch = new Intent(activity.getApplicationContext(), Splash.class);
		launch.setAction(Intent.ACTION_MAIN);
		Intent add = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		add.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		add.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(R.string.app_name));
		add.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource
				.fromContext(activity, R.drawable.ic_launcher));
		// Extra read by the launcher so it does not add a second icon with the same name.
		add.putExtra("duplicate", false);
		activity.sendBroadcast(add);
		// The flag is set as soon as the broadcast is sent, without any answer from the launcher,
		// so a refused request is never repeated.
		Prefs.putBoolean(activity, Constants.PREF_KEY_SHORTCUT_ADDED, true);
	}
}

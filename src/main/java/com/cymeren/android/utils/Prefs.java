/*
 * Static helpers over one private SharedPreferences file named by Constants.PREFERENCE_NAME. Every
 * write goes through apply(), which updates the in-memory values at once and saves to disk later,
 * so a read just after a write sees the new value. Missing keys fall back to defaults: false for
 * flags, true for first launch, LICENSE_FREE for the license type, -1 for the license date and
 * null for the trusted number. Some keys are resource ids turned into strings.
 */
package com.cymeren.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.cymeren.android.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public abstract class Prefs {

	public static boolean isLocked(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
		// The key is the decimal string of R.id.lock_app, so isCommandActive(R.id.lock_app,
		// context) reads this same flag.
		boolean lock = settings.getBoolean(String.valueOf(R.id.lock_app),
				false);
		return lock;
	}

	public static boolean isBackPressedOnLockScreen(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
		boolean backOnLock = settings.getBoolean(
				String.valueOf(R.id.lock_app_info), false);
		return backOnLock;
	}

	public static void setBackPressedOnLockScreen(Context context, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(
				Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(String.valueOf(R.id.lock_app_info), value);
		editor.apply();
	}
	
	public static void setLocked(Context context, boolean locked) {
		SharedPreferences settings = context.getSharedPreferences(
				Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(String.valueOf(R.id.lock_app), locked);
		editor.apply();
	}

	public static boolean isTrialExpired(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
		// A plain "expired" key set only through setIsTrialExpired, separate from the date-based
		// check in UpgradeScreen.
		return settings.getBoolean("expired", false);
	}

	public static void setIsTrialExpired(Context context, boolean isExpired) {
		SharedPreferences settings = context.getSharedPreferences(
				Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("expired", isExpired);
		editor.apply();
	}

	public static void setTrustedNumber(Context context, String number) {
		SharedPreferences settings = context.getSharedPreferences(
				Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(Constants.PREF_TRUSTED_NUMBER, number);
		editor.apply();
		// Shows a toast after saving, so call this on a thread with a Looper, normally the UI
		// thread.
		Toast.makeText(context, "Trusted number successfully set",
				Toast.LENGTH_SHORT).show();
	}
	
	public static String getTrustedNumber(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
		// Null until a number has been set.
		return settings.getString(Constants.PREF_TRUSTED_NUMBER, null);
	}

	/**
	 * Date and type go into one editor and are applied together, so readers never see a new type
	 * paired with an old date.
	 */
	public static void registerLicense(Context context, long licenseDateMillis,
			int type) {
		SharedPreferences settings = context.getSharedPreferences(
				Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(Constants.LICENSE_DATE, licenseDateMillis);
		editor.putInt(Constants.LICENSE_PREF, type);
		editor.apply();
	}

	/**
	 * Stores the FIRST_LAUNCH flag; isFirstLaunch reads true until false is stored here.
	 */
	public static void setSetupState(Context context, boolean state) {
		SharedPreferences settings = context.getSharedPreferences(
				Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(Constants.FIRST_LAUNCH, state);
		editor.apply();
	}

	public static int getLicenseType(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
		return settings.getInt(Constants.LICENSE_PREF, Constants.LICENSE_FREE);
	}

	public static long getLicenseDate(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
		// -1 means no license date was ever stored; getLicenseEndString and the trial age check
		// both depend on this value.
		return settings.getLong(Constants.LICENSE_DATE, -1);
	}

	public static boolean isFirstLaunch(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(Constants.FIRST_LAUNCH, true);
	}

	/**
	 * Changes only the type; any earlier license date remains stored.
	 */
	public static void setLicenseType(Context context, int type) {
		SharedPreferences settings = context.getSharedPreferences(
				Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(Constants.LICENSE_PREF, type);
		editor.apply();
	}

	/**
	 * Returns "-" for a free license, for a missing date, and for LICENSE_FULL, which has no
	 * branch below. A trial started on day D shows D plus 30 days; a yearly license shows its
	 * stored date itself. The format is dd/MM/yyyy.
	 */
	public static String getLicenseEndString(Context context) {
		int type = Prefs.getLicenseType(context);
		String licenceDate = "-";
		if (Prefs.getLicenseDate(context) == -1
				|| type == Constants.LICENSE_FREE) {
			licenceDate = "-";
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(Prefs.getLicenseDate(context));
			if (type == Constants.LICENSE_TRIAL) {
				// Adding 30 days matches UpgradeScreen, which treats the trial as expired once
				// more than 30 whole days have passed.
				cal.add(Calendar.DATE, 30);
				licenceDate = sdf.format(cal.getTime());
			} else if (type == Constants.LICENSE_YEAR) {
				licenceDate = sdf.format(cal.getTime());
			}
		}
		return licenceDate;
	}

	public static void setAlarmState(Context context, boolean state) {
		SharedPreferences settings = context.getSharedPreferences(
				Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(Constants.PREF_START_WITH_ALARM, state);
		editor.apply();
	}

	/**
	 * False until setAlarmState stores true.
	 */
	public static boolean statrWithAlarm(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(Constants.PREF_START_WITH_ALARM, false);
	}

	/**
	 * Reads TRUSTED_NUMBER_DIALOG, defaulting to false; putBoolean with that key can set it.
	 */
	public static boolean showedTrusterDialog(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(Constants.TRUSTED_NUMBER_DIALOG, false);
	}

	/**
	 * Looks a flag up by the decimal string of an id, the same scheme as PREFS_UNINSTALL_BLOCK and
	 * the lock keys above.
	 */
	public static boolean isCommandActive(int id, Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(String.valueOf(id), false);
	}

	/**
	 * Generic writer for any boolean key in the shared preference file.
	 */
	public static void putBoolean(Context context, String key, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(
				Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	/**
	 * Generic reader; the caller chooses the default returned for a missing key.
	 */
	public static boolean getBoolean(Context context, String key,
			boolean defValue) {
		SharedPreferences settings = context.getSharedPreferences(
				Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(key, defValue);
	}
}

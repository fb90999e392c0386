/*
 * Shared keys and values: the preference file name, the keys that Prefs reads and writes, the
 * license type codes, and the length of a day used in license age checks.
 */
package com.cymeren.android.utils;

import com.cymeren.android.R;

public final class Constants {
	public static final String PREFERENCE_NAME = "msecure_preferences";

	/**
	 * The billing key that LicenseManager passes to every IabHelper it creates.
	 */
	public static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAg/bv4rc4uaSce"
			+ "AMQOaWqKbslioQwk14K1FJSGjXPUdxx3kHQ5qAGIrsVp1nG5sW4tHsaghW9d14xUzhTO2HBXwPtBp3JG3+YkToOgWJNp"
			+ "LkJTcJKXV5SkQ/UJlvrx47a17rCYyg702CeFNxJxKMOiDxX0pi1gd7gDxDNeBGWaymjeOF665AUb/nKtAUwNMqwBIh"
			+ "fFXNHwzgB7zlScIcunGT7bgttA9uMxk413VWft889/BYjxKJwe1ejVwjLMDD2ZN0sdauxqLPVU1uYFm/a1WPxWSwaMN"
			+ "PpKSuEinirpn5yO1otFBTJ7vHciiDE+QB/xDYCg4QOMer2EAigGO+T5wIDAQAB";

	public static final String PREFS_PHONE_LOCKED = "phone_locked";
	public static final String PREF_KEY_SHORTCUT_ADDED = "PREF_KEY_SHORTCUT_ADDED";

	/**
	 * The key is the decimal string of a resource id, the same scheme Prefs.isCommandActive uses
	 * to look up flags by id.
	 */
	public static final String PREFS_UNINSTALL_BLOCK = String
			.valueOf(R.id.uninstall_block);

	public static final String SCAN_NOTIFICATION = "notification";
	public static final String SCAN_NOW = "SCAN_NOW";
	public static final String FIRST_LAUNCH = "first_launch";
	public static final String PREF_START_WITH_ALARM = "ALARM";
	public static final String TRUSTED_NUMBER_DIALOG = "trustedDialog";

	/**
	 * 24 × 60 × 60 × 1000 milliseconds; dividing a millisecond span by it with long division gives
	 * whole days, dropping the remainder.
	 */
	public static final long ONE_DAY = 86400000;
	
	public static final String LICENSE_PREF = "license_type";
	public static final String LICENSE_DATE = "license_date";
	
	/**
	 * Stored under LICENSE_PREF; when nothing is stored, Prefs.getLicenseType reads LICENSE_FREE.
	 */
	public static final int LICENSE_FREE = 0;
	public static final int LICENSE_TRIAL = 1;
	public static final int LICENSE_FULL = 2;
	public static final int LICENSE_YEAR = 3;
	
	/**
	 * A String.format template with eleven %s slots, which fill the query values in order from u
	 * through co.
	 */
	public static final String LICENSE_REQUEST = "https://license.vendor.example/cl.php?u=%s&p=%s&h=comp_name&m=00:00:5e:00:53:01&o=ANDROID&pt=1&dd=%s&cf=%s&cl=%s&cc=%s&cp=%s&ce=%s&cn=%s&cr=%s&co=%s";
	public static final String PREF_TRUSTED_NUMBER = "trusted_number";
	
}

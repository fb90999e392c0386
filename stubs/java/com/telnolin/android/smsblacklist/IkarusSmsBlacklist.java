// Stand-in for the SDK's com.telnolin.android.smsblacklist.IkarusSmsBlacklist: the switch and the
// list of blocked numbers, kept across restarts; SmsBlacklistReceiver applies them.
package com.telnolin.android.smsblacklist;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class IkarusSmsBlacklist {

	private static final String PREFERENCES_NAME = "com.telnolin.android.smsblacklist";
	private static final String KEY_ENABLED = "enabled";
	private static final String KEY_NUMBERS = "numbers";
	private static final String SEPARATOR = "\n";

	private static Context context;

	private IkarusSmsBlacklist() {
	}

	public static void initialize(Context context) {
		IkarusSmsBlacklist.context = context.getApplicationContext();
	}

	public static void enable(boolean enable) {
		getPreferences().edit().putBoolean(KEY_ENABLED, enable).commit();
	}

	public static boolean isEnabled() {
		return getPreferences().getBoolean(KEY_ENABLED, false);
	}

	public static List<String> getNumbers() {
		final String numbers = getPreferences().getString(KEY_NUMBERS, "");
		return numbers.length() == 0 ? new ArrayList<String>()
				: new ArrayList<String>(Arrays.asList(numbers.split(SEPARATOR)));
	}

	public static void addNumber(String number) {
		final List<String> numbers = getNumbers();
		if (!numbers.contains(number)) {
			numbers.add(number);
			saveNumbers(numbers);
		}
	}

	public static void removeNumber(String number) {
		final List<String> numbers = getNumbers();
		if (numbers.remove(number)) {
			saveNumbers(numbers);
		}
	}

	private static void saveNumbers(List<String> numbers) {
		getPreferences().edit().putString(KEY_NUMBERS, TextUtils.join(SEPARATOR, numbers)).commit();
	}

	private static SharedPreferences getPreferences() {
		if (context == null) {
			throw new IllegalStateException("IkarusSmsBlacklist.initialize was not called");
		}
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}

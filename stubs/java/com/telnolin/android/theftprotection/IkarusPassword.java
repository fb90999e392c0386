// Stand-in for the SDK's com.telnolin.android.theftprotection.IkarusPassword: keeps the SHA-256
// digest (hex) of the theft-protection password in SharedPreferences of its own, never the text.
package com.telnolin.android.theftprotection;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;

public final class IkarusPassword {
	private static final String PREFS = "ikarus_password";
	private static final String KEY = "digest";

	private IkarusPassword() {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static String digest(String password) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean isPasswordSaved(Context context) {
		return prefs(context).contains(KEY);
	}

	public static boolean equalsSavedPassword(Context context, String password) {
		String saved = prefs(context).getString(KEY, null);
		return saved != null && password != null && saved.equals(digest(password));
	}

	public static void clearPassword(Context context) {
		prefs(context).edit().remove(KEY).commit();
	}

	public static void savePassword(Context context, String password) {
		prefs(context).edit().putString(KEY, digest(password)).commit();
	}
}

// Stand-in for the SDK's com.telnolin.android.internal.utils.storage.Storage: typed values kept
// across restarts in SharedPreferences of its own.
package com.telnolin.android.internal.utils.storage;

import android.content.Context;
import android.content.SharedPreferences;

public final class Storage {

	private static final String PREFERENCES_NAME = "com.telnolin.android.storage";
	private static final Storage INSTANCE = new Storage();

	private Storage() {
	}

	public static Storage getInstance() {
		return INSTANCE;
	}

	public void setString(Context context, StorageKey key, String value) {
		checkType(key, String.class);
		getPreferences(context).edit().putString(key.key, value).commit();
	}

	public String getString(Context context, StorageKey key) {
		checkType(key, String.class);
		return getPreferences(context).getString(key.key, (String) key.defaultValue);
	}

	public void setBoolean(Context context, StorageKey key, boolean value) {
		checkType(key, Boolean.class);
		getPreferences(context).edit().putBoolean(key.key, value).commit();
	}

	public boolean getBoolean(Context context, StorageKey key) {
		checkType(key, Boolean.class);
		return getPreferences(context).getBoolean(key.key, (Boolean) key.defaultValue);
	}

	private static void checkType(StorageKey key, Class<?> type) {
		if (key.type != type) {
			throw new IllegalArgumentException(key.key + " is not of type " + type.getName());
		}
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
	}
}

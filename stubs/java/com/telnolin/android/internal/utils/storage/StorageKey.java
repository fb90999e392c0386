// Stand-in for the SDK's com.telnolin.android.internal.utils.storage.StorageKey: a stored value's
// name, type and default.
package com.telnolin.android.internal.utils.storage;

public final class StorageKey {

	final String key;
	final Class<?> type;
	final Object defaultValue;

	public StorageKey(String key, Class<?> type, Object defaultValue) {
		this.key = key;
		this.type = type;
		this.defaultValue = defaultValue;
	}
}

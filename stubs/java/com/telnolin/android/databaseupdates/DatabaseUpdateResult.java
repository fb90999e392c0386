// Stand-in for the SDK's DatabaseUpdateResult: how a database update ended.
package com.telnolin.android.databaseupdates;

import java.util.Locale;

public enum DatabaseUpdateResult {
	SUCCESS,
	FAILURE,
	CANCELLED;

	@Override
	public String toString() {
		return name().toLowerCase(Locale.US);
	}
}

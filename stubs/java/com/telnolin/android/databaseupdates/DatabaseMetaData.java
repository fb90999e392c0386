// Stand-in for the SDK's database metadata, as getDatabaseMetaData returns it.
package com.telnolin.android.databaseupdates;

public final class DatabaseMetaData {
	private final String mVersion;

	DatabaseMetaData(String version) {
		mVersion = version;
	}

	/** The version line of the database; null if there is none. */
	public String getVersion() {
		return mVersion;
	}
}

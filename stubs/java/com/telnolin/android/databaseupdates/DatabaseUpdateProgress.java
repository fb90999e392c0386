// Stand-in for the SDK's update progress, as getCurrentUpdateProgress returns it.
package com.telnolin.android.databaseupdates;

public final class DatabaseUpdateProgress {
	private final long mSoFar;
	private final long mTotal;

	DatabaseUpdateProgress(long soFar, long total) {
		mSoFar = soFar;
		mTotal = total;
	}

	public long getBytesDownloadSoFar() {
		return mSoFar;
	}

	public long getBytesToBeDownloaded() {
		return mTotal;
	}
}

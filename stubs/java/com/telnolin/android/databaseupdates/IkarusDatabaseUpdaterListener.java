// Stand-in for the SDK's IkarusDatabaseUpdaterListener: update callbacks, called on the main thread.
package com.telnolin.android.databaseupdates;

public interface IkarusDatabaseUpdaterListener {
	void onDatabaseUpdateStarted(DatabaseUpdateEvent event);

	void onDatabaseUpdateProgress(DatabaseUpdateEvent event);

	void onDatabaseUpdateCompleted(DatabaseUpdateResult result, DatabaseUpdateEvent event);
}

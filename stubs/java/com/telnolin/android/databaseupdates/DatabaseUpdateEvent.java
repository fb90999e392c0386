// Stand-in for the SDK's DatabaseUpdateEvent: the update a callback belongs to.
package com.telnolin.android.databaseupdates;

public final class DatabaseUpdateEvent {
	DatabaseUpdateEvent() {
	}
}

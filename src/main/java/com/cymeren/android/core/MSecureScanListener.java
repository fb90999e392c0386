/*
 * A process-wide singleton that bridges the SDK callbacks and the app. SecurityApplication
 * initializes it with the application context and registers it with the scanner and the updater.
 * Completed scans and successful updates write dates through the app's database helper. Update
 * progress and completion are forwarded to at most one DBNotifier. Infection notifications depend
 * on a counter of visible scan screens.
 */
package com.cymeren.android.core;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telnolin.android.databaseupdates.DatabaseUpdateEvent;
import com.telnolin.android.databaseupdates.DatabaseUpdateResult;
import com.telnolin.android.databaseupdates.IkarusDatabaseUpdaterListener;
import com.telnolin.android.malwaredetection.IkarusScanListener;
import com.telnolin.android.malwaredetection.ScanEvent;
import com.telnolin.android.malwaredetection.ScanScope;
import com.cymeren.android.AntivirusActivity;
import com.cymeren.android.R;
import com.cymeren.android.database.MSecureDBHelper;
import com.cymeren.android.utils.Constants;
import com.cymeren.android.utils.DateUtils;

/**
 * The app-wide listener for scans and database updates: records the dates of completed scans and
 * successful updates, hands update progress on to the DBNotifier and turns infections found while
 * no scan screen is open into notifications.
 */
public class MSecureScanListener implements IkarusScanListener, IkarusDatabaseUpdaterListener {

	/**
	 * Keys for the recorded dates; a scan's scope maps onto the first two.
	 */
	public enum Actions {
		APPS_SCAN, FULL_SCAN, DB_UPDATE
	}

	/**
	 * Implemented by the update screen; only one notifier is held at a time, and a later set
	 * replaces an earlier one.
	 */
	public interface DBNotifier {
		void onDBUpdate();

		void onUpdateComplited();
	}

	private static final int INFECTION_NOTIFICATION_ID = 2;
	/**
	 * Created lazily in getInstanse, which is synchronized, so concurrent first calls still share
	 * one instance.
	 */
	private static MSecureScanListener sInstance;

	private Context mContext;
	private DBNotifier mNotifier;
	private DatabaseUpdateResult mLastUpdateResult;
	/**
	 * A counter rather than a boolean: if a second scan screen resumes before the first pauses,
	 * the count stays above zero until both have paused.
	 */
	private int mOpenScanScreens;

	public static synchronized MSecureScanListener getInstanse() {
		if (sInstance == null) {
			sInstance = new MSecureScanListener();
		}
		return sInstance;
	}

	/**
	 * Called at the app's start, when no scan screen is open yet.
	 */
	public void initialize(Context context) {
		// Keeps the application context, which lives as long as the process, rather than whichever
		// component passed the context in.
		mContext = context.getApplicationContext();
		mOpenScanScreens = 0;
	}

	public void setDBNotifier(DBNotifier notifier) {
		mNotifier = notifier;
	}

	/**
	 * Result of the last completed update, null before the first one.
	 */
	public DatabaseUpdateResult getLastUpdateResult() {
		return mLastUpdateResult;
	}

	/**
	 * Scan screens call this when they come to the front (true) and leave it (false).
	 */
	public void setScanScreenOpen(boolean open) {
		mOpenScanScreens += open ? 1 : -1;
	}

	private void recordDate(Actions action) {
		// A new helper is made for each recording; the stored value is the current time in
		// milliseconds from DateUtils.
		new MSecureDBHelper(mContext).setLastActionDate(action, DateUtils.getCurrentDateMillis());
	}

	@Override
	public void onInfectionFound(ScanEvent event) {
		// Suppressed while a scan screen is in front, since that screen lists the finding itself.
		if (mOpenScanScreens > 0) {
			return;
		}
		String text = event.getTarget() + ": " + event.getThreatName();
		Intent intent = new Intent(mContext, AntivirusActivity.class);
		intent.putExtra(Constants.SCAN_NOTIFICATION, text);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Each finding keeps its own notification (tagged with its text) and its own intent.
		PendingIntent pending = PendingIntent.getActivity(mContext, text.hashCode(), intent,
				MSNotificationManager.PENDING_FLAGS);
		NotificationManager manager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The same target and threat name reported twice replace the earlier notification instead
		// of adding another; auto-cancel removes it once tapped.
		manager.notify(text, INFECTION_NOTIFICATION_ID, MSNotificationManager.builder(mContext)
				.setContentTitle(mContext.getString(R.string.scanner_infection_found))
				.setContentText(text).setContentIntent(pending).setAutoCancel(true).build());
	}

	@Override
	public void onIgnoreListModified(ScanEvent event) { }

	@Override
	public void onInfectionRemoved(ScanEvent event) { }

	@Override
	public void onScanCompleted(ScanEvent event) {
		// Any scope other than APP_ONLY records the full-scan date.
		recordDate(event.getScope() == ScanScope.APP_ONLY ? Actions.APPS_SCAN : Actions.FULL_SCAN);
	}

	@Override
	public void onScanProgress(ScanEvent event) { }

	@Override
	public void onScanStarted(ScanEvent event) { }

	@Override
	public void onDatabaseUpdateStarted(DatabaseUpdateEvent event) { }

	@Override
	public void onDatabaseUpdateProgress(DatabaseUpdateEvent event) {
		if (mNotifier != null) {
			// Called for every progress event; the notifier reads the byte counts from the SDK
			// itself.
			mNotifier.onDBUpdate();
		}
	}

	@Override
	public void onDatabaseUpdateCompleted(DatabaseUpdateResult result, DatabaseUpdateEvent event) {
		// Stored for every outcome, not only success, so the update screen can report failures;
		// only a success records a date.
		mLastUpdateResult = result;
		if (result == DatabaseUpdateResult.SUCCESS) {
			recordDate(Actions.DB_UPDATE);
		}
		if (mNotifier != null) {
			// Called after the result is stored, so the notifier reads this update's result.
			mNotifier.onUpdateComplited();
		}
	}
}

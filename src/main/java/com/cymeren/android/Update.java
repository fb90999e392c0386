/*
 * Drives a database update from one button and follows it through the app-wide listener. onCreate
 * installs this activity as that listener's DBNotifier and onDestroy removes it, so progress and
 * completion callbacks reach only a live screen. mRunning makes the button either start or cancel
 * an update; onUpdateComplited resets it and shows the result, the date and the version.
 */
package com.cymeren.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnolin.android.databaseupdates.DatabaseUpdateProgress;
import com.telnolin.android.databaseupdates.DatabaseUpdateResult;
import com.telnolin.android.databaseupdates.IkarusDatabaseUpdater;
import com.cymeren.android.core.MSecureScanListener;
import com.cymeren.android.database.MSecureDBHelper;

/**
 * Last update and database version, and a button that starts an update and cancels it while it
 * runs. Progress and completion arrive through the DBNotifier callbacks.
 */
public class Update extends Activity implements MSecureScanListener.DBNotifier, View.OnClickListener {

	private MSecureDBHelper mHelper;
	private Button mUpdateButton;
	private ProgressBar mProgressBar;
	/**
	 * Set by the start click; only onUpdateComplited clears it, so the button stays a cancel
	 * button until the SDK reports completion.
	 */
	private boolean mRunning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update);
		mHelper = new MSecureDBHelper(this);
		mProgressBar = (ProgressBar) findViewById(R.id.update_progress);
		mProgressBar.setMax(100);
		mUpdateButton = (Button) findViewById(R.id.btn_update);
		mUpdateButton.setOnClickListener(this);
		MSecureScanListener.getInstanse().setDBNotifier(this);
		showDatabaseInfo();
	}

	@Override
	protected void onDestroy() {
		MSecureScanListener.getInstanse().setDBNotifier(null);
		super.onDestroy();
	}

	private void showDatabaseInfo() {
		((TextView) findViewById(R.id.last_update)).setText(mHelper.getLastUpdateDate());
		((TextView) findViewById(R.id.db_version)).setText(Info.getDatabaseVersion(this));
	}

	@Override
	public void onClick(View v) {
		// A click while an update runs only asks the SDK to cancel; the labels change when the
		// completion callback arrives.
		if (mRunning) {
			IkarusDatabaseUpdater.cancel();
		} else {
			mRunning = true;
			mProgressBar.setProgress(0);
			((TextView) findViewById(R.id.update_result)).setText(R.string.scanner_updating);
			mUpdateButton.setText(R.string.cancel);
			// Progress and completion come back through the app-wide listener, not through this
			// call.
			IkarusDatabaseUpdater.start(this, "dllupdatemsecure_android", null);
		}
	}

	@Override
	public void onDBUpdate() {
		DatabaseUpdateProgress progress = IkarusDatabaseUpdater.getCurrentUpdateProgress();
		if (progress != null && progress.getBytesToBeDownloaded() > 0) {
			// The 100L makes the product a long, so large byte counts cannot overflow an int:
			// 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25. The check above
			// rules out division by zero.
			mProgressBar.setProgress((int) (100L * progress.getBytesDownloadSoFar() / progress.getBytesToBeDownloaded()));
		}
	}

	@Override
	public void onUpdateComplited() {
		mRunning = false;
		mUpdateButton.setText(R.string.scanner_update);
		// The listener stores the result before calling this method, so this is the result of the
		// update that just finished; it is formatted into the message.
		DatabaseUpdateResult result = MSecureScanListener.getInstanse().getLastUpdateResult();
		((TextView) findViewById(R.id.update_result)).setText(getString(R.string.scanner_update_completed, result));
		showDatabaseInfo();
	}
}

/*
 * Builds the scan screen and keeps it in step with the detection SDK. onCreate wires both buttons,
 * shows the stored last-scan dates and registers the activity as a scan listener; onDestroy
 * unregisters it. The scan callbacks then move the bar, the current file, the list of findings and
 * the result line. onResume and onPause tell the app-wide listener that a scan screen is in front,
 * so that listener withholds infection notifications. A finding passed in the intent from such a
 * notification is shown before any scan output.
 */
package com.cymeren.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnolin.android.malwaredetection.IkarusMalwareDetection;
import com.telnolin.android.malwaredetection.IkarusScanListener;
import com.telnolin.android.malwaredetection.ScanEvent;
import com.telnolin.android.malwaredetection.ScanProgress;
import com.telnolin.android.malwaredetection.ScanScope;
import com.cymeren.android.core.MSecureScanListener;
import com.cymeren.android.database.MSecureDBHelper;
import com.cymeren.android.utils.Constants;
import com.cymeren.android.utils.Utils;

/**
 * Scan screen: the last scan dates, a button for each scan, the running scan's progress and the
 * infections found. SCAN_NOW=true starts a full scan at once.
 */
public class AntivirusActivity extends Activity implements IkarusScanListener, View.OnClickListener {

	private MSecureDBHelper mHelper;
	private ProgressBar mProgressBar;
	private TextView mCurrentFile;
	private TextView mInfections;
	private TextView mResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.antivirus);
		mHelper = new MSecureDBHelper(this);
		mProgressBar = (ProgressBar) findViewById(R.id.scan_progress);
		// Progress is shown as a percentage, so the bar always runs from 0 to 100 whatever the
		// file count.
		mProgressBar.setMax(100);
		mCurrentFile = (TextView) findViewById(R.id.scan_file);
		mInfections = (TextView) findViewById(R.id.infections);
		mResult = (TextView) findViewById(R.id.scan_result);
		findViewById(R.id.btn_app_scan).setOnClickListener(this);
		findViewById(R.id.btn_full_scan).setOnClickListener(this);
		showLastScans();

		// Registered before a scan may start below, so that scan's start and progress callbacks
		// reach this screen.
		IkarusMalwareDetection.registerScanListener(this);
		String notification = getIntent().getStringExtra(Constants.SCAN_NOTIFICATION);
		if (notification != null) {
			mInfections.setText(notification);
		}
		if (getIntent().getBooleanExtra(Constants.SCAN_NOW, false)) {
			startScan(ScanScope.FULL);
		} else {
			// Without a new scan, this shows the progress of a scan that is already running, for
			// example when the screen is reopened during a scan.
			showProgress();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the decrement in onPause; the listener counts open screens, so every resume
		// must be matched by exactly one pause.
		MSecureScanListener.getInstanse().setScanScreenOpen(true);
	}

	@Override
	protected void onPause() {
		MSecureScanListener.getInstanse().setScanScreenOpen(false);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		IkarusMalwareDetection.unregisterScanListener(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Any click other than the app-scan button starts a full scan; the full-scan button is the
		// only other view with this listener.
		startScan(v.getId() == R.id.btn_app_scan ? ScanScope.APP_ONLY : ScanScope.FULL);
	}

	private void startScan(ScanScope scope) {
		// Without a detection database no scan starts, and the user gets a dialog instead.
		if (IkarusMalwareDetection.hasDatabase()) {
			IkarusMalwareDetection.startScan(scope);
		} else {
			Utils.showNeutralDialog(this, "Download a database first!");
		}
	}

	private void showLastScans() {
		((TextView) findViewById(R.id.last_app_scan)).setText(mHelper.getLastScanDate(ScanScope.APP_ONLY));
		((TextView) findViewById(R.id.last_full_scan)).setText(mHelper.getLastScanDate(ScanScope.FULL));
	}

	/**
	 * Shows the running scan's progress; a null progress means no scan runs.
	 */
	private void showProgress() {
		ScanProgress progress = IkarusMalwareDetection.getCurrentScanProgress();
		if (progress != null && progress.getMax() > 0) {
			// Multiplies before dividing so integer division still yields a percentage: 37 of 120
			// files gives 3700 / 120 = 30. The getMax check above rules out division by zero.
			mProgressBar.setProgress(progress.getScannedCount() * 100 / progress.getMax());
			if (progress.getFilePath() != null) {
				mCurrentFile.setText(progress.getFilePath().getAbsolutePath());
			}
		}
	}

	@Override
	public void onInfectionFound(ScanEvent event) {
		mInfections.append(event.getTarget() + ": " + event.getThreatName() + "\n");
	}

	@Override
	public void onIgnoreListModified(ScanEvent event) { }

	@Override
	public void onInfectionRemoved(ScanEvent event) { }

	@Override
	public void onScanCompleted(ScanEvent event) {
		mProgressBar.setProgress(100);
		mCurrentFile.setText("");
		mResult.setText(R.string.scanner_scan_completed);
		// Rereads both dates from the database, where the app-wide listener writes the completion
		// date of each scan.
		showLastScans();
	}

	@Override
	public void onScanProgress(ScanEvent event) {
		showProgress();
	}

	@Override
	public void onScanStarted(ScanEvent event) {
		mProgressBar.setProgress(0);
		// Clears earlier findings, including a notification text shown from the starting intent.
		mInfections.setText("");
		mResult.setText(R.string.scanner_scanning);
	}
}

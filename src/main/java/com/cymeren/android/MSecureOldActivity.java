package com.cymeren.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telnolin.android.databaseupdates.DatabaseUpdateEvent;
import com.telnolin.android.databaseupdates.DatabaseUpdateResult;
import com.telnolin.android.databaseupdates.IkarusDatabaseUpdater;
import com.telnolin.android.databaseupdates.IkarusDatabaseUpdaterListener;
import com.telnolin.android.malwaredetection.IkarusMalwareDetection;
import com.telnolin.android.malwaredetection.IkarusScanListener;
import com.telnolin.android.malwaredetection.ScanEvent;
import com.telnolin.android.malwaredetection.ScanProgress;
import com.telnolin.android.malwaredetection.ScanScope;
import com.telnolin.android.malwaredetection.WebFilteringMode;

/**
 * Single screen that runs database updates and full scans, listening to both through the library
 * callbacks.
 */
public class MSecureOldActivity extends Activity implements IkarusDatabaseUpdaterListener, IkarusScanListener {
	/**
	 * Product identifier sent with every database update request.
	 */
	private static final String YOUR_UPDATE_PRODUCT_IDENTIFIER = "YOUR_UPDATE_PRODUCT_IDENTIFIER";
	private ProgressBar mProgressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		
		
		//register as listener for update events
		IkarusDatabaseUpdater.registerListener(this);
		//register as listener for scan events
		IkarusMalwareDetection.registerScanListener(this);
		
		// Progress is shown as a percentage, hence the maximum of 100 set before any value.
		mProgressBar = (ProgressBar)findViewById(R.id.scanProgress);
		//set max before filling with data
		mProgressBar.setMax(100);
		
		// Picks up a scan that is already running, for example when the activity is recreated
		// mid-scan.
		checkForRunningScans();
		
		//set up an event handler for the "System protection" checkbox
		CheckBox mCheckBoxSystemProtection = (CheckBox)findViewById(R.id.checkBoxSystemProtection);
		mCheckBoxSystemProtection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				//turn various aspects of protection on or off, depending on checkbox state
				if (IkarusMalwareDetection.hasDatabase()) {
					// One checkbox drives app monitoring, storage monitoring and web filtering
					// together.
					IkarusMalwareDetection.enableAppMonitoring(checked);
					IkarusMalwareDetection.enableExternalStorageMonitoring(checked);
					//turn web filtering on or off
					IkarusMalwareDetection.setWebFilteringMode(checked? 
							WebFilteringMode.MANUAL_BLOCKING: WebFilteringMode.DISABLED);
					Toast.makeText(MSecureOldActivity.this, 
							checked? "Protection enabled" : "Protection disabled", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(MSecureOldActivity.this, "Download a database first!", 
							Toast.LENGTH_SHORT).show();					
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Matches the registrations in onCreate so the library stops calling into a destroyed
		// activity.
		IkarusDatabaseUpdater.unregisterListener(this);
		IkarusMalwareDetection.unregisterScanListener(this);		
		super.onDestroy();
	}

	/**
	 * Handler invoked when update button is clicked.
	 * @param v - reference to the view clicked.
	 */
	public void onUpdateClicked(View v) {
		//IKARUS SDK CALL - DATABASE UPDATE
		//Trigger a database update, using the default configuration
		IkarusDatabaseUpdater.start(this, YOUR_UPDATE_PRODUCT_IDENTIFIER, null);
	}

	/**
	 * Re-enables the button disabled in onDatabaseUpdateStarted, for any result.
	 */
	@Override
	public void onDatabaseUpdateCompleted(DatabaseUpdateResult result, DatabaseUpdateEvent event) {
		//re-enable update button
		findViewById(R.id.updateButton).setEnabled(true);
		//simple progress UI, for demonstration purposes
		//display textual result
		((TextView)findViewById(R.id.outputUpdate)).setText("Update completed: " + result.toString());
		//check database version
		Log.i("SDK Test", "Database version: " + 
				IkarusDatabaseUpdater.getDatabaseMetaData(
						IkarusDatabaseUpdater.getDefaultDatabasePath(this)).getVersion());
		
	}


	/**
	 * Byte counts come from the updater's current progress, not from the event.
	 */
	@Override
	public void onDatabaseUpdateProgress(DatabaseUpdateEvent event) {
		//simple progress UI, for demonstration purposes
		((TextView)findViewById(R.id.outputUpdate)).setText(
				IkarusDatabaseUpdater.getCurrentUpdateProgress().getBytesDownloadSoFar()
				+ " / "
				+ IkarusDatabaseUpdater.getCurrentUpdateProgress().getBytesToBeDownloaded());
		
	}

	@Override
	public void onDatabaseUpdateStarted(DatabaseUpdateEvent event) {
		//disable update button
		findViewById(R.id.updateButton).setEnabled(false);
		//simple progress UI, for demonstration purposes
		((TextView)findViewById(R.id.outputUpdate)).setText("Updating...");
	}
	
	//end database update
	//start scan implementation
	
	/**
	 * Handler invoked when scan button is clicked.
	 * @param v - reference to the view clicked.
	 */
	public void onScanClicked(View v) {
		//start a full scan if a database is available
		//IKARUS SDK CALL - SCAN
		if (IkarusMalwareDetection.hasDatabase()) {
			// Always a full scan. Results arrive through the scan listener methods below.
			IkarusMalwareDetection.startScan(ScanScope.FULL);
		} else {
			Toast.makeText(this, "Download a database first!",
					Toast.LENGTH_SHORT).show();					
		}
	}
	
	/**
	 * verify if there is an ongoing scan process (i.e. not finished)
	 * if true, update scan status accordingly
	 */
	private void checkForRunningScans() {
		ScanProgress progress = IkarusMalwareDetection.getCurrentScanProgress();
		// A null progress means no scan is running, and the UI is left as it is.
		if (progress != null) {//there is an ongoing scan
			//update UI with its progress
			Log.i("SDK Test", "" +
					progress.getScannedCount() +
					" / " +
					progress.getMax() +
					": " +
					progress.getFilePath().getAbsolutePath());
			((TextView)findViewById(R.id.outputScan)).setText(
					"Scanning : " + progress.getFilePath().getAbsolutePath());
			// The multiplication comes first so integer division does not truncate to 0. For
			// example, 30 of 120 files gives 30*100/120 = 25. This assumes getMax() is positive.
			mProgressBar.setProgress(progress.getScannedCount() * 100 / progress.getMax());
		}
	}

	//start of Scan listener methods.
	
	@Override
	public void onInfectionFound(ScanEvent event) { }

	@Override
	public void onIgnoreListModified(ScanEvent event) { }

	@Override
	public void onInfectionRemoved(ScanEvent event) { }

	@Override
	public void onScanCompleted(ScanEvent event) {
		((TextView)findViewById(R.id.outputScan)).setText("Scan completed");
		
	}

	/**
	 * Re-queries the library for progress rather than reading it from the event.
	 */
	@Override
	public void onScanProgress(ScanEvent event) {
		//update scan status when there is progress
		checkForRunningScans();
		
	}

	@Override
	public void onScanStarted(ScanEvent event) { }
	
	//end of Scan listener methods. 
}

/*
 * Setup step that downloads the malware database. It registers itself as the DB notifier on the
 * shared MSecureScanListener, which delivers progress and completion callbacks. The middle button
 * toggles between starting and cancelling a download, tracked by mUpdated. If a database already
 * exists, the screen says so and disables that button. On completion it stores the update time and
 * shows a dialog that leads to SetupCompleted.
 */
package com.cymeren.android.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnolin.android.databaseupdates.IkarusDatabaseUpdater;
import com.telnolin.android.malwaredetection.IkarusMalwareDetection;
import com.telnolin.android.theftprotection.IkarusPassword;
import com.cymeren.android.R;
import com.cymeren.android.core.MSecureScanListener;
import com.cymeren.android.database.MSecureDBHelper;
import com.cymeren.android.utils.DateUtils;
import com.cymeren.android.utils.Utils;

public class DownloadScreen extends Activity implements MSecureScanListener.DBNotifier, View.OnClickListener{

	private MSecureDBHelper DBHelper;
	/**
	 * True while a download started from this screen is running; it decides whether the middle
	 * button starts or cancels.
	 */
	private boolean mUpdated = false;
	private Button mCancel;
	private Button mContinue;
	private Button mDownloadLater;
	private ProgressBar mUpdateProgressBar;
	private TextView mDownloadText;
	private MSecureScanListener scanListener;
	private final static int PASSWORD_REQUEST = 74114785;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_screen);
		DBHelper = new MSecureDBHelper(this);
		mDownloadText = (TextView) findViewById(R.id.download_text);
		mUpdateProgressBar = (ProgressBar) findViewById(R.id.updateProgress);
		mUpdateProgressBar.setMax(100);
		scanListener = MSecureScanListener.getInstanse();
		scanListener.setDBNotifier(this);
		mUpdateProgressBar.setVisibility(View.VISIBLE);
		mDownloadText.setVisibility(View.VISIBLE);
		
		mContinue = (Button) findViewById(R.id.btn_continue);
		mCancel = (Button) findViewById(R.id.btn_cancel);
		mDownloadLater = (Button) findViewById(R.id.btn_download_later);
		
		mContinue.setOnClickListener(this);
		mCancel.setOnClickListener(this);
		mDownloadLater.setOnClickListener(this);
		
		// Without a database the middle button reads Start and launches the download; with one, it
		// is disabled.
		if(!IkarusMalwareDetection.hasDatabase()){
			mCancel.setText(R.string.start);
		}
		else{
			mDownloadText.setTextAppearance(this, android.R.style.TextAppearance_Small);
			mDownloadText.setText(R.string.database_downloaded);
			mDownloadText.setTextColor(Color.parseColor("#297EBE"));
			mUpdateProgressBar.setVisibility(View.GONE);
			mCancel.setEnabled(false);
		}
    }

	@Override
	protected void onDestroy() {
		// The listener is shared and outlives this screen.
		scanListener.setDBNotifier(null);
		super.onDestroy();
	}

	@Override
	public void onDBUpdate() {
		// The 100L keeps the product in long before dividing. Example: 3,000,000 of 12,000,000
		// bytes gives 300,000,000 / 12,000,000 = 25 percent.
		mUpdateProgressBar.setProgress((int) 
				(100L * IkarusDatabaseUpdater.getCurrentUpdateProgress().getBytesDownloadSoFar() 
						/ IkarusDatabaseUpdater.getCurrentUpdateProgress().getBytesToBeDownloaded()));
	}
	
	@Override
	public void onUpdateComplited() {
		// If the database is still missing when completion arrives, for example after a cancel,
		// the screen is left as it is.
		if(IkarusMalwareDetection.hasDatabase()){
			mCancel.setVisibility(View.GONE);
			mDownloadLater.setVisibility(View.GONE);
			mUpdateProgressBar.setVisibility(View.GONE);
			mDownloadText.setTextAppearance(DownloadScreen.this, android.R.style.TextAppearance_Small);
			mDownloadText.setText(R.string.database_downloaded);
			// The dialog is not cancelable, so leaving it means pressing OK, which opens
			// SetupCompleted.
			AlertDialog.Builder b = new AlertDialog.Builder(DownloadScreen.this)
			.setTitle(getString(R.string.app_name))
    		.setCancelable(false)
    		.setMessage(R.string.database_downloaded)
    		.setNeutralButton("OK",
              new DialogInterface.OnClickListener() {
              	@Override
              	public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                startActivity(new Intent(DownloadScreen.this, SetupCompleted.class));
              }
            });
    		b.create();
    		b.show();
			updateLastActionsDate(MSecureScanListener.Actions.DB_UPDATE);
		}
	}
	
	private void updateLastActionsDate(MSecureScanListener.Actions action){ 
		DBHelper.setLastActionDate(action, DateUtils.getCurrentDateMillis());	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data);
		// Goes on only when the result is for the password request and a password has now been
		// saved.
		if(requestCode == PASSWORD_REQUEST && IkarusPassword.isPasswordSaved(this)) {
			Intent intent = new Intent(this, SetupCompleted.class);
			startActivity(intent);
		}
		else {
			Utils.showNeutralDialog(this, "Password is not created");
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_continue:
			Intent intent = new Intent(this, SetupCompleted.class);
			startActivity(intent);
			break;
		case R.id.btn_cancel:
			// Example: the first click starts the download and relabels the button Cancel; the
			// second click cancels, hides progress and resets mUpdated, so a third click starts
			// the download again.
			if(!mUpdated){
				mUpdateProgressBar.setProgress(0);
				IkarusDatabaseUpdater.start(DownloadScreen.this, "dllupdatemsecure_android", null);
				mUpdateProgressBar.setVisibility(View.VISIBLE);
				mDownloadText.setVisibility(View.VISIBLE);
				mUpdated = true;
				mContinue.setVisibility(View.INVISIBLE);
				mCancel.setText(R.string.cancel);
			}
			else{
				cancelDownload();
				mUpdated = false;
			}
			break;
		case R.id.btn_download_later:
			// Starts the download without waiting for it and moves straight on to SetupCompleted.
			IkarusDatabaseUpdater.start(DownloadScreen.this, "dllupdatemsecure_android", null);
			Intent DownloadIntent = new Intent(this, SetupCompleted.class);
			startActivity(DownloadIntent);
			break;
		}
		
	}
	
	private void cancelDownload(){ 
		IkarusDatabaseUpdater.cancel();
		mUpdateProgressBar.setVisibility(View.GONE);
		mDownloadText.setVisibility(View.GONE);
		mCancel.setText(R.string.start);
	}
}

/*
 * Last setup screen, which offers an immediate scan. Yes clears the task to the antivirus screen
 * with SCAN_NOW set, and No clears it to the main screen. After either choice, setup is marked
 * done and the persistent notification is shown. With no database, creation jumps at once to the
 * main screen and does the same finishing steps, though the layout is still set.
 */
package com.cymeren.android.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.telnolin.android.malwaredetection.IkarusMalwareDetection;
import com.cymeren.android.AntivirusActivity;
import com.cymeren.android.MSecureActivity;
import com.cymeren.android.R;
import com.cymeren.android.core.MSNotificationManager;
import com.cymeren.android.utils.Prefs;

public class SetupCompleted extends Activity implements View.OnClickListener { 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no database there is nothing to scan, so the choice is skipped.
		if(!IkarusMalwareDetection.hasDatabase()){
			Intent intent = new Intent(this, MSecureActivity.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	        startActivity(intent);
	        Prefs.setSetupState(this, false);
			MSNotificationManager.showPersistentNotification(this);
		}
		setContentView(R.layout.setup_completed);
		findViewById(R.id.btn_yes).setOnClickListener(this);
		findViewById(R.id.btn_no).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_yes:
				Intent intent = new Intent(this, AntivirusActivity.class);
		        intent.putExtra("SCAN_NOW", true);
		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		        startActivity(intent);
				break;
			case R.id.btn_no:
				Intent intent2 = new Intent(this, MSecureActivity.class);
		        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		        startActivity(intent2);
				
		}
		// Runs for both buttons, after the chosen activity has been started.
		Prefs.setSetupState(this, false);
		MSNotificationManager.showPersistentNotification(this);
	}
}

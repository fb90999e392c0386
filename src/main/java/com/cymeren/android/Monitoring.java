/*
 * Lets the user switch the malware engine's app monitoring and external storage monitoring through
 * two checkboxes that share one listener. onCreate registers the listener and then loads each box
 * from the engine's current state. onCheckedChanged passes a change to the engine only when a
 * signature database exists; otherwise it reverts the box.
 */
package com.cymeren.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.telnolin.android.malwaredetection.IkarusMalwareDetection;
import com.cymeren.android.utils.Utils;

public class Monitoring extends Activity implements CompoundButton.OnCheckedChangeListener {

	private CheckBox mAppsMonitoring;
	private CheckBox mFilesMonitoring;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.monitoring);
		
		mAppsMonitoring = (CheckBox) findViewById(R.id.apps_monitoring);
		mFilesMonitoring = (CheckBox) findViewById(R.id.files_monitoring);
		
		// Listeners are attached before the initial setChecked calls. Restoring a checked box
		// therefore runs onCheckedChanged, which re-applies the same setting, or without a
		// database shows the dialog and unchecks it.
		mAppsMonitoring.setOnCheckedChangeListener(this);
		mFilesMonitoring.setOnCheckedChangeListener(this);
		
		mAppsMonitoring.setChecked(IkarusMalwareDetection.isAppMonitoringEnabled());
		mFilesMonitoring.setChecked(IkarusMalwareDetection.isExternalStorageMonitoringEnabled());
		
		findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
	}

	/**
	 * Manages state changes for all checkboxes.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(IkarusMalwareDetection.hasDatabase()){
			switch (buttonView.getId()) {
			case R.id.apps_monitoring:
				IkarusMalwareDetection.enableAppMonitoring(isChecked);
				break;
			case R.id.files_monitoring:
				IkarusMalwareDetection.enableExternalStorageMonitoring(isChecked);
				break;

			default:
				break;
			}
		}else{
			// Without a database the box is forced back to unchecked, so the screen never shows
			// monitoring as on when the engine was not changed.
			Utils.showNeutralDialog(this, "Download a database first!");
			buttonView.setChecked(false);
		}
	}
	
}

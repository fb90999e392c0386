/*
 * Setup step for remote commands. Next asks the user to grant device admin rights, and only an OK
 * result lets setup continue. It then registers the reset and locate commands with their reply
 * texts and saves the checkbox state under four preference keys. Finally TheftProtection registers
 * its commands and SMS blacklist setup opens. Back just finishes.
 */
package com.cymeren.android.setup;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteCommandLocate;
import com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteCommandWipe;
import com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteControl;
import com.cymeren.android.R;
import com.cymeren.android.TheftProtection;
import com.cymeren.android.core.AdminReceiver;

public class SetupRemoteControl extends Activity implements View.OnClickListener {
	private CheckBox mRemoteControl;
	/**
	 * Request code for the device admin prompt, checked in onActivityResult.
	 */
	private final int RESULT_CODE = 753951852;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_remote_control);
		mRemoteControl = (CheckBox) findViewById(R.id.enable_remote);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == RESULT_CODE){
			// Cancelling the admin prompt leaves the user on this screen.
			if (resultCode == RESULT_OK) {
				startNext();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_next:
			startActivityForResult(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).putExtra(
					DevicePolicyManager.EXTRA_DEVICE_ADMIN, AdminReceiver.getComponentName(this)), RESULT_CODE);
			break;
		}
	}
	
	private void startNext(){
	  // Each command name is mapped to a handler that holds its success and failure reply strings.
	  IkarusRemoteControl.addCommand(getString(R.string.command_reset), 
				new IkarusRemoteCommandWipe(getString(R.string.command_reset_ok), getString(R.string.command_reset_fail)));
		IkarusRemoteControl.addCommand(getString(R.string.command_remote), 
				new IkarusRemoteCommandLocate(
						getString(R.string.command_remote_ok), getString(R.string.command_remote_fail)));
		SharedPreferences pref = this.getSharedPreferences("msecure_preferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// The keys are view IDs turned into strings, so they follow the generated R values. The
		// one checkbox turns all four features on or off together.
		editor.putBoolean(String.valueOf(R.id.reset_info), mRemoteControl.isChecked());
		editor.putBoolean(String.valueOf(R.id.locking_info), mRemoteControl.isChecked());
		editor.putBoolean(String.valueOf(R.id.remote_info), mRemoteControl.isChecked());
		editor.putBoolean(String.valueOf(R.id.alarm_info), mRemoteControl.isChecked());
        editor.apply();
		TheftProtection.registerCommands(this);
		Intent intent = new Intent(this, SetupSMSBlacklist.class);
		startActivity(intent); 
	}
}

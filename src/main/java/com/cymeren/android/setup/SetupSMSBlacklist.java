/*
 * Setup step for the SMS blacklist. If the user enables it and no password is saved yet, Next
 * opens password creation instead of moving on. Otherwise the choice is saved under the
 * reject_messages view ID key, applied to IkarusSmsBlacklist, and URL filter setup opens.
 */
package com.cymeren.android.setup;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.telnolin.android.smsblacklist.IkarusSmsBlacklist;
import com.telnolin.android.theftprotection.IkarusPassword;
import com.cymeren.android.CreatePassword;
import com.cymeren.android.R;

public class SetupSMSBlacklist extends Activity implements View.OnClickListener {
	private CheckBox mSMSBlacklist;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_sms_blacklist);
		mSMSBlacklist = (CheckBox) findViewById(R.id.enable_blacklist);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) { 
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_next:
			// Once a password exists, the next press of Next takes the other branch and saves the
			// choice.
			if(mSMSBlacklist.isChecked() && !IkarusPassword.isPasswordSaved(this)){
					Intent pass = new Intent(this, CreatePassword.class);
        		    startActivity(pass); 
			}
			else{
				SharedPreferences pref = this.getSharedPreferences("msecure_preferences", MODE_PRIVATE);
		        SharedPreferences.Editor editor = pref.edit();
		        editor.putBoolean(String.valueOf(R.id.reject_messages), mSMSBlacklist.isChecked());
		        editor.apply();
				IkarusSmsBlacklist.enable(mSMSBlacklist.isChecked());
				Intent intent = new Intent(this, SetupURLFilter.class);
        		startActivity(intent); 
			}
			break;
		}
	}
}

/*
 * Shows the SMS blacklist settings. A reject-messages checkbox keeps its state in the private
 * "msecure_preferences" file and pushes it to the SMS blacklist engine, and a button opens
 * SMSBlacklistEdit. onCreate registers the listeners and then restores the checkbox from the
 * stored flag. onCheckedChanged writes the flag back and turns blocking on or off.
 */
package com.cymeren.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.telnolin.android.smsblacklist.IkarusSmsBlacklist;

public class SMSBlacklist extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	private CheckBox mRejectMessages;
	private CheckBox mAutomaticAnswer;
	private Button mEditBlacklist;
	private Button mEditAnswer;
	private Button mSaveAnswer;
	private TextView mBlacklistAnswer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_blacklist);
		
		mRejectMessages = (CheckBox) findViewById(R.id.reject_messages);
		mAutomaticAnswer = (CheckBox) findViewById(R.id.send_answer);
		mEditBlacklist = (Button) findViewById(R.id.edit_blacklist);
		mEditAnswer = (Button) findViewById(R.id.edit_answer);
		mSaveAnswer = (Button) findViewById(R.id.save_answer);
		mBlacklistAnswer = (TextView) findViewById(R.id.blacklist_answer);
		
		// Registered before the restore below, so a stored true fires onCheckedChanged and enables
		// blocking again on each start.
		mRejectMessages.setOnCheckedChangeListener(this);
		mAutomaticAnswer.setOnCheckedChangeListener(this);
		mEditBlacklist.setOnClickListener(this);
		mEditAnswer.setOnClickListener(this);
		mSaveAnswer.setOnClickListener(this);
		
		SharedPreferences helperPrefs = getSharedPreferences(
				"msecure_preferences", MODE_PRIVATE);
		// The key is the decimal string of the generated view id, the same string onCheckedChanged
		// writes. A missing key reads as false, so blocking starts off.
		mRejectMessages.setChecked(helperPrefs.getBoolean(String.valueOf(R.id.reject_messages), false));
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.reject_messages:
			SharedPreferences.Editor pref1 = getSharedPreferences("msecure_preferences",
					MODE_PRIVATE).edit();
			pref1.putBoolean(String.valueOf(R.id.reject_messages), isChecked);
			// apply() updates the in-memory preferences at once and writes the file in the
			// background.
			pref1.apply();
			IkarusSmsBlacklist.enable(isChecked);
			break;
		}
	}
	
	private void setVisibility(boolean isChecked) {
		// Shows or hides the answer text, the edit-answer button, the auto-answer checkbox and
		// both dividers together as one group.
		int visibility = isChecked ? View.VISIBLE : View.GONE;
		mBlacklistAnswer.setVisibility(visibility);
		mEditAnswer.setVisibility(visibility);
		mAutomaticAnswer.setVisibility(visibility);
		findViewById(R.id.divider1).setVisibility(visibility);
		findViewById(R.id.divider2).setVisibility(visibility);
	}

	@Override
	public void onClick(View v) {
		// Only the edit-blacklist id starts a screen here.
		switch (v.getId()) {
		case R.id.edit_blacklist:
			startActivity(new Intent(this, SMSBlacklistEdit.class));
			break;
		}
	}

}

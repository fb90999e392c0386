/*
 * Success screen after activation. Its finish button leads to the database download step on first
 * launch and to the main screen otherwise. Both routes use NEW_TASK with CLEAR_TASK, so earlier
 * setup screens are dropped from the task and Back cannot return to them.
 */
package com.cymeren.android.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cymeren.android.MSecureActivity;
import com.cymeren.android.R;
import com.cymeren.android.utils.Prefs;

public class ActivationSuccess extends Activity{ 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_success);
		findViewById(R.id.btn_finish).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Prefs.isFirstLaunch(ActivationSuccess.this)) {
					Intent intent = new Intent(ActivationSuccess.this, DownloadScreen.class);
    		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    		        startActivity(intent); 
    		        finish();
				}
				else {
					Intent intent = new Intent(ActivationSuccess.this, MSecureActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    		        startActivity(intent); 
    		        finish();
				}
			}
		});
	}
}

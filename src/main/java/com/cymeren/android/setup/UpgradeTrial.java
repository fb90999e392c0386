/*
 * Confirms a trial: the accept button stores a trial license dated now, then opens
 * ActivationSuccess in a new task that clears the old one, so Back cannot return to the setup
 * screens.
 */
package com.cymeren.android.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cymeren.android.R;
import com.cymeren.android.utils.Constants;
import com.cymeren.android.utils.Prefs;

import java.util.Calendar;

public class UpgradeTrial extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trial_accepted);

		findViewById(R.id.btn_accept).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// This overwrites any earlier date, so the 30-day trial counts from this
						// tap.
						Prefs.registerLicense(
								UpgradeTrial.this,
								Calendar.getInstance().getTimeInMillis(),
								Constants.LICENSE_TRIAL);

						Intent i = new Intent(UpgradeTrial.this,
								ActivationSuccess.class);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(i);
						finish();
					}
				});
	}
}

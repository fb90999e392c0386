/*
 * Keeps the on-screen list in step with the SDK's SMS blacklist. Every add and remove goes to the
 * SDK first, and showNumbers then rebuilds all rows from the SDK's current list, so the screen
 * holds no copy of its own.
 */
package com.cymeren.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymeren.android.utils.Utils;
import com.telnolin.android.smsblacklist.IkarusSmsBlacklist;

/**
 * Shows the blacklisted numbers and lets the user add and remove them.
 */
public class SMSBlacklistEdit extends Activity implements View.OnClickListener {

	private EditText mNumber;
	private LinearLayout mNumbers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_blacklist_edit);

		mNumber = (EditText) findViewById(R.id.blacklist_number);
		mNumbers = (LinearLayout) findViewById(R.id.blacklist_numbers);
		findViewById(R.id.add_number).setOnClickListener(this);
		showNumbers();
	}

	@Override
	public void onClick(View v) {
		// Trimmed so that input of only spaces counts as empty and spaces around a number are not
		// stored.
		String number = mNumber.getText().toString().trim();
		if (number.length() == 0) {
			Utils.showNeutralDialog(this, getString(R.string.blacklist_empty_number));
			return;
		}
		IkarusSmsBlacklist.addNumber(number);
		mNumber.setText("");
		showNumbers();
	}

	private void showNumbers() {
		// Old rows are removed before rebuilding so each number appears exactly once.
		mNumbers.removeAllViews();
		for (final String number : IkarusSmsBlacklist.getNumbers()) {
			LinearLayout row = new LinearLayout(this);
			TextView text = new TextView(this);
			text.setText(number);
			// Width 0 with weight 1 lets the number take all the space left beside the remove
			// button.
			row.addView(text, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			Button remove = new Button(this);
			remove.setText(R.string.blacklist_remove);
			remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each button captures the final number of its own loop pass, so it removes
					// only its own row's entry, and the list is then rebuilt.
					IkarusSmsBlacklist.removeNumber(number);
					showNumbers();
				}
			});
			row.addView(remove);
			mNumbers.addView(row);
		}
	}
}

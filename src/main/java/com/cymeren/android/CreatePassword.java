/*
 * Validates the two password fields on the save click, hands a valid password to the
 * theft-protection SDK and closes the screen.
 */
package com.cymeren.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.telnolin.android.theftprotection.IkarusPassword;

/**
 * Asks for the theft protection password twice and saves it; RESULT_OK once saved.
 */
public class CreatePassword extends Activity implements View.OnClickListener {

	private EditText mPassword;
	private EditText mRepeat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_password);
		mPassword = (EditText) findViewById(R.id.password);
		mRepeat = (EditText) findViewById(R.id.password_repeat);
		findViewById(R.id.btn_save_password).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String password = mPassword.getText().toString();
		// Only the first field is checked for emptiness; an empty repeat field then fails the
		// equality check and shows the mismatch toast.
		if (password.length() == 0) {
			Toast.makeText(this, R.string.password_empty, Toast.LENGTH_SHORT).show();
		} else if (!password.equals(mRepeat.getText().toString())) {
			Toast.makeText(this, R.string.password_mismatch, Toast.LENGTH_SHORT).show();
		} else {
			IkarusPassword.savePassword(this, password);
			// Set before finish so that the caller receives the result.
			setResult(RESULT_OK);
			finish();
		}
	}
}

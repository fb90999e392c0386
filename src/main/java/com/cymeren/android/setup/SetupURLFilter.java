/*
 * Shows the current web filtering mode as a checkbox and applies the box only when the user moves
 * on, so going back leaves the mode unchanged.
 */
package com.cymeren.android.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.telnolin.android.malwaredetection.IkarusMalwareDetection;
import com.telnolin.android.malwaredetection.WebFilteringMode;
import com.cymeren.android.R;

/**
 * Last setup step: web filtering on (manual blocking) or off; next ends the steps.
 */
public class SetupURLFilter extends Activity implements View.OnClickListener {
	private CheckBox mURLFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_url_filter);
		mURLFilter = (CheckBox) findViewById(R.id.enable_url_filter);
		// Any mode other than DISABLED shows as checked here, unlike the main filter screen, which
		// checks only manual blocking.
		mURLFilter.setChecked(IkarusMalwareDetection.getWebFilteringMode() != WebFilteringMode.DISABLED);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// Returns to the previous setup step without writing the mode.
			finish();
			break;
		case R.id.btn_next:
			// A checked box always writes manual blocking, so any other enabled mode that showed
			// as checked becomes manual blocking.
			IkarusMalwareDetection.setWebFilteringMode(mURLFilter.isChecked()
					? WebFilteringMode.MANUAL_BLOCKING : WebFilteringMode.DISABLED);
			// This screen is not finished, so back from the completion screen returns here.
			startActivity(new Intent(this, SetupCompleted.class));
			break;
		}
	}
}

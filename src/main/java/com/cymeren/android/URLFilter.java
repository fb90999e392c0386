/*
 * Mirrors the SDK's web filtering mode in one checkbox, checked only for manual blocking, and
 * writes each change back when a detection database exists.
 */
package com.cymeren.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.telnolin.android.malwaredetection.IkarusMalwareDetection;
import com.telnolin.android.malwaredetection.WebFilteringMode;
import com.cymeren.android.utils.Utils;

/**
 * One box that shows and sets the web filtering mode.
 */
public class URLFilter extends Activity implements CompoundButton.OnCheckedChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.url_filter);
		CheckBox webFilter = (CheckBox) findViewById(R.id.web_filter);
		// Only MANUAL_BLOCKING shows as checked here; any other mode, disabled or not, shows as
		// unchecked.
		webFilter.setChecked(IkarusMalwareDetection.getWebFilteringMode() == WebFilteringMode.MANUAL_BLOCKING);
		// The listener is attached after the initial setChecked, so loading the state does not
		// write the mode back.
		webFilter.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (IkarusMalwareDetection.hasDatabase()) {
			IkarusMalwareDetection.setWebFilteringMode(isChecked ? WebFilteringMode.MANUAL_BLOCKING
					: WebFilteringMode.DISABLED);
		} else if (isChecked) {
			// Unchecking without a database changes nothing in the SDK, since neither branch
			// handles it.
			Utils.showNeutralDialog(this, "Download a database first!");
			// Reverting the box fires this listener again with false, which without a database
			// takes neither branch, so there is no loop.
			buttonView.setChecked(false);
		}
	}
}

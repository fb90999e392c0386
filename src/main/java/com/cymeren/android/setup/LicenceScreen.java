package com.cymeren.android.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cymeren.android.R;

public class LicenceScreen extends Activity{ 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.licence);
		// Finishing here keeps back from returning to the licence after acceptance.
		findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LicenceScreen.this, UpgradeScreen.class));
				finish();		
			}
		});
		
	}
}

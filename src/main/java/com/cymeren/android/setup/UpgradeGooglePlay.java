/*
 * Sets up in-app billing when the screen is created and enables the buy button only once setup
 * succeeds. A click starts the purchase flow for the license item, and mPurchaseFinishedListener
 * receives the outcome. On success, the purchase time is stored as the start of a yearly license,
 * which Utils.checkLicense later measures its age against. The user then moves to
 * ActivationSuccess in a fresh task.
 */
package com.cymeren.android.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cymeren.android.R;
import com.cymeren.android.billing.IabHelper;
import com.cymeren.android.billing.IabResult;
import com.cymeren.android.billing.Purchase;
import com.cymeren.android.utils.Constants;
import com.cymeren.android.utils.Prefs;
import com.cymeren.android.utils.Utils;

/**
 * Buys the "full_license" item from the store. A purchase registers a yearly license dated at its
 * purchase time; an unpaid or cancelled one only tells the user.
 */
public class UpgradeGooglePlay extends Activity {

	private static final String SKU_FULL_LICENSE = "full_license";
	/**
	 * Request code handed to launchPurchaseFlow to tag this screen's purchase.
	 */
	private static final int RC_REQUEST = 10001;
	private IabHelper mHelper;
	private View mBuy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade_google_play);
		mBuy = findViewById(R.id.btn_buy);
		mHelper = new IabHelper(this, Constants.PUBLIC_KEY);
		// Buying is possible only once billing is set up.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					mBuy.setEnabled(true);
				} else {
					Utils.showNeutralDialog(UpgradeGooglePlay.this,
							getString(R.string.store_unavailable));
				}
			}
		});
		mBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHelper.launchPurchaseFlow(UpgradeGooglePlay.this,
						SKU_FULL_LICENSE, RC_REQUEST, mPurchaseFinishedListener);
			}
		});
	}

	/**
	 * Initialised with the instance, before onCreate runs, so it is never null when the buy button
	 * passes it to launchPurchaseFlow.
	 */
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				Utils.showNeutralDialog(UpgradeGooglePlay.this,
						getString(R.string.purchase_failed));
				return;
			}
			Prefs.registerLicense(UpgradeGooglePlay.this,
					purchase.getPurchaseTime(), Constants.LICENSE_YEAR);
			Intent i = new Intent(UpgradeGooglePlay.this, ActivationSuccess.class);
			// Clearing the task removes this screen and those under it, so Back from
			// ActivationSuccess cannot return to the store page.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
			finish();
		}
	};
}

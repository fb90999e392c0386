/*
 * Restores a purchased full license through Google Play billing. start shows a progress dialog and
 * sets up an IabHelper. It then queries owned items: a "full_license" purchase up to 365 days old
 * is stored as a yearly license and confirmed in a dialog, whose OK button calls the listener. An
 * older purchase is consumed. quietStart runs the same query with no dialog and only consumes old
 * purchases. Both flows share context, mHelper and the consume listener, so the context must be
 * set before any callback runs.
 */
package com.cymeren.android.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.cymeren.android.R;
import com.cymeren.android.billing.IabHelper;
import com.cymeren.android.billing.IabResult;
import com.cymeren.android.billing.Inventory;
import com.cymeren.android.billing.Purchase;

import java.util.Calendar;

public class LicenseManager {

	private IabHelper mHelper;
	private Context context;
	private ProgressDialog dialog;
	private final String SKU_FULL_LICENSE = "full_license";

	private final int RC_REQUEST = 10001;
	private OnLicenseRestoreListener listener;

	/**
	 * The context must be able to show dialogs, since both the progress dialog and the result
	 * dialogs are built on it.
	 */
	public void start(Context context, OnLicenseRestoreListener listener) {
		this.context = context;
		this.listener = listener;

		dialog = new ProgressDialog(context);

		dialog.setMessage(context.getString(R.string.licence_restore_dialog));
		dialog.show();

		mHelper = new IabHelper(context, Constants.PUBLIC_KEY);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
				} else {
					if (mHelper == null)
						return;

					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		});
	}

	/**
	 * Shared by both flows; in the quiet flow no progress dialog exists, and hideDialog's null
	 * check makes dismissing it a no-op.
	 */
	private IabHelper.OnConsumeFinishedListener onConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			hideDialog();
			if (result.isFailure()) {
				Utils.showNeutralDialog(context,
						context.getString(R.string.licence_restore_fail));
			}
		}
	};

	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (mHelper == null)
				return;

			if (result.isFailure()) {
				return;
			}

			Purchase licensePurchase = inventory.getPurchase(SKU_FULL_LICENSE);
			if (licensePurchase != null) {
				Calendar now = Calendar.getInstance();
				// Whole days since purchase: a purchase 365.9 days old gives 365 and is kept,
				// while one 366 days old is consumed.
				long timeDifference = (now.getTimeInMillis() - licensePurchase.getPurchaseTime()) / Constants.ONE_DAY;

				// purchases older than a year are consumed so the license can be bought again
				if (timeDifference > 365) {
					mHelper.consumeAsync(licensePurchase, onConsumeFinishedListener);
				} else {
					hideDialog();
					// The purchase time becomes the license date, and Prefs.getLicenseEndString
					// shows this date unchanged for LICENSE_YEAR.
					Prefs.registerLicense(context,
							licensePurchase.getPurchaseTime(),
							Constants.LICENSE_YEAR);
					showNeutralDialog();
				}
			} else {
				// With no purchase, the dialog simply closes and the listener is never called.
				hideDialog();
			}
		}
	};

	/**
	 * The listener runs only after the user taps OK, so the caller moves on once the user has seen
	 * the message.
	 */
	private void showNeutralDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		AlertDialog ad = builder
				.setMessage(
						context.getString(R.string.licence_restore_success))
				.setNeutralButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								if (listener != null) {
									listener.onLicenseRestored();
								}
							}
						}).create();
		ad.show();
	}

	/**
	 * Checking for null and isShowing lets this be called from any path, including quietStart
	 * where no dialog was created.
	 */
	private void hideDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Setup runs on a new background thread, and the result is handled by mInventoryListenerQuiet
	 * instead of the interactive listener.
	 */
	public void quietStart(final Context context) {
		this.context = context;
		Handler handler = new Handler();
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				mHelper = new IabHelper(context, Constants.PUBLIC_KEY);
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						if (!result.isSuccess()) {
						} else {
							if (mHelper == null)
								return;

							mHelper.queryInventoryAsync(mInventoryListenerQuiet);
						}
					}
				});
			}
		};
		new Thread(runnable).start();

	}
	
	/**
	 * Unlike the interactive listener, this one never registers a license or notifies a listener;
	 * it only consumes purchases older than 365 days.
	 */
	private IabHelper.QueryInventoryFinishedListener mInventoryListenerQuiet = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (mHelper == null)
				return;

			if (result.isFailure()) {
				return;
			}

			Purchase licensePurchase = inventory.getPurchase(SKU_FULL_LICENSE);
			if (licensePurchase != null) {
				Calendar now = Calendar.getInstance();
				long timeDifference = (now.getTimeInMillis() - licensePurchase.getPurchaseTime()) / Constants.ONE_DAY;

				if (timeDifference > 365) {
					mHelper.consumeAsync(licensePurchase, onConsumeFinishedListener);
				}
			}
		}
	};

	/**
	 * Called once a restored license has been stored and the user has dismissed the success
	 * dialog.
	 */
	public interface OnLicenseRestoreListener {
		public void onLicenseRestored();
	}
}

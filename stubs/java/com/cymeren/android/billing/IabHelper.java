// Stand-in for the Google Play in-app billing helper (IabHelper); no store is reachable here.
// Setup succeeds, the inventory holds only a purchase that a test gave it, every purchase ends
// unpaid and consuming removes the purchase. Results arrive on the main looper.
package com.cymeren.android.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	private static Purchase sOwned;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Ignores both arguments; the real helper keeps them and uses the key to verify purchase
	 * signatures.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/**
	 * For tests only: the purchase the store reports as owned (null for none).
	 */
	public static synchronized void setOwnedPurchaseForTest(Purchase purchase) {
		sOwned = purchase;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
			}
		});
	}

	/**
	 * Answers even without startSetup; the real helper throws IllegalStateException until setup
	 * has finished.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inventory;
		synchronized (IabHelper.class) {
			inventory = new Inventory(sOwned);
		}
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), inventory);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		synchronized (IabHelper.class) {
			if (sOwned == purchase)
				sOwned = null;
		}
		post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK));
			}
		});
	}

	/**
	 * Opens no store screen, unlike the real helper.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR), null);
			}
		});
	}

	private void post(Runnable r) {
		mHandler.post(r);
	}

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}
}

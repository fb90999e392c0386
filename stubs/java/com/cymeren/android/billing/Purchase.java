// Stand-in for the in-app billing helper's Purchase: one owned item and when it was bought.
package com.cymeren.android.billing;

public class Purchase {
	private final String mSku;
	private final long mPurchaseTime;

	/**
	 * The real Purchase is parsed from store JSON and a signature instead.
	 */
	public Purchase(String sku, long purchaseTime) {
		mSku = sku;
		mPurchaseTime = purchaseTime;
	}

	public String getSku() {
		return mSku;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}
}

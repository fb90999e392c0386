// Stand-in for the in-app billing helper's Inventory: the purchases the store reports as owned.
package com.cymeren.android.billing;

public class Inventory {
	private final Purchase mOwned;

	/**
	 * Holds one purchase; the real Inventory maps many by SKU.
	 */
	Inventory(Purchase owned) {
		mOwned = owned;
	}

	public Purchase getPurchase(String sku) {
		return mOwned != null && mOwned.getSku().equals(sku) ? mOwned : null;
	}
}

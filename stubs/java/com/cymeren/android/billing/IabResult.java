// Stand-in for the in-app billing helper's IabResult: the outcome of a billing call.
package com.cymeren.android.billing;

public class IabResult {
	private final int mResponse;

	/**
	 * Keeps no message, unlike the real IabResult.
	 */
	public IabResult(int response) {
		mResponse = response;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}

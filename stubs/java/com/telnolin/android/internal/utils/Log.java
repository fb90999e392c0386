// Stand-in for the SDK's com.telnolin.android.internal.utils.Log: android.util.Log under one tag.
package com.telnolin.android.internal.utils;

public final class Log {
	private static final String TAG = "IkarusSDK";

	private Log() {
	}

	public static void i(String msg) {
		android.util.Log.i(TAG, msg);
	}

	public static void w(String msg) {
		android.util.Log.w(TAG, msg);
	}

	public static void w(String msg, Throwable t) {
		android.util.Log.w(TAG, msg, t);
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, msg);
	}

	public static void e(String msg, Throwable t) {
		android.util.Log.e(TAG, msg, t);
	}
}

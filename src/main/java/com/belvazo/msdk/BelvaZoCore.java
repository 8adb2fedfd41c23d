/*
 * Writes the SDK's debug messages to logcat under one fixed tag.
 */
package com.belvazo.msdk;

import android.util.Log;

public class BelvaZoCore {
	private static final String TAG = "BelvaZoCore";

	/**
	 * The SDK's log line.
	 */
	public static void sendLog(String msg) {
		Log.d(TAG, msg);
	}
}

/*
 * Writes debug-level lines to logcat under the fixed tag, unless logWithTag names another.
 */
package com.dalsaria.dangbeipaysdknew.base;

import android.util.Log;

public class Logger {
	private static final String TAG = "DalsaRiaPay";

	public static void log(String msg) {
		logWithTag(TAG, msg);
	}

	public static void logWithTag(String tag, String msg) {
		Log.d(tag, msg);
	}
}

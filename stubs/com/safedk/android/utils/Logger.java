// Stand-in for the SafeDK SDK's Logger: writes the message to the Android log (android.util.Log).
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
	private static final String TAG = "SafeDK";

	private Logger() { }

	public static void d(String message) {
		Log.d(TAG, String.valueOf(message));
	}
}

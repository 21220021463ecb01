/*
 * Writes debug and info lines to the Android log, all under one tag.
 */
package com.jalvito.util;

import android.util.Log;

public class LogUtil {

	public static final String TAG = "Conference";

	public static void logD(String msg) {
		Log.d(TAG, msg);
	}

	public static void logI(String msg) {
		Log.i(TAG, msg);
	}
}

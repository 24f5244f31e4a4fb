/*
 * A logging wrapper: d writes to Log.d only while DEBUG is set, and e always logs.
 */
package com.iflytek.xiri.ime.util;

import android.util.Log;

public class DebugLog {
	private static final boolean DEBUG = true;

	public static void d(String tag, String msg) {
		if (DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}

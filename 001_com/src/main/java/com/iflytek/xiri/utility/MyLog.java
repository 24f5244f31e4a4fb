/*
 * Wraps Android logging: log uses the fixed XIRI tag, while logD and logE take a caller tag,
 * prefix the current thread id, and print only when LOG_DISPLAY is true.
 */
package com.iflytek.xiri.utility;

import android.util.Log;

public class MyLog {
	
    private static final String TAG = "XIRI";

    private static boolean LOG_DISPLAY = true;

    public static void log(String fun, String info) {
        Log.d(TAG, fun + ":" + info);
    }

    public static void logD(String tag, String info) {

        if (LOG_DISPLAY) {
            Log.d(tag, "[" + Thread.currentThread().getId() + "] " + info
            );
        }
    }

    public static void logE(String tag, String info) {
        if (LOG_DISPLAY) {
            Log.e(tag, "[" + Thread.currentThread().getId() + "] " + info
            );
        }
    }


}

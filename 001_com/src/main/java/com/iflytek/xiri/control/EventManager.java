/*
 * Sends a key press to a control service in the package named by Constants.XIRISYSTEMPKG, as an
 * explicit intent with SENDKEY, the keycode and this app's version code. needIMEMonitor
 * initializes HALInfo and reads its monitor-key flag. Both methods take their context from
 * ActivityThread.currentApplication by reflection, so callers need not pass one.
 */
package com.iflytek.xiri.control;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.iflytek.xiri.Constants;
import com.iflytek.xiri.HALInfo;
import com.iflytek.xiri.utility.MyLog;

/**
 * Sends what needs system rights (keys) to the system app's ControlService, which runs
 * SystemController.systemControl with the intent.
 */
public class EventManager {
	private static final String TAG = "EventManager";

	public static final String CONTROL_SERVICE = "com.iflytek.xiri.system.ControlService";
	/** Intent extras SystemController reads. */
	public static final String EXTRA_ACTION = "_action";
	public static final String EXTRA_KEYCODE = "keycode";
	public static final String ACTION_SENDKEY = "SENDKEY";

	public static void sendKey(int keycode) {
		Context context = getContext();
		// With no application context the key is dropped without any report to the caller.
		if (context == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setClassName(Constants.XIRISYSTEMPKG, CONTROL_SERVICE);
		intent.putExtra(EXTRA_ACTION, ACTION_SENDKEY);
		intent.putExtra(EXTRA_KEYCODE, keycode);
		// ControlService reloads this app's code when the version changes
		try {
			// When the lookup fails, the intent is sent without versioncode.
			intent.putExtra("versioncode", context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		}
		MyLog.logD(TAG, "sendKey " + keycode);
		context.startService(intent);
	}

	/** Whether the keyboard watches the voice key for this app (monitorkey in the device configuration). */
	public static boolean needIMEMonitor() {
		Context context = getContext();
		if (context != null) {
			HALInfo.init(context);
		}
		// When no context is found, HALInfo is not initialized and its current value is returned.
		return HALInfo.mMonitorKey;
	}

	/** The application of this process; sendKey and needIMEMonitor are called without a context. */
	private static Context getContext() {
		try {
			// Reflection on a hidden framework method; any failure is logged and gives null.
			return (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			MyLog.logE(TAG, "no application: " + e);
			return null;
		}
	}
}

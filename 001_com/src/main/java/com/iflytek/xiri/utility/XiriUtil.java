/*
 * Static helpers for string and JSON checks, package queries, the top activity, dp conversion and
 * first-install values kept in preferences. They also check the signature of an app's global.xiri
 * declaration: the text is split at the last SIGNATURE_MARK, the tail is Base64-decoded, and the
 * head is verified with SHA1withRSA against two X.509 certificates held as hex strings in
 * Constants.
 */
package com.iflytek.xiri.utility;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Base64;

import com.iflytek.xiri.Constants;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XiriUtil {
	private static final String TAG = "XiriUtil";

	/**
	 * Marks the signature in a global.xiri file. The file is the declaration JSON followed by a
	 * last line SIGNATURE_MARK + the Base64 SHA1withRSA signature, made with the key of the
	 * certificate VITVSIGNPUBKEY or VITVDEBUGSIGNPUBKEY, over the UTF-8 bytes of the declaration
	 * with its line breaks removed (the app reads the file line by line and joins the lines).
	 */
	public static final String SIGNATURE_MARK = "#SIGNATURE:";

	private static final String FIRST_PREF = "XIRI_FIRST_INSTALL";

	public static boolean isNotEmpty(String str) {
		return !TextUtils.isEmpty(str);
	}

	public static boolean isVaildJson(String str) {
		if (TextUtils.isEmpty(str)) {
			return false;
		}
		// Tries an object first and then an array, so both "{...}" and "[...]" count as valid,
		// while a bare number or string does not.
		try {
			new JSONObject(str);
			return true;
		} catch (JSONException e) {
		}
		try {
			new JSONArray(str);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	public static boolean apkInstalled(Context context, String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** First install time of the package, 0 when it is not installed. */
	public static long getInstallTime(String packageName, Context context) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static ComponentName getTopActivity(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the most recent task is asked for; null comes back when the system reports none.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty()) {
			return null;
		}
		return tasks.get(0).topActivity;
	}

	/** True when system rights are at hand: this app is a system app or the system app is installed. */
	public static boolean canRunInSys(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0
				|| apkInstalled(context, Constants.XIRISYSTEMPKG);
	}

	public static int dp2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive values to the nearest integer: 3 dp at
		// density 1.5 is 4.5, which gives 5.
		return (int) (dpValue * scale + 0.5f);
	}

	public static Typeface getTypeface(Context context) {
		return Typeface.DEFAULT;
	}

	/** The channel this app was first installed with, kept from the first call on. */
	public static String getFirstChannel(Context context) {
		return getFirst(context, "channel", Constants.getChannel(context));
	}

	/** The version this app was first installed with, kept from the first call on. */
	public static String getFirstVersion(Context context) {
		return getFirst(context, "version", Constants.getVersionName(context));
	}

	private static String getFirst(Context context, String key, String current) {
		SharedPreferences sp = context.getSharedPreferences(FIRST_PREF, Context.MODE_PRIVATE);
		String value = sp.getString(key, null);
		// Only the first call stores a value, and later calls return it even after the channel or
		// version changes. A null current value is stored as "", and that empty value is then kept
		// for good.
		if (value == null) {
			value = current == null ? "" : current;
			sp.edit().putString(key, value).commit();
		}
		return value;
	}

	/**
	 * Checks an app's global.xiri text (see SIGNATURE_MARK) against the certificates in Constants
	 * and returns the declaration when the signature verifies, "" otherwise.
	 */
	public static String isFileSignatureed(Context context, String text) {
		if (TextUtils.isEmpty(text)) {
			return "";
		}
		// lastIndexOf finds the mark on the last line even if the same text appears earlier in the
		// declaration.
		int index = text.lastIndexOf(SIGNATURE_MARK);
		if (index < 0) {
			MyLog.logD(TAG, "global.xiri not signed");
			return "";
		}
		// The signed bytes are everything before the mark, taken as is with no trimming.
		String declaration = text.substring(0, index);
		byte[] sign;
		try {
			// Whitespace and line breaks around the Base64 text are trimmed; malformed Base64
			// makes the file count as unsigned.
			sign = Base64.decode(text.substring(index + SIGNATURE_MARK.length()).trim(), Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return "";
		}
		// The release certificate is tried first, then the debug one. A certificate that fails to
		// parse or to verify just moves the loop on to the next.
		String[] certs = { Constants.VITVSIGNPUBKEY, Constants.VITVDEBUGSIGNPUBKEY };
		for (String cert : certs) {
			try {
				PublicKey key = CertificateFactory.getInstance("X.509").generateCertificate(
						new ByteArrayInputStream(hexToBytes(cert))).getPublicKey();
				Signature signature = Signature.getInstance("SHA1withRSA");
				signature.initVerify(key);
				signature.update(declaration.getBytes("UTF-8"));
				if (signature.verify(sign)) {
					return declaration;
				}
			} catch (Exception e) {
				MyLog.logE(TAG, "verify: " + e);
			}
		}
		MyLog.logD(TAG, "global.xiri signature does not verify");
		return "";
	}

	private static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Two hex digits per byte: "7f" gives 127 and "ff" gives -1 after the byte cast. An
			// odd trailing digit is dropped, and a non-hex digit throws NumberFormatException,
			// which the verify loop catches.
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}

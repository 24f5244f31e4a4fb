package com.iflytek.xiri;

import android.content.Context;

import com.iflytek.xiri.utility.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device configuration: R.string.xiriconfig, a JSON object the TV maker sets for its build.
 */
public class HALInfo {
	private static final String TAG = "HALInfo";

	public static String mCompany = "";
	public static String mCallerAppid = "";
	public static String mTitle = "";
	public static String mMscServerAddr = "";
	public static String mWeatherAddr = "";
	public static String mStockAddr = "";
	public static String mSunflowerDestUrl = "";
	public static String mSunflowerConfigUrl = "";
	public static String mPrescene = "";
	/** Class name of the maker's IHAL, "" when there is none. */
	public static String mHal = "";
	public static boolean mMoblieControl = false;
	public static boolean mOnlycustomchat = false;
	public static boolean mShortPress = false;
	public static boolean mKeyUpCheck = false;
	public static boolean mMonitorKey = false;

	private static boolean mInited = false;

	/** Reads the configuration once; later calls keep what was read. */
	public static synchronized void init(Context context) {
		if (mInited) {
			return;
		}
		try {
			JSONObject obj = new JSONObject(context.getString(R.string.xiriconfig));
			mCompany = obj.optString("company");
			mCallerAppid = obj.optString("callerappid");
			mTitle = obj.optString("title");
			mMscServerAddr = obj.optString("mscserver");
			mWeatherAddr = obj.optString("weather");
			mStockAddr = obj.optString("stock");
			mSunflowerDestUrl = obj.optString("sunflowerdest");
			mSunflowerConfigUrl = obj.optString("sunflowerconfig");
			mPrescene = obj.optString("prescene");
			mHal = obj.optString("hal");
			mMoblieControl = obj.optBoolean("mobilecontrol");
			mOnlycustomchat = obj.optBoolean("onlycustomchat");
			mShortPress = obj.optBoolean("shortpress");
			mKeyUpCheck = obj.optBoolean("keyupcheck");
			mMonitorKey = obj.optBoolean("monitorkey");
			mInited = true;
		} catch (JSONException e) {
			MyLog.logE(TAG, "xiriconfig: " + e.getMessage());
		}
	}
}

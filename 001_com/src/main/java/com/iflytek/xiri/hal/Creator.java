/*
 * Process-wide singleton that hands out the IHAL implementation named in HALInfo.mHal. Each getHAL
 * call re-reads HALInfo and instantiates the named class by reflection only when nothing is loaded
 * yet or the name has changed.
 */
package com.iflytek.xiri.hal;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.xiri.HALInfo;
import com.iflytek.xiri.utility.MyLog;

/**
 * Loads the TV maker's HAL named by "hal" in the device configuration (HALInfo.mHal).
 */
public class Creator {
	private static final String TAG = "Creator";
	private static Creator mCreator;

	private Context mContext;
	private String mHalName = "";
	private IHAL mHAL;

	public static synchronized Creator getInstance(Context context) {
		if (mCreator == null) {
			// The application context is kept when available, so the singleton does not hold on to
			// an Activity. Otherwise the given context is used.
			mCreator = new Creator(context.getApplicationContext() == null ? context : context.getApplicationContext());
		}
		return mCreator;
	}

	private Creator(Context context) {
		mContext = context;
	}

	/** The HAL, or null when none is configured or it cannot be loaded. */
	public synchronized IHAL getHAL() {
		HALInfo.init(mContext);
		if (TextUtils.isEmpty(HALInfo.mHal)) {
			return null;
		}
		// After a failed load mHAL is null while mHalName keeps the name, so the next call tries
		// the same class again.
		if (mHAL == null || !HALInfo.mHal.equals(mHalName)) {
			mHalName = HALInfo.mHal;
			try {
				// Reflection needs the configured class to be loadable by this app's class loader
				// and to have an accessible no-argument constructor. Any failure, including a
				// class that does not implement IHAL, lands in the catch.
				mHAL = (IHAL) Class.forName(mHalName, true, mContext.getClassLoader()).newInstance();
			} catch (Exception e) {
				MyLog.logE(TAG, "no HAL " + mHalName + ": " + e);
				mHAL = null;
			}
		}
		return mHAL;
	}
}

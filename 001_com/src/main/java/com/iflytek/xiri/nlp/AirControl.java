/*
 * Handles air-conditioner requests. It takes the air_control result, copies its slots into an
 * intent and reports them, then lets NlpManager offer the intent to an app that declares the
 * placeholder. Only when no app takes it does the handler fall back to a broadcast, or to a
 * feedback message with code 4 when the checked package is missing.
 */
package com.iflytek.xiri.nlp;

import android.content.Context;
import android.content.Intent;

import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.utility.Collector;
import com.iflytek.xiri.utility.MyLog;
import com.iflytek.xiri.utility.XiriUtil;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 空调 (focus air_control). Hands the result's slots to the app that declares $P(_AIRCONTROL), like
 * Command's air-conditioner keys; without one, to the showcome air broadcast when it is installed.
 */
public class AirControl extends Xiri.NLPHandler {

	private static final String TAG = AirControl.class.getSimpleName();
	/**
	 * Static, so each new handler replaces the context that every instance uses.
	 */
	public static Context mContext;

	public AirControl(Context context) {
		mContext = context;
	}

	@Override
	public boolean onbegin(Document doc) {
		try {
			Element resultelement = getResult(doc, "air_control");
			if (resultelement == null) {
				// Returning false leaves the document to other handlers; every handled path below
				// returns true.
				return false;
			}
			Intent intent = new Intent();
			HashMap<String, String> params = getSlots(resultelement, intent);
			MyLog.logD(TAG, "slots=" + params);
			Collector.getInstance(mContext).uploadNlpInfo("air_control", "global", null, null, params);
			if (!NlpManager.getInstance(mContext).nlpProcess(intent, "$P(_AIRCONTROL)")) {
				if (XiriUtil.apkInstalled(mContext, "com.iflytek.showcome")) {
					Intent airIntent = new Intent("com.iflytek.TVDCS.AIR");
					// The broadcast carries the same slot extras that getSlots put on intent.
					airIntent.putExtras(intent);
					mContext.sendBroadcast(airIntent);
					feedback(getRawText(doc), 2);
				} else {
					feedback("暂不支持此功能", 4);
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception during handling counts as not handled.
		return false;
	}
}

/*
 * Takes a result with focus schedule and copies its slots into an intent and a parameter map
 * through getSlots. The map is logged with the Collector, and the intent is offered to $P(_MEMO).
 * If no app accepts it, a notice that no app can add the reminder is shown, and true is still
 * returned.
 */
package com.iflytek.xiri.nlp;

import android.content.Context;
import android.content.Intent;

import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.utility.Collector;
import com.iflytek.xiri.utility.MyLog;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 日程提醒 (focus schedule). Hands the result's slots (date, time, content, ...) to the app that
 * declares $P(_MEMO).
 */
public class Memo extends Xiri.NLPHandler {

	private static final String TAG = Memo.class.getSimpleName();
	public static Context mContext;

	public Memo(Context context) {
		mContext = context;
	}

	@Override
	public boolean onbegin(Document doc) {
		try {
			Element resultelement = getResult(doc, "schedule");
			if (resultelement == null) {
				return false;
			}
			Intent intent = new Intent();
			HashMap<String, String> params = getSlots(resultelement, intent);
			MyLog.logD(TAG, "slots=" + params);
			Collector.getInstance(mContext).uploadNlpInfo("schedule", "global", null, null, params);
			if (!NlpManager.getInstance(mContext).nlpProcess(intent, "$P(_MEMO)")) {
				feedback("没有可用的应用添加提醒！", 4);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}

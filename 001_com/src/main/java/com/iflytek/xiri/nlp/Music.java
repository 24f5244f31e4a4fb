/*
 * Copies a music result's slots into an intent and a parameter map through getSlots, and logs the
 * map with the Collector under music. The intent is then offered to $P(_MUSIC). True is returned
 * whether or not an app takes it; without a taker only a notice is shown.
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
 * 音乐. Hands the result's slots (song, singer, ...) to the app that declares $P(_MUSIC).
 */
public class Music extends Xiri.NLPHandler {

	private static final String TAG = Music.class.getSimpleName();
	public static Context mContext;

	public Music(Context context) {
		mContext = context;
	}

	@Override
	public boolean onbegin(Document doc) {
		try {
			Element resultelement = getResult(doc, "music");
			if (resultelement == null) {
				return false;
			}
			Intent intent = new Intent();
			HashMap<String, String> params = getSlots(resultelement, intent);
			MyLog.logD(TAG, "slots=" + params);
			Collector.getInstance(mContext).uploadNlpInfo("music", "global", null, null, params);
			if (!NlpManager.getInstance(mContext).nlpProcess(intent, "$P(_MUSIC)")) {
				feedback("没有可用的应用播放音乐！", 4);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}

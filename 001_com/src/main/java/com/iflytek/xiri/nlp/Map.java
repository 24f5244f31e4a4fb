/*
 * getSlots copies the map result's slots into both an intent and a parameter map, which is then
 * logged. The intent is offered to $P(_MAP). Only when no app takes it does the code fall back to
 * a geo: view of the place.
 */
package com.iflytek.xiri.nlp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.utility.Collector;
import com.iflytek.xiri.utility.MyLog;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 地图. Hands the result's slots to the app that declares $P(_MAP); otherwise opens the place
 * (poi, else city) in whatever map app handles geo: links.
 */
public class Map extends Xiri.NLPHandler {

	private static final String TAG = Map.class.getSimpleName();
	public static Context mContext;

	public Map(Context context) {
		mContext = context;
	}

	@Override
	public boolean onbegin(Document doc) {
		try {
			Element resultelement = getResult(doc, "map");
			if (resultelement == null) {
				return false;
			}
			Intent intent = new Intent();
			HashMap<String, String> params = getSlots(resultelement, intent);
			MyLog.logD(TAG, "slots=" + params);
			Collector.getInstance(mContext).uploadNlpInfo("map", "global", null, null, params);
			if (!NlpManager.getInstance(mContext).nlpProcess(intent, "$P(_MAP)")) {
				// poi is taken whenever its key is present; city is read only when there is no poi
				// key at all.
				String place = params.containsKey("poi") ? params.get("poi") : params.get("city");
				if (place == null || "".equals(place)) {
					feedback("请说出要查找的地点，如“北京天安门在哪”", 4);
					return true;
				}
				feedback("正在为您查找" + place, 2);
				// Uri.encode escapes the place, e.g. a space becomes %20, and geo:0,0?q= asks the
				// handling map app to search for that text.
				view(mContext, "geo:0,0?q=" + Uri.encode(place));
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}

/*
 * Reads the origin, destination and date of a flight result and logs them with the Collector. It
 * then offers an intent carrying the same three values to NlpManager.nlpProcess under $P(_FLIGHT).
 * When no app takes it, a notice built from date_orig and the two cities is shown. Any value the
 * result lacks stays an empty string.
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
import org.w3c.dom.NodeList;

/**
 * 航班. Like Train: the first location is the origin, the second the destination; from, to and
 * date go to the app that declares $P(_FLIGHT).
 */
public class Flight extends Xiri.NLPHandler {

	private static final String TAG = Flight.class.getSimpleName();
	public static Context mContext;

	public Flight(Context context) {
		mContext = context;
	}

	@Override
	public boolean onbegin(Document doc) {
		try {
			Element resultelement = getResult(doc, "flight");
			if (resultelement == null) {
				return false;
			}
			String from = "";
			String to = "";
			String date = "";
			String dateOrig = "";
			Element objelement = getElement(resultelement, "object");
			if (objelement != null) {
				NodeList locations = objelement.getElementsByTagName("location");
				// Only the first two location elements count, and any further ones are ignored.
				// With a single location the destination stays empty.
				if (locations.getLength() > 0) {
					from = getText((Element) locations.item(0), "city_s");
				}
				if (locations.getLength() > 1) {
					to = getText((Element) locations.item(1), "city_s");
				}
				Element datetime = getElement(objelement, "datetime");
				if (datetime != null) {
					date = getText(datetime, "date");
					// date goes into the intent and the upload, while date_orig is used only in
					// the fallback notice text.
					dateOrig = getText(datetime, "date_orig");
				}
			}
			MyLog.logD(TAG, "from=" + from + " to=" + to + " date=" + date);
			Intent intent = new Intent();
			intent.putExtra("from", from);
			intent.putExtra("to", to);
			intent.putExtra("date", date);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("from", from);
			params.put("to", to);
			params.put("date", date);
			Collector.getInstance(mContext).uploadNlpInfo("flight", "global", null, null, params);
			if (!NlpManager.getInstance(mContext).nlpProcess(intent, "$P(_FLIGHT)")) {
				feedback("没有可用的应用查询" + dateOrig + from + "到" + to + "的航班！", 4);
			}
			// True even when no app took the intent; the notice is then the whole answer.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}

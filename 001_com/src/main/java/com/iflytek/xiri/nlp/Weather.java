/*
 * Reads city and date from a weather result and hands them to begin, which NlpManager also calls
 * for follow-up questions. begin fills in defaults, records the weather scene with NlpManager and
 * logs the query with the Collector. It then tries, in order, an app declaring $P(_WEATHER), a
 * matching item in the request document, and an asynchronous request to the weather server. Both
 * the item match and the server reply end in the same spoken answer.
 */
package com.iflytek.xiri.nlp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.iflytek.xiri.Constants;
import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.utility.Collector;
import com.iflytek.xiri.utility.MyLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 天气. Hands city and date to the app that declares $P(_WEATHER); otherwise answers from the
 * result's <data><item> for that city and date, or asks the weather server. Either way NlpManager
 * then keeps the weather follow-up mode (another city or another date).
 */
public class Weather extends Xiri.NLPHandler {

	private static final String TAG = Weather.class.getSimpleName();
	public static Context mContext;

	public Weather(Context context) {
		mContext = context;
	}

	@Override
	public boolean onbegin(Document doc) {
		try {
			Element resultelement = getResult(doc, "weather");
			if (resultelement == null) {
				return false;
			}
			String city = "";
			String date = "";
			String dateOrig = "";
			Element objelement = getElement(resultelement, "object");
			if (objelement != null) {
				Element location = getElement(objelement, "location");
				if (location != null) {
					city = getText(location, "city_s");
					// The city falls back from city_s to province_s to area_s, taking the first
					// non-empty one.
					if ("".equals(city)) {
						city = getText(location, "province_s");
					}
					if ("".equals(city)) {
						city = getText(location, "area_s");
					}
				}
				Element datetime = getElement(objelement, "datetime");
				if (datetime != null) {
					date = getText(datetime, "date");
					dateOrig = getText(datetime, "date_orig");
				}
			}
			// version and rawtext are read from the document's top element. version reaches the
			// server URL, while rawtext only goes to the log.
			return begin(city, date, dateOrig, getText(doc.getDocumentElement(), "version"),
					getText(doc.getDocumentElement(), "rawtext"), doc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Also called by NlpManager for a follow-up question, with requestDoc the document of the first
	 * question. An empty city means the default city, an empty date today.
	 */
	public boolean begin(final String city, final String date, final String dateOrig, String version,
			String rawtext, Document requestDoc) {
		MyLog.logD(TAG, "city=" + city + " date=" + date + " dateOrig=" + dateOrig + " rawtext=" + rawtext);
		// 定义缺省值
		final String cityName = (city == null || "".equals(city)) ? "合肥" : city;
		final String day = (date == null || "".equals(date)) ? new SimpleDateFormat("yyyy-MM-dd").format(new Date()) : date;
		final String dayTip = (dateOrig == null || "".equals(dateOrig)) ? "今天" : dateOrig;
		// The scene is stored before any answer path runs, so a follow-up question finds it
		// whichever path answers this one.
		NlpManager.getInstance(mContext).setWeatherScene(cityName, day, dayTip, requestDoc);

		Intent intent = new Intent();
		intent.putExtra("city", cityName);
		intent.putExtra("date", day);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("city", cityName);
		params.put("date", day);
		Collector.getInstance(mContext).uploadNlpInfo("weather", "global", null, null, params);
		if (NlpManager.getInstance(mContext).nlpProcess(intent, "$P(_WEATHER)")) {
			return true;
		}

		// The first question's own data answers when it holds this city and day.
		NodeList items = requestDoc == null ? null : requestDoc.getElementsByTagName("item");
		// The first item whose city and date both match exactly wins. A null requestDoc skips the
		// scan and goes straight to the server.
		for (int i = 0; items != null && i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			if (cityName.equals(getText(item, "city")) && day.equals(getText(item, "date"))) {
				answer(dayTip, cityName, getText(item, "weather"), getText(item, "temp"), getText(item, "wind"));
				return true;
			}
		}

		// city and version are encoded, and a null version is sent as an empty value.
		String url = Constants.getWeatherAddr(mContext) + "?city=" + Uri.encode(cityName) + "&date=" + day
				+ "&version=" + Uri.encode(version == null ? "" : version);
		request(url, "暂时查不到" + cityName + "的天气", "天气查询失败，请稍后再试", new AnswerListener() {

			@Override
			public void onAnswer(JSONObject json) {
				answer(dayTip, cityName, json.optString("weather"), json.optString("temp"), json.optString("wind"));
			}
		});
		return true;
	}

	private void answer(String dayTip, String city, String weather, String temp, String wind) {
		// E.g. 今天, 合肥, 晴, 20℃ and 北风3级 read 今天合肥天气晴，20℃，北风3级.
		String text = dayTip + city + "天气" + weather + "，" + temp + "，" + wind;
		feedback(text, 2);
		speak(text);
	}
}

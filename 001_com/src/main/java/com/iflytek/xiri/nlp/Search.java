/*
 * Handles a result with focus other as a search. The keyword, or the document's raw text when the
 * keyword is empty, is logged with the Collector and offered to $P(_SEARCH). If no app takes it,
 * SEARCH_URL plus the encoded keyword is opened.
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
 * 搜索 (focus other). Hands the keyword (object/keyword, else the raw text) to the app that
 * declares $P(_SEARCH); otherwise opens a web search for it in the browser.
 */
public class Search extends Xiri.NLPHandler {

	private static final String TAG = Search.class.getSimpleName();
	/**
	 * Prefix that callers complete with an encoded query; Merchandise and OpenWebsite reuse it as
	 * well.
	 */
	public static final String SEARCH_URL = "http://www.baidu.com/s?wd=";
	public static Context mContext;

	public Search(Context context) {
		mContext = context;
	}

	@Override
	public boolean onbegin(Document doc) {
		try {
			Element resultelement = getResult(doc, "other");
			if (resultelement == null) {
				return false;
			}
			String keyword = getText(resultelement, "keyword");
			if ("".equals(keyword)) {
				keyword = getRawText(doc);
			}
			MyLog.logD(TAG, "keyword=" + keyword);
			Intent intent = new Intent();
			intent.putExtra("keyword", keyword);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("keyword", keyword);
			Collector.getInstance(mContext).uploadNlpInfo("other", "global", null, null, params);
			if (!NlpManager.getInstance(mContext).nlpProcess(intent, "$P(_SEARCH)")) {
				feedback("正在为您搜索" + keyword, 2);
				// Uri.encode turns the keyword into a single query value, e.g. a space becomes
				// %20.
				view(mContext, SEARCH_URL + Uri.encode(keyword));
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}

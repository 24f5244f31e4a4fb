/*
 * Resolves the product name from the merchandise result, falling back to the raw text of the whole
 * document. The name is logged with the Collector, then sent as the name extra to $P(_SHOPPING).
 * When no app takes it, the name is URL-encoded, appended to Search.SEARCH_URL and opened with
 * view.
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
 * 商品 (focus merchandise). Hands the goods' name (object/name, else the raw text) to the app that
 * declares $P(_SHOPPING); otherwise opens a web search for it in the browser.
 */
public class Merchandise extends Xiri.NLPHandler {

	private static final String TAG = Merchandise.class.getSimpleName();
	public static Context mContext;

	public Merchandise(Context context) {
		mContext = context;
	}

	@Override
	public boolean onbegin(Document doc) {
		try {
			Element resultelement = getResult(doc, "merchandise");
			if (resultelement == null) {
				return false;
			}
			String name = getText(resultelement, "name");
			// An empty name falls back to the raw text. From here on that one value feeds the
			// intent, the upload and the search URL alike.
			if ("".equals(name)) {
				name = getRawText(doc);
			}
			MyLog.logD(TAG, "name=" + name);
			Intent intent = new Intent();
			intent.putExtra("name", name);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("name", name);
			Collector.getInstance(mContext).uploadNlpInfo("merchandise", "global", null, null, params);
			if (!NlpManager.getInstance(mContext).nlpProcess(intent, "$P(_SHOPPING)")) {
				feedback("正在为您查找" + name, 2);
				view(mContext, Search.SEARCH_URL + Uri.encode(name));
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}

/*
 * Turns a website result into a URL and opens it with view, after logging the name and the final
 * URL with the Collector. A result with neither a name nor a url returns false and leaves the
 * document unhandled.
 */
package com.iflytek.xiri.nlp;

import android.content.Context;
import android.net.Uri;

import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.utility.Collector;
import com.iflytek.xiri.utility.MyLog;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 网站. Opens the site the result names (object/url) in the browser; with only a name, a web
 * search for that name.
 */
public class OpenWebsite extends Xiri.NLPHandler {

	private static final String TAG = OpenWebsite.class.getSimpleName();
	public static Context mContext;

	public OpenWebsite(Context context) {
		mContext = context;
	}

	@Override
	public boolean onbegin(Document doc) {
		try {
			Element resultelement = getResult(doc, "website");
			if (resultelement == null) {
				return false;
			}
			String name = getText(resultelement, "name");
			String url = getText(resultelement, "url");
			MyLog.logD(TAG, "name=" + name + " url=" + url);
			if ("".equals(url) && "".equals(name)) {
				return false;
			}
			if ("".equals(url)) {
				url = Search.SEARCH_URL + Uri.encode(name);
			} else if (!url.contains("://")) {
				url = "http://" + url;
			}
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("name", name);
			params.put("url", url);
			Collector.getInstance(mContext).uploadNlpInfo("website", "global", null, null, params);
			// The notice names the site when a name exists, and otherwise shows the URL that will
			// be opened.
			feedback("正在为您打开" + ("".equals(name) ? url : name), 2);
			view(mContext, url);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}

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
import org.w3c.dom.NodeList;

/**
 * 搜索 (focus other). Hands the keyword (object/keyword, else the raw text) to the app that
 * declares $P(_SEARCH); otherwise opens a web search for it in the browser.
 */
public class Search extends Xiri.NLPHandler {

	private static final String TAG = Search.class.getSimpleName();
	public static final String SEARCH_URL = "http://www.baidu.com/s?wd=";
	public static Context mContext;

	public Search(Context context) {
		mContext = context;
	}

	@Override
	public boolean onbegin(Document doc) {
		try {
			Element resultelement = null;
			NodeList resultNodeList = doc.getElementsByTagName("result");
			for (int i = 0; i < resultNodeList.getLength(); i++) {
				Element element = (Element) resultNodeList.item(i);
				if (element.getElementsByTagName("focus").getLength() > 0
						&& "other".equals(element.getElementsByTagName("focus").item(0).getTextContent())) {
					resultelement = element;
					break;
				}
			}
			if (resultelement == null) {
				return false;
			}
			String keyword = "";
			if (resultelement.getElementsByTagName("keyword").getLength() > 0) {
				keyword = resultelement.getElementsByTagName("keyword").item(0).getTextContent();
			}
			if ("".equals(keyword)) {
				keyword = doc.getElementsByTagName("rawtext").item(0).getTextContent();
			}
			MyLog.logD(TAG, "keyword=" + keyword);
			Intent intent = new Intent();
			intent.putExtra("keyword", keyword);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("keyword", keyword);
			Collector.getInstance(mContext).uploadNlpInfo("other", "global", null, null, params);
			if (!NlpManager.getInstance(mContext).nlpProcess(intent, "$P(_SEARCH)")) {
				feedback("正在为您搜索" + keyword, 2);
				Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(SEARCH_URL + Uri.encode(keyword)));
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(it);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}

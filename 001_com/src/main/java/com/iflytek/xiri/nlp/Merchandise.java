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
			Element resultelement = null;
			NodeList resultNodeList = doc.getElementsByTagName("result");
			for (int i = 0; i < resultNodeList.getLength(); i++) {
				Element element = (Element) resultNodeList.item(i);
				if (element.getElementsByTagName("focus").getLength() > 0
						&& "merchandise".equals(element.getElementsByTagName("focus").item(0).getTextContent())) {
					resultelement = element;
					break;
				}
			}
			if (resultelement == null) {
				return false;
			}
			String name = "";
			if (resultelement.getElementsByTagName("name").getLength() > 0) {
				name = resultelement.getElementsByTagName("name").item(0).getTextContent();
			}
			if ("".equals(name)) {
				name = doc.getElementsByTagName("rawtext").item(0).getTextContent();
			}
			MyLog.logD(TAG, "name=" + name);
			Intent intent = new Intent();
			intent.putExtra("name", name);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("name", name);
			Collector.getInstance(mContext).uploadNlpInfo("merchandise", "global", null, null, params);
			if (!NlpManager.getInstance(mContext).nlpProcess(intent, "$P(_SHOPPING)")) {
				feedback("正在为您查找" + name, 2);
				Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(Search.SEARCH_URL + Uri.encode(name)));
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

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
			Element resultelement = null;
			NodeList resultNodeList = doc.getElementsByTagName("result");
			for (int i = 0; i < resultNodeList.getLength(); i++) {
				Element element = (Element) resultNodeList.item(i);
				if (element.getElementsByTagName("focus").getLength() > 0
						&& "website".equals(element.getElementsByTagName("focus").item(0).getTextContent())) {
					resultelement = element;
					break;
				}
			}
			if (resultelement == null) {
				return false;
			}
			String name = "";
			String url = "";
			if (resultelement.getElementsByTagName("name").getLength() > 0) {
				name = resultelement.getElementsByTagName("name").item(0).getTextContent();
			}
			if (resultelement.getElementsByTagName("url").getLength() > 0) {
				url = resultelement.getElementsByTagName("url").item(0).getTextContent();
			}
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
			feedback("正在为您打开" + ("".equals(name) ? url : name), 2);
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(it);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}

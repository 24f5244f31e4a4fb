package com.iflytek.xiri.nlp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.iflytek.xiri.Constants;
import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.httprequest.HttpRequest;
import com.iflytek.xiri.utility.Collector;
import com.iflytek.xiri.utility.MyLog;
import com.iflytek.xiri.utility.ServerHelper;

import java.util.HashMap;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 股票. Hands the stock name and code to the app that declares $P(_STOCK); otherwise answers from
 * the result's <data> (price, change, percent) or, when it has none, from the stock server.
 */
public class Stock extends Xiri.NLPHandler {

	private static final String TAG = Stock.class.getSimpleName();
	public static Context mContext;

	public Stock(Context context) {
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
						&& "stock".equals(element.getElementsByTagName("focus").item(0).getTextContent())) {
					resultelement = element;
					break;
				}
			}
			if (resultelement == null) {
				return false;
			}
			String name = "";
			String code = "";
			if (resultelement.getElementsByTagName("object").getLength() > 0) {
				Element objelement = (Element) resultelement.getElementsByTagName("object").item(0);
				name = getText(objelement, "name");
				code = getText(objelement, "code");
			}
			MyLog.logD(TAG, "name=" + name + " code=" + code);
			if ("".equals(name) && "".equals(code)) {
				feedback("请说出股票名称或代码，如“招商银行的股价”", 4);
				return true;
			}

			Intent intent = new Intent();
			intent.putExtra("name", name);
			intent.putExtra("code", code);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("name", name);
			params.put("code", code);
			Collector.getInstance(mContext).uploadNlpInfo("stock", "global", null, null, params);
			if (NlpManager.getInstance(mContext).nlpProcess(intent, "$P(_STOCK)")) {
				return true;
			}

			if (resultelement.getElementsByTagName("data").getLength() > 0) {
				Element data = (Element) resultelement.getElementsByTagName("data").item(0);
				answer("".equals(getText(data, "name")) ? name : getText(data, "name"), getText(data, "price"),
						getText(data, "change"), getText(data, "percent"));
				return true;
			}

			final String stockName = "".equals(name) ? code : name;
			String url = Constants.getStockAddr(mContext) + "?code=" + Uri.encode(code) + "&name=" + Uri.encode(name);
			HttpRequest request = new HttpRequest();
			request.open("GET", url, new ServerHelper.ServerListener() {

				@Override
				public void onOK(String result) {
					try {
						JSONObject json = new JSONObject(result);
						if (json.has("error")) {
							feedback("暂时查不到" + stockName + "的行情", 4);
						} else {
							answer(json.optString("name"), json.optString("price"), json.optString("change"),
									json.optString("percent"));
						}
					} catch (Exception e) {
						feedback("股票查询失败，请稍后再试", 4);
					}
				}

				@Override
				public void onError() {
					feedback("股票查询失败，请稍后再试", 4);
				}

				@Override
				public void onBitmapOK(Bitmap bitmap) {
				}
			});
			request.send(null);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void answer(String name, String price, String change, String percent) {
		String text = name + "现价" + price + "元，涨跌" + change + "元，幅度" + percent;
		feedback(text, 2);
		speak(text);
	}

	private static String getText(Element element, String tag) {
		NodeList list = element.getElementsByTagName(tag);
		return list.getLength() > 0 ? list.item(0).getTextContent() : "";
	}
}

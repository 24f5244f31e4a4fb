/*
 * Resolves a stock name and code, then tries three answers in order. First an app declaring
 * $P(_STOCK), then the <data> element already in the result, and last an asynchronous request to
 * the stock server whose JSON is spoken through the same answer method. Each step returns true as
 * soon as it applies, so a later step runs only when the earlier ones do not.
 */
package com.iflytek.xiri.nlp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.iflytek.xiri.Constants;
import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.utility.Collector;
import com.iflytek.xiri.utility.MyLog;

import java.util.HashMap;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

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
			Element resultelement = getResult(doc, "stock");
			if (resultelement == null) {
				return false;
			}
			String name = "";
			String code = "";
			Element objelement = getElement(resultelement, "object");
			if (objelement != null) {
				name = getText(objelement, "name");
				code = getText(objelement, "code");
			}
			MyLog.logD(TAG, "name=" + name + " code=" + code);
			// With neither name nor code there is nothing to look up, so only a hint is shown.
			// This still counts as handled and skips the upload.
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

			Element data = getElement(resultelement, "data");
			if (data != null) {
				// The data's own name is preferred, and an empty one falls back to the name from
				// the object.
				answer("".equals(getText(data, "name")) ? name : getText(data, "name"), getText(data, "price"),
						getText(data, "change"), getText(data, "percent"));
				return true;
			}

			// stockName only words the not-found notice. The URL always carries both code and
			// name, each encoded even when empty.
			String stockName = "".equals(name) ? code : name;
			String url = Constants.getStockAddr(mContext) + "?code=" + Uri.encode(code) + "&name=" + Uri.encode(name);
			request(url, "暂时查不到" + stockName + "的行情", "股票查询失败，请稍后再试", new AnswerListener() {

				@Override
				public void onAnswer(JSONObject json) {
					answer(json.optString("name"), json.optString("price"), json.optString("change"),
							json.optString("percent"));
				}
			});
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void answer(String name, String price, String change, String percent) {
		// E.g. 招商银行, 10.5, 0.2 and 1.9% read 招商银行现价10.5元，涨跌0.2元，幅度1.9%. The percent string is used
		// exactly as given.
		String text = name + "现价" + price + "元，涨跌" + change + "元，幅度" + percent;
		feedback(text, 2);
		speak(text);
	}
}

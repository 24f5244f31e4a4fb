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
 * 日程提醒 (focus schedule). Hands the result's slots (date, time, content, ...) to the app that
 * declares $P(_MEMO).
 */
public class Memo extends Xiri.NLPHandler {

	private static final String TAG = Memo.class.getSimpleName();
	public static Context mContext;

	public Memo(Context context) {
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
						&& "schedule".equals(element.getElementsByTagName("focus").item(0).getTextContent())) {
					resultelement = element;
					break;
				}
			}
			if (resultelement == null) {
				return false;
			}
			Intent intent = new Intent();
			HashMap<String, String> params = new HashMap<String, String>();
			if (resultelement.getElementsByTagName("object").getLength() > 0) {
				// Every slot of the object, nested ones flattened, the first of a name wins.
				NodeList slots = ((Element) resultelement.getElementsByTagName("object").item(0)).getElementsByTagName("*");
				for (int i = 0; i < slots.getLength(); i++) {
					Element slot = (Element) slots.item(i);
					if (slot.getElementsByTagName("*").getLength() == 0 && !params.containsKey(slot.getTagName())) {
						intent.putExtra(slot.getTagName(), slot.getTextContent());
						params.put(slot.getTagName(), slot.getTextContent());
					}
				}
			}
			MyLog.logD(TAG, "slots=" + params);
			Collector.getInstance(mContext).uploadNlpInfo("schedule", "global", null, null, params);
			if (!NlpManager.getInstance(mContext).nlpProcess(intent, "$P(_MEMO)")) {
				feedback("没有可用的应用添加提醒！", 4);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}

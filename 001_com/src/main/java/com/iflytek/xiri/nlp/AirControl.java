package com.iflytek.xiri.nlp;

import android.content.Context;
import android.content.Intent;

import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.utility.Collector;
import com.iflytek.xiri.utility.MyLog;
import com.iflytek.xiri.utility.XiriUtil;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 空调 (focus air_control). Hands the result's slots to the app that declares $P(_AIRCONTROL), like
 * Command's air-conditioner keys; without one, to the showcome air broadcast when it is installed.
 */
public class AirControl extends Xiri.NLPHandler {

	private static final String TAG = AirControl.class.getSimpleName();
	public static Context mContext;

	public AirControl(Context context) {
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
						&& "air_control".equals(element.getElementsByTagName("focus").item(0).getTextContent())) {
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
			Collector.getInstance(mContext).uploadNlpInfo("air_control", "global", null, null, params);
			if (!NlpManager.getInstance(mContext).nlpProcess(intent, "$P(_AIRCONTROL)")) {
				if (XiriUtil.apkInstalled(mContext, "com.iflytek.showcome")) {
					Intent airIntent = new Intent("com.iflytek.TVDCS.AIR");
					airIntent.putExtras(intent);
					mContext.sendBroadcast(airIntent);
					feedback(((Element) doc.getElementsByTagName("rawtext").item(0)).getTextContent(), 2);
				} else {
					feedback("暂不支持此功能", 4);
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}

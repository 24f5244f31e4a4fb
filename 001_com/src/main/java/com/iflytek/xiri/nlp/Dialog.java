package com.iflytek.xiri.nlp;

import android.content.Context;

import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.utility.Collector;
import com.iflytek.xiri.utility.MyLog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 对话. Shows and speaks the answer the dialog result carries (<answer><text>); without one the
 * result is not handled.
 */
public class Dialog extends Xiri.NLPHandler {

	private static final String TAG = Dialog.class.getSimpleName();
	public static Context mContext;

	public Dialog(Context context) {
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
						&& "dialog".equals(element.getElementsByTagName("focus").item(0).getTextContent())) {
					resultelement = element;
					break;
				}
			}
			if (resultelement == null || resultelement.getElementsByTagName("answer").getLength() == 0) {
				return false;
			}
			Element answer = (Element) resultelement.getElementsByTagName("answer").item(0);
			String text = answer.getElementsByTagName("text").getLength() > 0
					? answer.getElementsByTagName("text").item(0).getTextContent() : answer.getTextContent();
			MyLog.logD(TAG, "answer=" + text);
			if ("".equals(text.trim())) {
				return false;
			}
			Collector.getInstance(mContext).uploadNlpInfo("dialog", "global", null, null, null);
			feedback(text, 2);
			speak(text);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}

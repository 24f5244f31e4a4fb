/*
 * Answers a cinemas result in one pass. The result is found and its answer text is read, then the
 * request is logged with the Collector. Finally either the answer is shown and spoken, or a
 * not-supported notice is shown.
 */
package com.iflytek.xiri.nlp;

import android.content.Context;

import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.utility.Collector;
import com.iflytek.xiri.utility.MyLog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 影讯. No app declares cinemas: shows and speaks the answer the result carries (<answer><text>),
 * or says that it is not supported.
 */
public class Cinemas extends Xiri.NLPHandler {

	private static final String TAG = Cinemas.class.getSimpleName();
	public static Context mContext;

	public Cinemas(Context context) {
		mContext = context;
	}

	@Override
	public boolean onbegin(Document doc) {
		try {
			Element resultelement = getResult(doc, "cinemas");
			if (resultelement == null) {
				return false;
			}
			String text = getAnswer(resultelement);
			MyLog.logD(TAG, "answer=" + text);
			Collector.getInstance(mContext).uploadNlpInfo("cinemas", "global", null, null, null);
			// A whitespace-only answer still returns true, exactly as a real answer does; only the
			// text shown differs.
			if ("".equals(text.trim())) {
				feedback("暂不支持查询影讯", 4);
			} else {
				feedback(text, 2);
				speak(text);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}

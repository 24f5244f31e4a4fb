/*
 * Handles a dialog result by reading its answer text. A blank answer returns false, so the
 * document is left unhandled. Otherwise the request is logged with the Collector and the answer is
 * shown and spoken.
 */
package com.iflytek.xiri.nlp;

import android.content.Context;

import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.utility.Collector;
import com.iflytek.xiri.utility.MyLog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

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
			Element resultelement = getResult(doc, "dialog");
			if (resultelement == null) {
				return false;
			}
			String text = getAnswer(resultelement);
			MyLog.logD(TAG, "answer=" + text);
			// The upload comes after this check, so a dialog with a blank answer is never logged.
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

package com.iflytek.speech;

import android.content.Context;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the speech SDK's text understanding (com.iflytek.speech.TextUnderstander); no package
 * serves the SDK. It understands nothing itself: it answers a result document that holds the text
 * as rawtext and has no result element, so the app's local matching does the work.
 */
public class TextUnderstander {

	public TextUnderstander() {
	}

	public void understandText(Context context, final SpeechListener listener, String params,
			String text) {
		final String doc = "<?xml version=\"1.0\" encoding=\"utf-8\"?><nlp><version>3.0</version>"
				+ "<rawtext>" + escape(text == null ? "" : text) + "</rawtext></nlp>";
		Callbacks.post(new Runnable() {
			public void run() {
				listener.onData(doc.getBytes(StandardCharsets.UTF_8));
				listener.onEnd(null);
			}
		});
	}

	private static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}

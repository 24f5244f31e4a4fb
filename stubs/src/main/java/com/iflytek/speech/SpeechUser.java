package com.iflytek.speech;

import android.content.Context;

/**
 * Stand-in for the speech SDK's login (com.iflytek.speech.SpeechUser); no package serves the SDK.
 * Every login succeeds: the listener, when given, hears onEnd(null).
 */
public class SpeechUser {
	private static final SpeechUser sUser = new SpeechUser();

	private volatile boolean mLoggedIn = false;

	public static SpeechUser getUser() {
		return sUser;
	}

	public void login(Context context, String user, String password, String params,
			final SpeechListener listener) {
		mLoggedIn = true;
		if (listener != null) {
			Callbacks.post(new Runnable() {
				public void run() {
					listener.onEnd(null);
				}
			});
		}
	}

	public boolean isLogin() {
		return mLoggedIn;
	}
}

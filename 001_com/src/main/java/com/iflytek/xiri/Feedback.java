package com.iflytek.xiri;

import android.content.Context;
import android.content.Intent;

/**
 * A reply bound to the request it answers: begin(intent) takes the request's _token, and
 * feedback(text, type) (2 done, 4 refused) goes to that session only; a request without a token
 * (from the overlay itself) is answered in the current session.
 */
public class Feedback {
	private Context mContext;
	private int mToken = -1;

	public Feedback(Context context) {
		mContext = context;
	}

	public void begin(Intent intent) {
		mToken = intent.getIntExtra("_token", -1);
	}

	public void feedback(String text, int type) {
		Xiri xiri = Xiri.getInstance();
		if (xiri != null && (mToken < 0 || mToken == xiri.getTalkid())) {
			xiri.feedback(text, type);
		}
	}
}

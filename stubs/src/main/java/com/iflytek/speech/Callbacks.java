package com.iflytek.speech;

import android.os.Handler;
import android.os.Looper;

/**
 * Part of the speech SDK stand-in (no package serves the SDK): the SDK answers its listeners on the
 * app's main thread, after the call that started the work has returned; so does the stand-in.
 */
final class Callbacks {
	private static Handler sHandler;

	private Callbacks() {
	}

	static synchronized Handler handler() {
		if (sHandler == null || sHandler.getLooper() != Looper.getMainLooper()) {
			sHandler = new Handler(Looper.getMainLooper());
		}
		return sHandler;
	}

	static void post(Runnable r) {
		handler().post(r);
	}
}

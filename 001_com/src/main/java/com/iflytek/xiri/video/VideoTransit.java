/*
 * Singleton that turns a given intent into an explicit start of XiriVideoService in this package.
 */
package com.iflytek.xiri.video;

import android.content.Context;
import android.content.Intent;

import com.iflytek.xiri.utility.MyLog;

/**
 * Hands the channel, guide and video intents of the handlers to XiriVideoService.
 */
public class VideoTransit {
	private static final String TAG = "VideoTransit";
	private static VideoTransit mVideoTransit = null;
	private Context mContext;

	public static VideoTransit getInstance(Context context) {
		if (mVideoTransit == null) {
			mVideoTransit = new VideoTransit(context);
		}
		return mVideoTransit;
	}

	private VideoTransit(Context context) {
		// The application context is kept when there is one, so the singleton does not hold on to
		// the component that first asked for it.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void execute(Intent intent) {
		// The caller's intent is changed in place, while its action and extras pass through as
		// they are.
		intent.setClassName(mContext.getPackageName(), "com.iflytek.xiri.video.XiriVideoService");
		MyLog.logD(TAG, "execute " + intent.toURI());
		mContext.startService(intent);
	}
}

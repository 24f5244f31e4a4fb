/*
 * Returns one default IVideoListener, built on first request, from a singleton built on first
 * call. Its onVideoSearch reports the miss through Xiri.feedback and puts the intent's info extra
 * into the message.
 */
package com.iflytek.xiri.custom;

import android.content.Intent;

import com.iflytek.xiri.Xiri;

/**
 * Hook for an on-demand request that no app plays (VideoManager). The default listener tells the
 * user nothing was found.
 */
public class IVideo {
	private static IVideo mInstance = null;
	private IVideoListener mListener = null;

	public interface IVideoListener {
		public void onVideoSearch(Intent intent);
	}

	public static IVideo getInstance() {
		if (mInstance == null) {
			mInstance = new IVideo();
		}
		return mInstance;
	}

	public IVideoListener getiVideoListener() {
		if (mListener == null) {
			mListener = new IVideoListener() {

				@Override
				public void onVideoSearch(Intent intent) {
					// A missing info extra becomes the empty string, so the message never contains
					// the text null.
					String info = intent.getStringExtra("info") == null ? "" : intent.getStringExtra("info");
					Xiri.getInstance().feedback("没有找到" + info + "的相关影片！", 4);
				}
			};
		}
		return mListener;
	}
}

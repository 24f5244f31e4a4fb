/*
 * A singleton offering one recommended app. needRecommendShowcome is true only when that package
 * is not installed and the recommendation data lists it. recommend then speaks feedback through
 * Xiri and registers an install listener for the package with AppChangeCollector, which forwards
 * to the caller's listener. Finally it starts the Downloader on the app's entry. The caller's
 * request resumes only from that install callback.
 */
package com.iflytek.xiri.recommend.showcome;

import android.content.Context;

import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.app.manager.AppChangeCollector;
import com.iflytek.xiri.recommend.Downloader;
import com.iflytek.xiri.recommend.RecommendData;
import com.iflytek.xiri.recommend.RecommendProcess;
import com.iflytek.xiri.utility.MyLog;
import com.iflytek.xiri.utility.XiriUtil;

/**
 * Recommends the video app (com.zbmv) when no installed app can play a request: while the server
 * recommends it and it is not installed, its package is downloaded and installed, and the request
 * goes on once it is.
 */
public class ShowcomeRecommender {
	private static final String TAG = "ShowcomeRecommender";
	public static final String SHOWCOME_PKG = "com.zbmv";
	private static ShowcomeRecommender mInstance = null;
	private Context mContext;

	public interface RecommandCompletedListener {
		void onRecommandCompleted();
	}

	public static ShowcomeRecommender getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ShowcomeRecommender(context.getApplicationContext());
		}
		return mInstance;
	}

	private ShowcomeRecommender(Context context) {
		mContext = context;
	}

	public boolean needRecommendShowcome() {
		// The install check runs first; the recommendation lookup happens only when the app is
		// missing.
		return !XiriUtil.apkInstalled(mContext, SHOWCOME_PKG)
				&& RecommendProcess.getInstance(mContext).getRecmdAppDataByPackageName(SHOWCOME_PKG) != null;
	}

	/**
	 * @param prompt what the user asked for, e.g. "点播X"
	 * @param appName the app to install
	 * @param kind what the app offers, e.g. "视频"
	 */
	public void recommend(String prompt, String appName, String kind, final RecommandCompletedListener listener) {
		RecommendData.RecmdAppData app = RecommendProcess.getInstance(mContext).getRecmdAppDataByPackageName(SHOWCOME_PKG);
		MyLog.logD(TAG, "recommend " + prompt + " " + appName + " " + (app != null));
		// Without a recommendation entry the user only gets feedback built from prompt: no
		// download starts and the listener is never registered.
		if (app == null) {
			// Feedback is skipped when no Xiri instance exists; the download still proceeds below.
			if (Xiri.getInstance() != null) {
				Xiri.getInstance().feedback("没有可用的应用" + prompt, 4);
			}
			return;
		}
		if (Xiri.getInstance() != null) {
			Xiri.getInstance().feedback(prompt + "需要安装" + appName + "，正在为您下载" + kind + "应用", 2);
		}
		// Registered before the download starts, so even an install that completes quickly reaches
		// the listener.
		AppChangeCollector.getInstance(mContext).addInstallListener(SHOWCOME_PKG, new Runnable() {
			@Override
			public void run() {
				listener.onRecommandCompleted();
			}
		});
		// Downloads on a thread of its own and then opens the system installer with the package.
		Downloader.getInstance(mContext).download(app);
	}
}

/*
 * A singleton on the application context that first loads the last saved recommendation JSON from
 * preferences and then asks the server for a fresh copy. setData parses a text into RecommendData,
 * and mData is replaced only when the text parses. A server answer is saved only when it parses,
 * so a bad or failed answer keeps the previous data. Lookups scan the parsed apps: by category for
 * a list of packages, or by package for one app.
 */
package com.iflytek.xiri.recommend;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.iflytek.xiri.Constants;
import com.iflytek.xiri.httprequest.HttpRequest;
import com.iflytek.xiri.utility.MyLog;
import com.iflytek.xiri.utility.ServerHelper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the server's recommended apps (prefs "recommend", refreshed from the server when the
 * session service starts) and answers which of them serve a category.
 */
public class RecommendProcess {
	private static final String TAG = "RecommendProcess";
	private static RecommendProcess mInstance = null;
	private Context mContext;
	private RecommendData mData = null;

	public static RecommendProcess getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new RecommendProcess(context.getApplicationContext());
		}
		return mInstance;
	}

	private RecommendProcess(Context context) {
		mContext = context;
		SharedPreferences pref = mContext.getSharedPreferences("recommend", Context.MODE_PRIVATE);
		// The stored text is "" on first run; setData rejects it, so mData stays null until a
		// server answer parses.
		setData(pref.getString("data", ""));
		// Runs for every new instance, which means once per process, on the first getInstance
		// call.
		update();
	}

	/**
	 * GET Constants.ITVBaseURL + "recommend/?uuid=..&channel=.."; the answer replaces the data.
	 */
	public void update() {
		String url = Constants.ITVBaseURL + "recommend/?uuid=" + Constants.getUUID(mContext)
				+ "&channel=" + Constants.getChannel(mContext);
		HttpRequest request = new HttpRequest();
		request.open("GET", url, new ServerHelper.ServerListener() {
			@Override
			public void onOK(String result) {
				// setData parses and stores the answer; only a text that parsed is persisted, and
				// commit writes it synchronously.
				if (setData(result)) {
					mContext.getSharedPreferences("recommend", Context.MODE_PRIVATE).edit()
							.putString("data", result).commit();
				}
			}

			@Override
			public void onError() {
				MyLog.logD(TAG, "recommend data failed");
			}

			@Override
			public void onBitmapOK(Bitmap bitmap) {
			}
		});
		request.send(null);
	}

	private boolean setData(String json) {
		// A null or empty answer is rejected before parsing, so the current data stays.
		if (json == null || "".equals(json)) {
			return false;
		}
		try {
			mData = new RecommendData(json);
			return true;
		} catch (JSONException e) {
			MyLog.logD(TAG, "bad recommend data " + e);
			return false;
		}
	}

	/**
	 * The recommended packages that declare the category, or null when there are none.
	 */
	public List<String> getDataByCategory(String category) {
		if (mData == null) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		for (RecommendData.RecmdAppData app : mData.getApps()) {
			// Exact, case-sensitive match. Example: for "video", with app A listing [video, music]
			// and app B listing [game], the result is [A].
			if (app.getCategorys().contains(category)) {
				list.add(app.getPkgString());
			}
		}
		// Null instead of an empty list, so callers test for null.
		return list.isEmpty() ? null : list;
	}

	public RecommendData.RecmdAppData getRecmdAppDataByPackageName(String packageName) {
		if (mData != null) {
			for (RecommendData.RecmdAppData app : mData.getApps()) {
				// If a package is listed twice, the first entry wins.
				if (app.getPkgString().equals(packageName)) {
					return app;
				}
			}
		}
		return null;
	}
}

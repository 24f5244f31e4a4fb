/*
 * Parses the server's recommendation JSON once, in the constructor, into a list of RecmdAppData,
 * each with its own Installdata. A missing "apps" array or an entry that is not an object throws
 * JSONException. Fields missing from an entry fall back to the opt defaults (empty string, 0, no
 * categories, empty URL), so a partial entry still yields an app.
 */
package com.iflytek.xiri.recommend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The recommended apps the server offers for categories no installed app declares:
 * {"apps":[{"name","pkg","versioncode","category":[...],"global_xiri","installdata":{"url"}}]}.
 */
public class RecommendData {

	public static class Installdata {
		private String mUrl = "";

		public String getUrlString() {
			return mUrl;
		}
	}

	public static class RecmdAppData {
		private String mName = "";
		private String mPkg = "";
		private int mVersionCode = 0;
		private String mGlobal_xiri = "";
		/**
		 * Categories keep their JSON order; RecommendProcess matches them by exact string with
		 * contains.
		 */
		private List<String> mCategorys = new ArrayList<String>();
		private Installdata mInstalldata = new Installdata();

		public String getNameString() {
			return mName;
		}

		public String getPkgString() {
			return mPkg;
		}

		public int getVersionCode() {
			return mVersionCode;
		}

		public String getGlobal_xiriString() {
			return mGlobal_xiri;
		}

		public List<String> getCategorys() {
			return mCategorys;
		}

		public Installdata getInstalldata() {
			return mInstalldata;
		}
	}

	/**
	 * Filled only by the constructor; getApps returns this same list, so callers share it.
	 */
	private List<RecmdAppData> mApps = new ArrayList<RecmdAppData>();

	public RecommendData(String json) throws JSONException {
		JSONArray apps = new JSONObject(json).getJSONArray("apps");
		for (int i = 0; i < apps.length(); i++) {
			JSONObject obj = apps.getJSONObject(i);
			RecmdAppData app = new RecmdAppData();
			app.mName = obj.optString("name");
			app.mPkg = obj.optString("pkg");
			app.mVersionCode = obj.optInt("versioncode");
			app.mGlobal_xiri = obj.optString("global_xiri");
			JSONArray categorys = obj.optJSONArray("category");
			for (int j = 0; categorys != null && j < categorys.length(); j++) {
				app.mCategorys.add(categorys.getString(j));
			}
			JSONObject install = obj.optJSONObject("installdata");
			if (install != null) {
				// Without an installdata object the URL stays "".
				app.mInstalldata.mUrl = install.optString("url");
			}
			mApps.add(app);
		}
	}

	public List<RecmdAppData> getApps() {
		return mApps;
	}
}

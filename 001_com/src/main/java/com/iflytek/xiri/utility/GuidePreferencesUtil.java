/*
 * Stores guide text by package in a private shared-preferences file. putGuideInfo sends "global"
 * to its own key, stores "scene" under the package named inside its JSON, and stores any other
 * name under that name. getGuideInfo reads an entry back and returns an empty string when it is
 * absent.
 */
package com.iflytek.xiri.utility;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class GuidePreferencesUtil {
	public static final String GUIDE_PREFERENCES_NAME = "XIRI_GUIDE_PRE_NAME";

	private SharedPreferences mGuidePreferences = null;
	private SharedPreferences.Editor mGuideEditor = null;

	private static GuidePreferencesUtil mGuidePreferencesUtil = null;

	private final String GLOBAL_GUIDE = "global";
	private final String SCENE_GUIDE = "scene";
	
	/**
	 * The first context passed creates the preferences file handle; contexts from later calls are
	 * ignored.
	 */
	public static GuidePreferencesUtil getInstance(Context context) {
		if (mGuidePreferencesUtil == null) {
			mGuidePreferencesUtil = new GuidePreferencesUtil(context);
		}
		return mGuidePreferencesUtil;
	}

	private GuidePreferencesUtil(Context mContext) {
		mGuidePreferences = mContext.getSharedPreferences(
				GUIDE_PREFERENCES_NAME, Context.MODE_PRIVATE);
		mGuideEditor = mGuidePreferences.edit();
	}

	public void putGuideInfo(String package_name, String node_info) {
		
		// A null package_name throws NullPointerException here.
		if(package_name.equals(GLOBAL_GUIDE)){
			mGuideEditor.putString(GLOBAL_GUIDE, node_info).commit();
		}else if(package_name.equals(SCENE_GUIDE)){
			// 场景引导信息按其中的包名保存
			try {
				JSONObject json = new JSONObject(node_info);
				// Scene JSON that cannot be parsed or has no "package" field is only logged and
				// never stored.
				if(json.has("package")) {
					String xir_package = json.getString("package");
					mGuideEditor.putString(xir_package, node_info).commit();
				}else {
					MyLog.logD("GUIDE", "scene guide info error:no package");
				}
			} catch (JSONException e) {
				MyLog.logD("GUIDE", "scene guide info error:" + node_info);
			}
		}else{
			mGuideEditor.putString(package_name, node_info).commit();
		}
	}

	public String getGuideInfo(String xir_pkg) {
		
		return mGuidePreferences.getString(xir_pkg, "");
	}
}

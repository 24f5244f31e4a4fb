/*
 * Holds one app's name, activity name, label, package and icon, set one by one through setters;
 * only the package name can be read back.
 */
package com.iflytek.xiri.remote.client;

import android.graphics.drawable.Drawable;

/**
 * One installed app as RemoteUtil lists it for the remote (phone) side.
 */
public class TransData {
	private String mAppName;
	private String mActivityName;
	private String mAppLabel;
	private String mPkgName;
	/**
	 * Kept as a Drawable object as set, with no copy made here.
	 */
	private Drawable mDrawable;

	public void setAppName(String appName) {
		mAppName = appName;
	}

	public void setActivityName(String activityName) {
		mActivityName = activityName;
	}

	public void setAppLabel(String appLabel) {
		mAppLabel = appLabel;
	}

	public String getPkgName() {
		return mPkgName;
	}

	public void setPkgName(String pkgName) {
		mPkgName = pkgName;
	}

	public void setDrawable(Drawable drawable) {
		mDrawable = drawable;
	}
}

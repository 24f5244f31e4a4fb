/*
 * Writes and removes per-package channel lists in the live and look-back preference files. After
 * each change it gathers every kept name through ChannellistManager.getChannels and starts the
 * UPDATE service with them in a "channels" extra.
 */
package com.iflytek.xiri.video.channel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.iflytek.xiri.utility.MyLog;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Keeps the channel lists that apps give and sends the whole list to UploadService
 * (com.iflytek.xiri.tvchannel.UPDATE), which uploads it to the speech cloud.
 */
public class UploadChannelManager {
	private static final String TAG = "UploadChannelManager";

	private Context mContext;

	public UploadChannelManager(Context context) {
		mContext = context;
	}

	/**
	 * com.iflytek.xiri.tvchannel.UPLOAD from the live-TV app (com.iflytek.xiri.video.CALL,
	 * _action UPLOAD, _type tv_live): "_pkgname" is the app, "channels" its channel names.
	 */
	public void updateChannelList(Context context, Intent intent) {
		String pkg = intent.getStringExtra("_pkgname");
		ArrayList<String> channels = intent.getStringArrayListExtra("channels");
		MyLog.logD(TAG, "updateChannelList pkg=" + pkg + " channels=" + channels);
		// Without a channels extra nothing is stored or sent. An empty list is stored as "[]",
		// which replaces the package's earlier names.
		if (channels == null) {
			return;
		}
		if (pkg == null) {
			pkg = "";
		}
		// commit writes synchronously, so the upload that follows already reads the new list.
		context.getSharedPreferences(ChannellistManager.TVLIVE_SP, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS)
				.edit().putString(pkg, new JSONArray(channels).toString()).commit();
		uploadChannellistTOCloud();
	}

	public void clearTVLiveChannels(String pkg) {
		clear(ChannellistManager.TVLIVE_SP, pkg);
	}

	public void clearTVBackChannels(String pkg) {
		clear(ChannellistManager.TVBACK_SP, pkg);
	}

	private void clear(String spName, String pkg) {
		SharedPreferences sp = mContext.getSharedPreferences(spName, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		// Only removing a package that has a list triggers a new upload; clearing an unknown
		// package does nothing.
		if (sp.contains(pkg)) {
			sp.edit().remove(pkg).commit();
			uploadChannellistTOCloud();
		}
	}

	/** Sends every kept channel name to UploadService; nothing is sent while none is kept. */
	public void uploadChannellistTOCloud() {
		ArrayList<String> channels = ChannellistManager.getChannels(mContext);
		MyLog.logD(TAG, "uploadChannellistTOCloud " + channels.size());
		if (channels.isEmpty()) {
			return;
		}
		Intent intent = new Intent("com.iflytek.xiri.tvchannel.UPDATE");
		// setPackage keeps the intent within this app.
		intent.setPackage(mContext.getPackageName());
		intent.putStringArrayListExtra("channels", channels);
		mContext.startService(intent);
	}
}

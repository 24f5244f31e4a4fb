/*
 * Reads the channel names kept by live-TV and look-back apps and decides at start-up whether they
 * need uploading. Each preference file maps a package name to a JSON array string. getChannels
 * merges every array of both files into one list, which UploadChannelManager sends.
 */
package com.iflytek.xiri.video.channel;

import android.content.Context;
import android.content.SharedPreferences;

import com.iflytek.xiri.utility.MyLog;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * The channel lists the live-TV and look-back apps gave, kept per package (preferences
 * "tvlive_channellist" and "tvback_channellist", each value a JSON array of names), and the state
 * of their upload to the speech cloud.
 */
public class ChannellistManager {
	private static final String TAG = "ChannellistManager";

	public static final String UPLOAD_FLAG_SP = "channel_upload_flag";
	public static final String UPLOAD_STATUS = "upload_status";
	public static final String UPLOAD_FAILED = "failed";
	public static final String UPLOAD_SUCCESS = "success";

	public static final String TVLIVE_SP = "tvlive_channellist";
	public static final String TVBACK_SP = "tvback_channellist";

	/** A list not yet uploaded (or whose upload failed) is uploaded again. */
	public static void init(Context context) {
		// A missing status counts as failed, so a fresh install uploads whatever lists are kept.
		String status = context.getSharedPreferences(UPLOAD_FLAG_SP, Context.MODE_PRIVATE)
				.getString(UPLOAD_STATUS, UPLOAD_FAILED);
		MyLog.logD(TAG, "init upload status=" + status);
		if (!UPLOAD_SUCCESS.equals(status)) {
			new UploadChannelManager(context).uploadChannellistTOCloud();
		}
	}

	/** Every kept channel name, live lists first, each name once. */
	public static ArrayList<String> getChannels(Context context) {
		// Keeps insertion order and drops duplicates. For example, live {a: ["CCTV1","CCTV2"]} and
		// back {b: ["CCTV2"," CCTV3 "]} give [CCTV1, CCTV2, CCTV3]. Packages within one file come
		// in the order getAll returns them.
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		addAll(names, context.getSharedPreferences(TVLIVE_SP, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS));
		addAll(names, context.getSharedPreferences(TVBACK_SP, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS));
		return new ArrayList<String>(names);
	}

	private static void addAll(LinkedHashSet<String> names, SharedPreferences sp) {
		for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
			try {
				// Each value is parsed as text; one package's bad array is logged and skipped
				// without losing the others.
				JSONArray ja = new JSONArray(String.valueOf(e.getValue()));
				for (int i = 0; i < ja.length(); i++) {
					String name = ja.optString(i, "").trim();
					if (!"".equals(name)) {
						names.add(name);
					}
				}
			} catch (JSONException ex) {
				MyLog.logD(TAG, "bad channel list of " + e.getKey());
			}
		}
	}
}

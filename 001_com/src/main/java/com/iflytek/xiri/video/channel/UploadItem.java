/*
 * Wraps a list of words and a type into an upload request. getMscFlag and getInitPara name the
 * cloud vocabulary and its parameters, and getData serialises the words. The retry delay grows
 * with each failure until storeSuccess resets it and records the uploaded words in preferences.
 * Equality ignores the context and the delay, so two requests for the same words count as one in
 * collections.
 */
package com.iflytek.xiri.video.channel;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * One vocabulary upload for UploadService: the words and their type (0 channels, 1 contacts).
 * Two items with the same type and words are equal. A failed item waits longer before each retry.
 */
public class UploadItem {
	public static final int TYPE_CHANNEL = 0;
	public static final int TYPE_CONTACT = 1;

	private static final String SUCCESS_SP = "upload_item_success";
	private static final long FIRST_RETRY_DELAY = 30 * 1000;
	private static final long MAX_RETRY_DELAY = 30 * 60 * 1000;

	private final ArrayList<String> mWords;
	private final int mType;
	private final Context mContext;
	private long mNextUploadTime = 0;

	private UploadItem(ArrayList<String> words, int type, Context context) {
		// The words are copied, so later changes to the caller's list touch neither the data nor
		// the hash code.
		mWords = words == null ? new ArrayList<String>() : new ArrayList<String>(words);
		mType = type;
		mContext = context;
	}

	public static UploadItem CreateUpladItem(ArrayList<String> words, int type, Context context) {
		return new UploadItem(words, type, context);
	}

	/** The vocabulary name in the cloud: "tvword" for channels, "contact" for contacts. */
	public String getMscFlag() {
		// Any type other than TYPE_CHANNEL is treated as a contact upload.
		return mType == TYPE_CHANNEL ? "tvword" : "contact";
	}

	public String getInitPara() {
		return mType == TYPE_CHANNEL ? "sub=uup,dtt=userword" : "sub=uup,dtt=contact";
	}

	/** Channels as a user-word document, contacts one name a line. */
	public byte[] getData() {
		String text;
		if (mType == TYPE_CHANNEL) {
			try {
				JSONObject group = new JSONObject();
				group.put("name", getMscFlag());
				group.put("words", new JSONArray(mWords));
				JSONObject doc = new JSONObject();
				// Produces {"userword":[{"name":"tvword","words":[...]}]}; the catch leaves an
				// empty body.
				doc.put("userword", new JSONArray().put(group));
				text = doc.toString();
			} catch (JSONException e) {
				text = "";
			}
		} else {
			StringBuilder sb = new StringBuilder();
			for (String w : mWords) {
				// Every name ends with a newline, so an empty list gives zero bytes.
				sb.append(w).append('\n');
			}
			text = sb.toString();
		}
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** How long to wait, in ms, before this item is uploaded. */
	public long getNextUploadTime() {
		return mNextUploadTime;
	}

	/** After a failure: 30 s, then twice as long each time, at most 30 min. */
	public void refreshuNextUploadTime() {
		// Successive failures give 30 s, 60 s, then 2, 4, 8 and 16 min, and then 30 min, because
		// doubling 16 min would pass the cap.
		mNextUploadTime = mNextUploadTime == 0 ? FIRST_RETRY_DELAY
				: Math.min(mNextUploadTime * 2, MAX_RETRY_DELAY);
	}

	/** Keeps the words last uploaded for this type, with the time. */
	public void storeSuccess() {
		mNextUploadTime = 0;
		SharedPreferences sp = mContext.getSharedPreferences(SUCCESS_SP, Context.MODE_PRIVATE);
		// Stored under "tvword" or "contact" with a companion "_time" key, so each type keeps only
		// its latest successful list.
		sp.edit().putString(getMscFlag(), new JSONArray(mWords).toString())
				.putLong(getMscFlag() + "_time", System.currentTimeMillis()).commit();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof UploadItem)) {
			return false;
		}
		UploadItem other = (UploadItem) o;
		return mType == other.mType && mWords.equals(other.mWords);
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, so equal items hash alike.
		return mType * 31 + mWords.hashCode();
	}
}

/*
 * Keeps two default listeners on one singleton, each built on first request and reused afterwards.
 * The skin listener's onCustomIdGet always returns the empty string. The voice-setting listener's
 * onSettingShow starts the VoiceSetting activity from Xiri.
 */
package com.iflytek.xiri.custom;

import android.content.Intent;

import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.custom.xiriview.voiceset.VoiceSetting;

/**
 * Hooks a device uses to change the look: the voice-settings screen and the custom id sent with
 * each recognition. The defaults open VoiceSetting and send an empty id.
 */
public class ISkin {
	private static ISkin mInstance = null;
	private ISkinListener mSkinListener = null;
	private ISkinVoiceSettingListener mVoiceSettingListener = null;

	public interface ISkinListener {
		public String onCustomIdGet();
	}

	public interface ISkinVoiceSettingListener {
		public void onSettingShow();
	}

	public static ISkin getInstance() {
		if (mInstance == null) {
			mInstance = new ISkin();
		}
		return mInstance;
	}

	public ISkinListener getiSkinListener() {
		if (mSkinListener == null) {
			mSkinListener = new ISkinListener() {

				@Override
				public String onCustomIdGet() {
					return "";
				}
			};
		}
		return mSkinListener;
	}

	public ISkinVoiceSettingListener getiSkinVoiceSettingListener() {
		if (mVoiceSettingListener == null) {
			mVoiceSettingListener = new ISkinVoiceSettingListener() {

				@Override
				public void onSettingShow() {
					Intent intent = new Intent(Xiri.getInstance(), VoiceSetting.class);
					// FLAG_ACTIVITY_NEW_TASK is what lets startActivity work from a Context that
					// is not an Activity; without it Android refuses the start.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Xiri.getInstance().startActivity(intent);
				}
			};
		}
		return mVoiceSettingListener;
	}
}

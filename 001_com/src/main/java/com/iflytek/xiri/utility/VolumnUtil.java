/*
 * Reports a volume range and sets, mutes or unmutes the music stream through the system
 * AudioManager.
 */
package com.iflytek.xiri.utility;

import android.content.Context;
import android.media.AudioManager;

import com.iflytek.xiri.Constants;

/**
 * Music-stream volume through AudioManager. The range reported is the device's (the bundle given
 * to Constants.init) or else Constants.DEFMINVOL..DEFMAXVOL; setVolumn takes the latter scale.
 */
public class VolumnUtil {
	private static VolumnUtil mVolumnUtil;
	private AudioManager mAudioManager;

	public static synchronized VolumnUtil getInstance(Context context) {
		if (mVolumnUtil == null) {
			mVolumnUtil = new VolumnUtil(context);
		}
		return mVolumnUtil;
	}

	private VolumnUtil(Context context) {
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public int getMaxVolumn() {
		// Any negative HAL value falls back to the default; getMinVolumn does the same.
		return Constants.HALMAXVOL >= 0 ? Constants.HALMAXVOL : Constants.DEFMAXVOL;
	}

	public int getMinVolumn() {
		return Constants.HALMINVOL >= 0 ? Constants.HALMINVOL : Constants.DEFMINVOL;
	}

	public void setVolumn(int volume) {
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Scales the DEFMINVOL..DEFMAXVOL range to the stream's 0..max index using integer
		// division. For example, on a 0..100 scale with a stream maximum of 15, volume 50 gives 7.
		// DEFMAXVOL must differ from DEFMINVOL.
		int index = (volume - Constants.DEFMINVOL) * max / (Constants.DEFMAXVOL - Constants.DEFMINVOL);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, AudioManager.FLAG_SHOW_UI);
	}

	public void setSilent() {
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
	}

	public void setNormal() {
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
	}
}

package com.iflytek.speech;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the speech SDK's vocabulary uploader (com.iflytek.speech.DataUploader); no package
 * serves the SDK. It accepts and records each upload (name, parameters, data) and answers onEnd on
 * the main thread. {@link #refuseNext(int)} makes the cloud refuse the next uploads, the way a
 * network or server fault would, so the caller's retry can be seen.
 */
public class DataUploader {

	/** One accepted upload. */
	public static class Upload {
		public final String name;
		public final String params;
		public final byte[] data;

		Upload(String name, String params, byte[] data) {
			this.name = name;
			this.params = params;
			this.data = data;
		}

		public String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	private static final List<Upload> sUploads = new ArrayList<Upload>();
	private static int sRefuse = 0;
	private static int sAttempts = 0;

	public DataUploader() {
	}

	/** True once the user has logged in. */
	public boolean isAvaible() {
		return SpeechUser.getUser().isLogin();
	}

	public void uploadData(Context context, final SpeechListener listener, String name,
			String params, byte[] data) {
		final SpeechError error;
		synchronized (DataUploader.class) {
			sAttempts++;
			if (sRefuse > 0) {
				sRefuse--;
				error = new SpeechError(10114, "upload timeout");
			} else {
				sUploads.add(new Upload(name, params, data == null ? new byte[0] : data.clone()));
				error = null;
			}
		}
		Callbacks.post(new Runnable() {
			public void run() {
				listener.onEnd(error);
			}
		});
	}

	/** Every accepted upload, oldest first. */
	public static synchronized List<Upload> uploads() {
		return new ArrayList<Upload>(sUploads);
	}

	/** Upload calls made, accepted or refused. */
	public static synchronized int attempts() {
		return sAttempts;
	}

	/** The next count uploads are refused with an error. */
	public static synchronized void refuseNext(int count) {
		sRefuse = count;
	}

	public static synchronized void clear() {
		sUploads.clear();
		sRefuse = 0;
		sAttempts = 0;
	}
}

package com.iflytek.speech;

import android.content.Context;

import java.util.ArrayList;

/**
 * Stand-in for the speech SDK's cloud recogniser (com.iflytek.speech.SpeechRecognizer); no package
 * serves the SDK, and this stand-in hears no audio. What it "recognises" is what the person running
 * the app typed for it: the system property {@value #INPUT_PROPERTY}, read when listening stops. A
 * result document (text starting with "<?xml") is the cloud's answer as it stands; plain text is
 * returned as the recognised words. With nothing typed the session ends with the SDK's no-speech
 * error (10118). Order: recognizeStream, writeAudio..., stopListening, then onEvent (session id),
 * onResults and onEnd on the main thread.
 */
public class SpeechRecognizer {
	/** The setting that holds what the recogniser hears. */
	public static final String INPUT_PROPERTY = "xiri.speech.input";

	private static int sSessionCount = 0;

	private RecognizerListener mListener;
	private boolean mListening = false;
	private boolean mWaitingResult = false;
	private boolean mHeardAudio = false;
	private int mSession = 0;
	private final String mInitParams;

	private SpeechRecognizer(String initParams) {
		mInitParams = initParams;
	}

	public static SpeechRecognizer createRecognizer(Context context, String initParams) {
		return new SpeechRecognizer(initParams);
	}

	/** True when no session is running. */
	public synchronized boolean isAvaible() {
		return !mListening && !mWaitingResult;
	}

	public synchronized void recognizeStream(RecognizerListener listener, String engine,
			String params, String json) {
		mListener = listener;
		mListening = true;
		mWaitingResult = false;
		mHeardAudio = false;
		mSession = ++sSessionCount;
	}

	/**
	 * The buffer, offset and length are ignored, unlike the SDK's recogniser, which takes the
	 * written audio for recognition. Each call only reports whether a session is listening, and
	 * the first call raises onBeginOfSpeech.
	 */
	public synchronized boolean writeAudio(byte[] buffer, int offset, int length) {
		if (!mListening) {
			return false;
		}
		if (!mHeardAudio) {
			mHeardAudio = true;
			final RecognizerListener l = mListener;
			final int session = mSession;
			Callbacks.post(new Runnable() {
				public void run() {
					if (isCurrent(session)) {
						l.onBeginOfSpeech();
					}
				}
			});
		}
		return true;
	}

	public synchronized void stopListening() {
		if (!mListening) {
			return;
		}
		mListening = false;
		mWaitingResult = true;
		final RecognizerListener l = mListener;
		final int session = mSession;
		final String typed = System.getProperty(INPUT_PROPERTY, "");
		Callbacks.post(new Runnable() {
			public void run() {
				if (!isCurrent(session)) {
					return;
				}
				l.onEndOfSpeech();
				l.onEvent(0, 0, 0, "sid" + session);
				if (typed.trim().length() > 0) {
					ArrayList<RecognizerResult> results = new ArrayList<RecognizerResult>();
					results.add(new RecognizerResult(typed, 100));
					l.onResults(results, true);
				}
				synchronized (SpeechRecognizer.this) {
					mWaitingResult = false;
				}
				l.onEnd(typed.trim().length() > 0 ? null
						: new SpeechError(SpeechError.NO_SPEECH, "no speech"));
			}
		});
	}

	public void cancel() {
		RecognizerListener l;
		synchronized (this) {
			l = mListener;
			boolean running = mListening || mWaitingResult;
			mListening = false;
			mWaitingResult = false;
			mSession = ++sSessionCount;
			if (!running) {
				return;
			}
		}
		l.onCancel();
	}

	private synchronized boolean isCurrent(int session) {
		return session == mSession;
	}
}

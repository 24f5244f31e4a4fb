package com.iflytek.speech;

import java.util.ArrayList;

/**
 * Stand-in for the speech SDK's recognition listener (com.iflytek.speech.RecognizerListener); no
 * package serves the SDK.
 */
public interface RecognizerListener {
	void onBeginOfSpeech();

	void onVolumeChanged(int volume);

	void onEndOfSpeech();

	void onResults(ArrayList<RecognizerResult> results, boolean isLast);

	void onEnd(SpeechError error);

	void onCancel();

	void onEvent(int eventType, int arg1, int arg2, String obj);
}

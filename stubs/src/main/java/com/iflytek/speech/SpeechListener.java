package com.iflytek.speech;

import android.os.Bundle;

/**
 * Stand-in for the speech SDK's session listener (com.iflytek.speech.SpeechListener); no package
 * serves the SDK.
 */
public interface SpeechListener {
	void onEvent(int eventType, Bundle params);

	void onData(byte[] data);

	void onEnd(SpeechError error);
}

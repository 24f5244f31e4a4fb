package com.iflytek.speech;

/**
 * Stand-in for the speech SDK's error value (com.iflytek.speech.SpeechError); no package serves the SDK.
 */
public class SpeechError {
	/** The code the SDK gives when no speech was heard. */
	public static final int NO_SPEECH = 10118;

	private final int mCode;
	private final String mDesc;

	public SpeechError(int code, String desc) {
		mCode = code;
		mDesc = desc;
	}

	public int getErrorCode() {
		return mCode;
	}

	public String getErrorDesc() {
		return mDesc;
	}

	@Override
	public String toString() {
		return mDesc + " (" + mCode + ")";
	}
}

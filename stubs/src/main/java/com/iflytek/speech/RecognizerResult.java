package com.iflytek.speech;

/**
 * Stand-in for the speech SDK's recognition result (com.iflytek.speech.RecognizerResult); no
 * package serves the SDK.
 */
public class RecognizerResult {
	public String text;
	public int confidence;

	public RecognizerResult(String text, int confidence) {
		this.text = text;
		this.confidence = confidence;
	}
}

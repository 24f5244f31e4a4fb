/*
 * Sends recognized text to a TextUnderstander and passes its reply back as an NLP result. A single
 * shared instance logs in once with fixed parameters and reuses them for every request. Each start
 * call makes its listener the one that receives the reply.
 */
package com.iflytek.xiri.recognizer;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SpeechListener;
import com.iflytek.speech.SpeechUser;
import com.iflytek.speech.TextUnderstander;
import com.iflytek.xiri.Constants;

public class TextRecognizer {
	private static final String TAG = "TextRecognizer";
	public static TextRecognizer _mRecognizer = null;
	private TextUnderstander mTextUnderstander;
	private MSCRecognizer.IMSCRecognizerListener mRecognizerListener;

	/**
	 * Static and set by the constructor, so it holds the context of the first getTextRecognizer
	 * call.
	 */
	public static Context mContext;

	private String mPara = "";

	private SpeechListener mSpeechListener = new SpeechListener() {

		@Override
		public void onEvent(int what, Bundle args) {
			Log.d(TAG, "onEvent");
		}

		@Override
		public void onEnd(SpeechError error) {
			Log.d(TAG, "onEnd");
		}

		@Override
		public void onData(byte[] data) {
			Log.d(TAG, "onData");
			// Decodes the reply with the platform default charset before handing it to the current
			// listener.
			String result = new String(data);
			mRecognizerListener.onNlpResult(result);
		}
	};

	public TextRecognizer() {
	}

	private TextRecognizer(Context context, String initPara) {
		mContext = context;
		if (null != Constants.getDvcID(context)
				&& !"".equals(Constants.getDvcID(context))) {
			initPara += ",dvc=" + Constants.getDvcID(context);
			initPara += ",uuid=" + Constants.getDvcID(mContext);
			initPara += ",auth_id=" + Constants.getDvcID(mContext);
			Log.d(TAG, "initPara=" + initPara);
		}

		if (!TextUtils.isEmpty(Constants.getCallerAppid(mContext))) {
			initPara += ",caller.appid=" + Constants.getCallerAppid(mContext);
		}

		// Kept so every understandText call uses the same parameters built here.
		mPara = initPara;
		// 初始化认证
		SpeechUser oUser = SpeechUser.getUser();
		oUser.login(context, null, null, initPara, null);

		mTextUnderstander = new TextUnderstander();
	}

	public static TextRecognizer getTextRecognizer(Context context) {
		Log.d(TAG, "getMSCRecognizer");
		if (_mRecognizer == null) {
			_mRecognizer = new TextRecognizer(context, Constants.REC_INIT_PARA);
		}

		return _mRecognizer;
	}

	public void start(MSCRecognizer.IMSCRecognizerListener listener, String result) {
		Log.d(TAG, "start");

		// Replaces the previous listener, so a reply still on its way from an earlier request goes
		// to the newest caller.
		mRecognizerListener = listener;
		
		mTextUnderstander.understandText(mContext, mSpeechListener, mPara,
				result);

	}
}

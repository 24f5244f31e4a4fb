/*
 * Runs one voice-recognition session at a time through a single shared SpeechRecognizer and turns
 * the engine's callbacks into IMSCRecognizerListener events. A caller gets the singleton, calls
 * start to open a stream with session parameters, feeds audio through writeAudio, then calls
 * stopListening. Results collect in mTxtBuffer until onEnd, which hands plain text to
 * TextRecognizer for understanding or maps an engine error to a VAF_REC_* code. In parallel, start
 * launches a network probe that can cancel the session, and onEnd starts a background thread that
 * saves recognition timings through PreferenceUtil.
 */
package com.iflytek.xiri.recognizer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.Setting;
import com.iflytek.speech.RecognizerListener;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SpeechRecognizer;
import com.iflytek.speech.SpeechUser;
import com.iflytek.xiri.Constants;
import com.iflytek.xiri.Utility;
import com.iflytek.xiri.app.scanner.FuzzyAppScanner;
import com.iflytek.xiri.custom.ISkin;
import com.iflytek.xiri.nlp.NlpManager;
import com.iflytek.xiri.remote.client.RemoteTalk;
import com.iflytek.xiri.utility.Collector;
import com.iflytek.xiri.utility.MyLog;
import com.iflytek.xiri.utility.PreferenceUtil;
import com.iflytek.xiri.utility.XiriUtil;

import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

public class MSCRecognizer {
	public static final String NetCheckURL1 = "www.baidu.com";
	public static final String NetCheckURL2 = "www.sina.com.cn";
	private static final String TAG = "MSCRecognizer";
	/**
	 * Lazily created singleton, so every caller shares one engine, one listener slot and one set
	 * of timing fields.
	 */
	public static MSCRecognizer _mRecognizer = null;
	private SpeechRecognizer _mSpeechRecognizer;
	private IMSCRecognizerListener _mListener;
	private TextRecognizer mTextRecognizer;
	/**
	 * mStartTime is set by stopListening and mEndTime by onResults, so their difference measures
	 * the wait from end of audio to result.
	 */
	public static long mStartTime = 0;
	public static long mEndTime = 0;
	public static long mProcessTime = -1;
	/**
	 * Holds -1 when no valid response time exists, either before any result or after clamping in
	 * onResults.
	 */
	private static long mResponseTime = -1;
	public static final int VAF_REC_ERROR_NET = 1;
	public static final int VAF_REC_ERROR_SERVER = 2;
	public static final int VAF_REC_NO_SPEAK = 3;
	public static final int VAF_REC_NO_UNDERSTAND = 4;
	public static final int VAF_REC_ERROR_MOBIE = 5;

	/**
	 * Receives the events of the session most recently opened by start; each call to start
	 * replaces the listener.
	 */
	public interface IMSCRecognizerListener {
		public void onMscResult(String result, Boolean isLast);
		public void onNlpResult(String result);
		public void onRetry();
		public void onBeginOfSpeech();
		public void onEndOfSpeech();
		public void onVolume(int volume);
		public void onCancel();
		public void onError(String error, int errorType);
		public void onEvent(String sid);
	}

	public String mCookie = "";

	/**
	 * Points at the error runnable of the newest CheckRun, so a network failure found by an
	 * earlier session's probe is ignored.
	 */
	private Runnable m_runPostNetErr = null;
	private Thread calThread;



	private Handler m_Handler = new Handler();

	private int m_talkId = 0;

	private Bundle mTalkStates = null;

	private Context mContext = null;

	private String m_NLP = "";

	boolean bConfident = true;

	private Boolean isRemote = false;

	private RemoteTalk m_oTalk =null;

	private int mTalkId = -1;
	
	private boolean isSpeak = true;

	/* 存放理解的文本的缓冲区 */
	private StringBuffer mTxtBuffer = new StringBuffer();

	private String mSessoinId = "";
	
	private String TIME_TAG = "XIRI_TIME";
	
	public boolean mIsWriteFinished = false;
	

	/**
	 * Engine callbacks for the stream opened in start; onResults may fire several times before the
	 * single onEnd.
	 */
	private RecognizerListener mRecognizerListener = new RecognizerListener() {
		@Override
		public void onResults(ArrayList<RecognizerResult> results,
				boolean isLast) {
			mEndTime = System.currentTimeMillis();
			// Reset on every batch, so onEnd sees null when the last batch was empty.
			m_NLP = null;
			
			if (results.size() > 0) {
				String m_strRecResult = results.get(0).text;
				Utility.LOG(TAG, "m_strRecResult = " + m_strRecResult);
				m_NLP = m_strRecResult;
				isSpeak = true;
				
				// Partial texts build up here and are only handed on and cleared in onEnd.
				mTxtBuffer.append(m_strRecResult);

							_mListener.onMscResult(m_strRecResult, isLast);

				MyLog.logD(TAG,"----->mRecoListener m_NLP =" +m_NLP );

				MyLog.logD(TAG,"----->mRecoListener isLast =" +isLast );

			}
			
			// For example, stopListening at 1000 ms and a result at 2500 ms give 1500; a gap over
			// 60000 ms or a negative gap is stored as -1.
			mResponseTime = mEndTime - mStartTime;
			if(mResponseTime >60000|| mResponseTime < 0)
					{
				mResponseTime = -1;
				
					}
			

		}

		@Override
		public void onEnd(SpeechError error) {

		
			Utility.LOG(TAG, "----->recogin onEnd ");
			// Stays 0 on the success path and is reported that way to Collector.
			int errorType = 0;
			if (error != null) {
				isSpeak = false;
				// Drops partial text so it cannot leak into the next session's understanding
				// request.
				mTxtBuffer.setLength(0);
				PreferenceUtil.getInstance(mContext).putStr(
						"-1",
						df.format(new Date()), "ERROR");
				

				Utility.LOG(TAG, "recogin onEnd error " + error.getErrorCode()
						+ error.getErrorDesc());
				// Of the codes that pass this filter, only 10118 becomes VAF_REC_NO_SPEAK; all
				// other paths, including the else branch, report VAF_REC_ERROR_SERVER.
				if ((error.getErrorCode() <= 10200 || error.getErrorCode() >= 10300)
						&& error.getErrorCode() != 12404
						&& error.getErrorCode() != 10110
						&& error.getErrorCode() != 20001 
						&& error.getErrorCode() != 20002
						&& error.getErrorCode() != 20006
						&& error.getErrorCode() != 10114) {

					if (error.getErrorCode() == 10129 || error.getErrorCode() == 20019 
							|| error.getErrorCode() == 20008 || error.getErrorCode() == 20009) {
						_mListener.onError("", VAF_REC_ERROR_SERVER);
						errorType = VAF_REC_ERROR_SERVER;

					} else if (error.getErrorCode() == 10118) {
						_mListener.onError("", VAF_REC_NO_SPEAK);
						errorType = VAF_REC_NO_SPEAK;
					} else {
						_mListener.onError("", VAF_REC_ERROR_SERVER);
						errorType = VAF_REC_ERROR_SERVER;
					}
				} else {

					_mListener.onError("", VAF_REC_ERROR_SERVER);

					errorType = VAF_REC_ERROR_SERVER;
				}
				Collector.getInstance(mContext).collectorTime(
						error.getErrorCode(), errorType,
						String.valueOf(mResponseTime),
						String.valueOf(mProcessTime), mSessoinId,
						"voicecloud_response_error");
			} else {
				// A finished session whose last result batch held no text is reported as no
				// speech, not as success.
				if(m_NLP == null || "".equals(m_NLP))
				{
				  	_mListener.onError("", VAF_REC_NO_SPEAK);
				  	mTxtBuffer.setLength(0);
				  	isSpeak = false;
				}
				else
				{
					Utility.LOG("ifly_timestamp", "XiriMscResult");


					isSpeak = true;
					
					Utility.LOG(TAG, "----->mRecoListener Time Start");
					
					// 理解文本
					if (mTxtBuffer.toString().startsWith("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
							|| XiriUtil.isVaildJson(mTxtBuffer.toString())) {
					} else {
						mTextRecognizer.start(_mListener, mTxtBuffer.toString());
					}
					
					Utility.LOG(TAG, "----->mRecoListener Time End");
					
					mTxtBuffer.setLength(0);
					
				}

				Collector.getInstance(mContext).collectorTime(0, errorType,
						String.valueOf(mResponseTime),
						String.valueOf(mProcessTime), mSessoinId,
						"voicecloud_response_time");

			}

			// Timing is written off the callback thread; start clears mIsWriteFinished and this
			// thread sets it once its writes are done, on both the speech and the no-speech path.
			calThread  = new Thread(new Runnable(){

					public void run()
					{
						//写时间戳到缓冲逻辑
			            int filePosi ;
			            if(isSpeak){		            	
			            long time = mEndTime - mStartTime;
			            // Only gaps strictly between 0 and 60000 ms are saved with the recognized
			            // text; anything else is saved as -1 with ERROR.
			            if (time < 60000 && time > 0) {
							PreferenceUtil.getInstance(mContext).putStr(
									"" + time,
									df.format(new Date()), m_NLP);	
							} else {
								PreferenceUtil.getInstance(mContext).putStr(
										"-1",
										df.format(new Date()), "ERROR");
							}
			            //保存MSC时间
			            filePosi = PreferenceUtil.getInstance(mContext).getNumber();
			            
			            String mlCalltime = PreferenceUtil.getInstance(mContext).getMSCTimeStr();
			            String[] timeStr = null;
			            if(!mlCalltime.equals(""))
			            {
			                // Drops the last character of the stored string, then splits on
			                // commas.
			                timeStr = mlCalltime.substring(0, mlCalltime.length()-1).split(",");
			            }
			            // Keeps at most 50 timings: with fewer than 50 the new one goes to slot
			            // filePosi.
			            if(timeStr == null || timeStr.length<50)
			            {
			                PreferenceUtil.getInstance(mContext).putMscTime(mEndTime - mStartTime + "", filePosi);
			                Log.d("TOOL_DEBUG", "Mscrecognizer put MscTime2 "+(mEndTime - mStartTime)+" "+filePosi);
			            }
			            else
			            {
			            	
			                // With 60 stored entries, i runs 11..59 and goes to slots 1..49, so
			                // the 11 oldest are dropped and the new time takes slot 50.
			                for(int i=timeStr.length - 49; i <timeStr.length; i++)
			                {
                                PreferenceUtil.getInstance(mContext).putMscTime(timeStr[i], i - timeStr.length + 50);
                                Log.d("TOOL_DEBUG", "Mscrecognizer put MscTime0 "+timeStr[i]+" "+(i - timeStr.length + 50));
			                }
			                PreferenceUtil.getInstance(mContext).putMscTime(mEndTime - mStartTime + "", 50);
	                        Log.d("TOOL_DEBUG", "Mscrecognizer put MscTime1 "+(mEndTime - mStartTime)+" "+50);
			            }
	
			            Utility.LOG("TIME", "THE msctime str is " + PreferenceUtil.getInstance(mContext).getMSCTimeStr());
			        }
			            
					mIsWriteFinished = true;
					}
			});
			calThread.start();
			
			Utility.LOG(TAG, "<-----recogin onEnd");

		}

		@Override
		public void onBeginOfSpeech() {
			Utility.LOG(TAG, "onBeginOfSpeech");
		}

		@Override
		public void onVolumeChanged(int volume) {
			Utility.LOG(TAG, "onVolumeChanged");

		}

		@Override
		public void onEndOfSpeech() {
			Utility.LOG(TAG, "onEndOfSpeech time:"+System.currentTimeMillis());

		}

		@Override
		public void onCancel() {
			Utility.LOG(TAG, "onCancel");
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, String obj) {
			// A non-null obj is treated as the session id; it is passed to the listener and
			// Collector and kept for getSessionID.
			if (obj != null) {
				_mListener.onEvent(obj);
				mSessoinId = obj;
				Collector.getInstance(mContext).setNlpSetSid(obj);
			}
		}
	};

	
	
	/**
	 * Probes port 80 on NetCheckURL1, then on NetCheckURL2 if that fails; status is 0 while
	 * running, 1 when a host answers and 2 when both fail.
	 */
	class CheckRun implements Runnable {
		public int status = 0;

		public void run() {
			try {
				Socket sock = new Socket(NetCheckURL1, 80);
				if (sock.isConnected()) {
					sock.close();
					status = 1;

				} else {
					sock.close();
					CheckURL2();

				}

			} catch (Exception e) {

				CheckURL2();
			}

		}

		public Runnable run = new Runnable() {
			public void run() {

				// Fires only if no newer start has replaced m_runPostNetErr; it then cancels
				// recognition and reports VAF_REC_ERROR_NET.
				if (m_runPostNetErr == this) {
					cancel();
					_mListener.onError("", VAF_REC_ERROR_NET);

				}
			}
		};

		public void CheckURL2() {
			try {
				Socket sock = new Socket(NetCheckURL2, 80);
				if (sock.isConnected()) {
					status = 1;

				} else {
					status = 2;

					// Posted through m_Handler, so the listener is called on the thread that
					// created the singleton rather than on the probe thread.
					m_Handler.post(run);// 网络联接错误
				}

				sock.close();
			} catch (Exception e) {
				status = 2;

				m_Handler.post(run);// 网络联接错误
			}

		}
	};

	private CheckRun run = null;

	private SimpleDateFormat df;

	public MSCRecognizer() {

	}

	/**
	 * Builds the login and engine parameters, logs in, creates the engine and starts the periodic
	 * re-login, all once for the singleton.
	 */
	private MSCRecognizer(Context context, String initPara) {

		mContext = context;

		mTextRecognizer = TextRecognizer.getTextRecognizer(context);
		
		Utility.LOG(TAG, "MSCRecognizer " + Constants.getVersionName(context));
		
		// Engine logging to logcat and to a file is switched on only when the version name still
		// contains the literal placeholder.
		if (Constants.getVersionName(context).contains("$(SVNREV)")) {
			Setting.showLogcat(true);
			Setting.saveLogFile(Setting.LOG_LEVEL.all, "/data/data/com.iflytek.xiri/"
					+ "msc.log");
		} else {
			Setting.showLogcat(false);
			Setting.saveLogFile(Setting.LOG_LEVEL.none, "");
		}
		Setting.checkNetwork(false);
		if (null != Constants.getDvcID(context)
				&& !"".equals(Constants.getDvcID(context))) {
			// The same device id is sent under three keys: dvc, uuid and auth_id.
			initPara += ",dvc=" + Constants.getDvcID(context);
			initPara += ",uuid=" + Constants.getDvcID(context);
			initPara += ",auth_id=" + Constants.getDvcID(context);
			Utility.LOG(TAG, "initPara=" + initPara);
		}
		
		if(!TextUtils.isEmpty(Constants.getCallerAppid(mContext)))
		{
			initPara += ",caller.appid=" + Constants.getCallerAppid(mContext);
		}
		// 初始化认证
		SpeechUser oUser = SpeechUser.getUser();
		oUser.login(context, null, null, initPara, null);
		_mSpeechRecognizer = SpeechRecognizer.createRecognizer(context,
				initPara);
		df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		loginThread();

	}

	/**
	 * Only the context from the first call is kept; later contexts are ignored.
	 */
	public static MSCRecognizer getMSCRecognizer(Context context) {
		Utility.LOG(TAG, "getMSCRecognizer");
		if (_mRecognizer == null) {
			_mRecognizer = new MSCRecognizer(context, Constants.REC_INIT_PARA);
		}

		return _mRecognizer;
	}

	/**
	 * Opens a new recognition stream: mTalkStates goes to the engine as JSON, and recPara as a
	 * comma-separated key=value string.
	 */
	public void start(IMSCRecognizerListener listener, Bundle nlpStates, int talkId) {
		String packagelist = FuzzyAppScanner.getInstallAppList(mContext);

		Utility.LOG(TAG, "start");
		mIsWriteFinished = false;
		
		// Copies nlpStates, so the added keys do not change the caller's bundle.
		mTalkStates = new Bundle(nlpStates);
		mTalkStates.putString("VAF-Cookie", mCookie);
		mTalkStates.putString("VAF-Config", "TV_iFLYTEK_Trial");
		if (!TextUtils.isEmpty(packagelist)) {
			mTalkStates.putString("XIRI2_APP_List", packagelist);
		}
		mTalkStates.putString("tvmodel", Constants.getDeviceModel(mContext));
		mTalkStates.putString("firm", Constants.getCompany(mContext));
		mTalkStates.putString("uuid", Constants.getUUID(mContext));
        mTalkStates.putString("devid", Constants.getDvcID(mContext));
        mTalkStates.putString("appid", "YOUR_APPID");
        mTalkStates.putString("version", Constants.getVersionName(mContext));
        mTalkStates.putString("versioncode", Constants.getVersionCode(mContext));
        mTalkStates.putString("customid", ISkin.getInstance().getiSkinListener().onCustomIdGet());
        mTalkStates.putString("callerAppid", Constants.getCallerAppid(mContext));
        mTalkStates.putString("fc", XiriUtil.getFirstChannel(mContext));
        mTalkStates.putString("fv", XiriUtil.getFirstVersion(mContext));
		m_talkId = talkId;
		_mListener = listener;
		String recPara = Constants.getRecPara(mContext);
		if (recPara.length() > 0) {
			recPara += ",";
		}
		// For example, a stored parameter string "a=1" and talkId 7 give "a=1,vitvid=7"; an empty
		// one gives "vitvid=7".
		recPara += "vitvid=" + m_talkId;

		String dvcID = Constants.getDvcID(mContext);
		if (!TextUtils.isEmpty(dvcID)) {
			recPara += ",dvc=" + dvcID;
			recPara += ",uuid=" + dvcID;
			recPara += ",auth_id=" + dvcID;
		}

		Utility.LOG(TAG, "talkStates ---------------- start " + recPara);
		// 需要传递的参数
		if (nlpStates != null) {
			Iterator<String> itKeys = nlpStates.keySet().iterator();
			while (itKeys.hasNext()) {
				String key = itKeys.next();
				Utility.LOG(TAG, key + "=" + nlpStates.get(key));
				// 以 NLP- 为前缀的Key将做为VAF请求参数传递到NLP服务器
				if (key != null && key.startsWith("NLP-"))
					recPara += "," + key.substring(4) + "="
							+ nlpStates.get(key).toString();
			}
		}
		Utility.LOG(TAG, "talkStates ---------------- end");
		// 时间日期参数
		final SimpleDateFormat sDateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
		final SimpleDateFormat sDateFormat2 = new SimpleDateFormat("HH:mm:ss");

		Date date = new Date();

		Calendar ca = Calendar.getInstance();
		ca.setTime(date);
		// The reported time is one minute ahead of the clock, and is appended as
		// time=HH:mm:ss,date=yyyy-MM-dd only when it falls after the fixed cutoff.
		ca.add(Calendar.MINUTE, 1);
		date = ca.getTime();

		
		Date datecheck;
		try {
			datecheck = sDateFormat1.parse("2013-01-22");
			if (datecheck.before(date)) {
				Utility.LOG(TAG, "start sDateFormat1.format(date)2"
						+ sDateFormat1.format(date));
				recPara += ",time=" + sDateFormat2.format(date) + ",date="
						+ sDateFormat1.format(date);

			}

		} catch (ParseException e) {}

		// Replacing m_runPostNetErr before the probe starts makes any still-running probe from the
		// previous session harmless.
		run = new CheckRun();
		m_runPostNetErr = run.run;
		new Thread(run).start();

		Utility.LOG(TAG, "recPara = " + recPara);

		// An engine that reports itself unavailable is cancelled first, so the new stream does not
		// run alongside the old one.
		if (_mSpeechRecognizer != null && !_mSpeechRecognizer.isAvaible()) {
			Utility.LOG(TAG, "_mSpeechRecognizer.cancel() call");
			_mSpeechRecognizer.cancel();
			Utility.LOG(TAG, "_mSpeechRecognizer.cancel() end");
		}

		String scene = NlpManager.getInstance(mContext).getTopScene();
		
		// Card-game scenes use the "games" engine; every other scene uses Constants.ENG_NAME.
		if(scene.equals("mahjong")||scene.equals("doudizhu"))
		{
			_mSpeechRecognizer.recognizeStream(mRecognizerListener, "games",
					recPara, BundleToJson(mTalkStates));

		}else
		{
			_mSpeechRecognizer.recognizeStream(mRecognizerListener,
					Constants.ENG_NAME, recPara, BundleToJson(mTalkStates));

		}
		
		Utility.LOG(TAG, "_mSpeechRecognizer.recognizeStream call");

	}

	/*将Session ID置空*/
	public void resetSessionID() {
		mSessoinId = "";
	}
	
	public String getSessionID() {
		return mSessoinId;
	}
	
	public void cancel() {
		Utility.LOG(TAG, "cancel");
		if (_mSpeechRecognizer != null) {
			_mSpeechRecognizer.cancel();
		}
	}

	// 把Bundle数据包装为JSON串，bundle嵌套转换
	public static String BundleToJson(Bundle b) {
		// Returns null if conversion throws; the bundle is logged instead.
		String result = null;
		try {
			result = __BundleToJsonObject(b).toString();
		} catch (Exception ee) {
			Utility.LOG(TAG, b.toString());
		}
		return result;
	}

	/**
	 * Null values are skipped and nested Bundles recurse; any other value is stored as its
	 * toString, so an int 3 becomes "3".
	 */
	private static JSONObject __BundleToJsonObject(Bundle b) throws Exception {
		JSONObject o = new JSONObject();
		Iterator<String> it = b.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			Object value = b.get(key);
			if (value != null) {			
				if (value.getClass() == Bundle.class) {
					o.put(key, __BundleToJsonObject((Bundle) value));
				} else {
					if(key ==null)
					{
						Utility.LOG(TAG,"key ==null "+ value.toString());
					}
					o.put(key, value.toString());
				}
			}
		}
		return o;
	}

	/**
	 * Feeds audio into the stream opened by start; the engine's return value is passed back
	 * unchanged.
	 */
	public Boolean writeAudio(byte[] buffer, int offset, int length) {

		return _mSpeechRecognizer.writeAudio(buffer, offset, length);
	}

	public void stopListening() {
		// Setting mStartTime here, after stopping, makes the response time cover only the wait
		// after the audio ends.
		_mSpeechRecognizer.stopListening();
		mStartTime = System.currentTimeMillis();
	}

	/**
	 * Repeats the login every 30 minutes for the life of the process; an interrupt is swallowed
	 * and the loop goes on.
	 */
	private void loginThread() {
		Thread loginThread = new Thread(new Runnable() {

			public void run() {
				while (true) {
					try {
						Thread.sleep(30 * 60 * 1000);
						SpeechUser oUser = SpeechUser.getUser();
						String initPara = Constants.REC_INIT_PARA;
						if (null != Constants.getDvcID(mContext)
								&& !"".equals(Constants.getDvcID(mContext))) {
							initPara += ",dvc=" + Constants.getDvcID(mContext);
							initPara += ",uuid="
									+ Constants.getDvcID(mContext);
						}
						
						if(!TextUtils.isEmpty(Constants.getCallerAppid(mContext)))
						{
							initPara += ",caller.appid=" + Constants.getCallerAppid(mContext);
						}

						// 初始化认证
						oUser.login(mContext, null, null, initPara, null);

						Utility.LOG(TAG, "Thread login:initPara="
								+ initPara);
					} catch (InterruptedException e) {

					}
				}
			}
		});

		loginThread.setPriority(Thread.MIN_PRIORITY);
		loginThread.start();
	}
}

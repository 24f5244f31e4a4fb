/*
 * Android input method service that turns hardware keys, remote-control keys and broadcast
 * commands into text for the focused editor. Keys go to an InputMethodView and to pluggable Method
 * engines (pinyin, English, numeric and a prediction engine), whose output is written through the
 * current InputConnection. The framework drives it through the custom AbstractInputMethodImpl and
 * SessionImpl: attachToken creates the view, startInput and restartInput store the connection and
 * EditorInfo, and showSoftInput and hideSoftInput show or hide the view. onKeyDown and onKeyUp
 * decide whether a key starts speech, toggles the keyboard, counts as a multitap digit or goes to
 * the view; the view calls back through the Listener methods, which drive the active engine and
 * commit text. Every focus or cursor change is reported by a pair of edit-status broadcasts saying
 * whether an editable field currently has focus.
 */
package com.iflytek.xiri.ime;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.inputmethodservice.AbstractInputMethodService;
import android.inputmethodservice.InputMethodService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSession;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.TextView;

import com.iflytek.xiri.R;
import com.iflytek.xiri.control.EventManager;
import com.iflytek.xiri.ime.english.MethodEnglish;
import com.iflytek.xiri.ime.num.MethodNum;
import com.iflytek.xiri.ime.pinyin.MethodPinyin;
import com.iflytek.xiri.ime.pinyin.MethodPredict;
import com.iflytek.xiri.ime.util.DebugLog;
import com.iflytek.xiri.ime.util.IMEAdapter;

import java.util.Iterator;
import java.util.List;

/**
 * One service object is the view listener, the engine listener and the Handler callback, so views,
 * engines and delayed messages all act on the same fields.
 */
public class InputMethod extends InputMethodService implements
		InputMethodView.Listener, Method.Listener, Handler.Callback {

	private static final String TAG = InputMethod.class.getSimpleName();

	/**
	 * Window in milliseconds for a repeat of the same digit to count as a multitap press. For
	 * example, pressing 2 twice 300 ms apart can take the multitap branch in onKeyDown, while 900
	 * ms apart starts fresh.
	 */
	private static final long MAXMULTIPLETIME = 800;

	/** Signature permission a sender of remote text and keys must hold (declared in the manifest). */
	private static final String INPUT_PERMISSION = "com.iflytek.xiri.permission.REMOTE_INPUT";

	/**
	 * Set in onCreate and never cleared; the key handlers use it to start services.
	 */
	private static InputMethod instance;

	/**
	 * Returns null until onCreate has run.
	 */
	public static InputMethod instance() {
		return instance;
	}

	/**
	 * Created once in attachToken; most handlers dereference it without a null check, so they rely
	 * on attachToken having run first.
	 */
	private InputMethodView mInputMethodView;
	/**
	 * Holds only the first token received; it is used for every show and hide request made from
	 * the input method.
	 */
	private IBinder mToken;

	/**
	 * Time and key code of the last key down that reached the end of onKeyDown or the change-key
	 * branch; they drive the 100 ms double press and the 800 ms multitap checks.
	 */
	private long mLastKeydown;
	private int mLastKey;
	/**
	 * Key of the most recent key down, recorded before any early return; onKeyUp toggles the
	 * keyboard only when the released key matches it.
	 */
	private int mDownKey;
	/**
	 * Set when a handwriting start forces the view up, so the following showSoftInput uses
	 * showLite; cleared after any successful show.
	 */
	private boolean mNOSkb = false;
	private InputBinding mInputBinding;
	/**
	 * Name of the bound client's process from getAppName; it stays empty until bindInput runs and
	 * is returned by sendProcessNameBroadcast.
	 */
	private String mProcess = "";
	/**
	 * Consumption result of the latest key down; onKeyUp returns it and clears it, so the up event
	 * is consumed exactly when its down was.
	 */
	private boolean mIsKeyDown = false;
	/**
	 * True when the last engine update had at least one result; it decides whether cancel resets
	 * the engine or hides the keyboard.
	 */
	private boolean mHasResults = false;
	/**
	 * Set by onViewSelect, passed to the view with the next update and then cleared.
	 */
	private boolean mSelected = false;

	/**
	 * Set by onViewChange; when false, an explicit show request uses showLite unless the flag is
	 * SHOW_IMPLICIT.
	 */
	private boolean skbshow = true;

	private MethodPinyin mPinyin;
	private MethodEnglish mEnglish;
	private MethodNum mNum;
	private MethodPredict mMethodPredict;
	/**
	 * Typing engine chosen by onViewChangeMethod; it starts as pinyin.
	 */
	private MethodType mMethodType;
	/**
	 * Engine that receives select, delete and action calls; it is either mMethodType or, after a
	 * commit, the prediction engine.
	 */
	private Method mMethod;

	private InputConnection mInputConnection;
	private CompletionInfo[] mInfos;
	private EditorInfo mEditorInfo;
	/**
	 * Number of extra quick presses of the same multitap digit; 0 on the first press.
	 */
	private int mKeyCount = 0;
	/**
	 * Cleared on every key down and set by onViewMetaed; while set, releasing Ctrl+Shift with the
	 * view shown sends no change key.
	 */
	private boolean mMetaState = false;
	/**
	 * Runs on the service's main looper; it takes message 0 from onKeyUp and all delayed
	 * runnables.
	 */
	private Handler mHandler = new Handler(this);

	private InputMethodManager mInputMethodManager;
	/**
	 * Session kept only while the framework has it enabled; onViewDelete calls finishInput on it.
	 */
	private InputMethodSession mInputMethodSession;
	/**
	 * True after a candidate selection until the next commit, change or reset; the next typed key
	 * first runs onViewAction.
	 */
	private boolean mDoSelected = false;

	@Override
	public void onStart(Intent intent, int startId) {
		// Answers a query for the focused process by broadcasting the name to the reply action
		// given in responseAction; nothing is sent when that extra is missing or empty.
		String action = intent.getAction();
		String receiveAction = intent.getStringExtra("responseAction");
		if (receiveAction != null && receiveAction.length() > 0
				&& "com.iflytek.xiri.ime.GET_FOCUSED_PROCESS_NAME".equals(action)) {
			sendProcessNameBroadcast(receiveAction);
		}
	}

	@Override
	public void onCreate() {
		// Seeds the timestamp; since mLastKey starts at 0, the first digit press still cannot
		// match a previous key.
		mLastKeydown = System.currentTimeMillis();
		Log.d(TAG, "  InputMethod onCreate");
		super.onCreate();
		instance = this;

		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mPinyin = new MethodPinyin(this, this);
		mNum = new MethodNum(this, this);
		mEnglish = new MethodEnglish(this, this);
		// Pinyin is the starting engine, and mMethod begins equal to it.
		mMethodType = mPinyin;
		mMethodPredict = new MethodPredict(this, this);
		mMethod = mMethodType;

		// One receiver serves both filters, so each branch tests the action itself; the branches
		// are separate ifs, not an else chain.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Log.d("INPUTReceiver", action);
				if (action.equals(IMEAdapter.HCR_START_ACTION)
						|| action.equals("com.iflytek.smartcontrol.WRITE_STATE_CHANGED")) {
					String type = intent.getStringExtra("WriteState");
					Log.d("HcrReceiver",type==null?"null":type);
					// Handwriting start needs a bound connection and an editable field; the model
					// extra defaults to 0.
					if ("start".equals(type)) {
						if (mInputConnection != null
								&& mEditorInfo.inputType != InputType.TYPE_NULL) {
							IMEAdapter.HCR_MODEL = intent.getIntExtra(
									"model", 0);
							// When the view is hidden it marks mNOSkb, so the forced show that
							// follows opens the lite view.
							if (!mInputMethodView.isVisible()) {
								mNOSkb = true;
								mInputMethodManager.showSoftInputFromInputMethod(
										mToken, InputMethodManager.SHOW_FORCED);
							}

							// The handwriting panel opens after 500 ms when the view had to be
							// shown first, or after 50 ms when it is visible; isVisible is read
							// again after the show request.
							long delay = 500;
							if (mInputMethodView.isVisible()) {
								delay = 50;
							}
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									mInputMethodView.showHcr();
								}
							}, delay);
						}
					}
					// Stop and finish close handwriting whether or not a start was handled.
					if (mInputConnection != null
							&& ("stop".equals(type) || "finish".equals(type))) {
						mInputMethodView.closeHcr();
					}
				}
				if (action
						.equals("com.iflytek.dmt.itv.voiceplatform.voicedetect.inputstart")
						|| action.equals(IMEAdapter.VOICE_START_ACTION)) {
					// Voice start ends any composition, resets the active engine (falling back to
					// mMethodType when none) and shows the speech panel.
					if (mInputConnection != null
							&& mEditorInfo.inputType != InputType.TYPE_NULL) {
						mInputConnection.finishComposingText();
						if (mMethod == null) {
							mMethod = mMethodType;
						}
						mMethod.reset();
						mInputMethodView.showSpeech();
					}
				}

				if (action.equals("com.iflytek.dmt.itv.voiceplatform.voicedetect.inputstop")
						|| action.equals(IMEAdapter.VIOCE_STOP_ACTIONS)) {
					// Voice stop resets the engine and closes speech only while a connection
					// exists.
					if (mInputConnection != null) {
						mMethod.reset();
						mInputMethodView.closeSpeech();
					}
				}
				if (IMEAdapter.REMOTE_KEY.equals(action)) {
					// A missing keycode extra becomes -1 and is passed on as is;
					// simulateKeyByBinding falls back to the binding's connection when no input
					// has started.
					int keycode = intent.getIntExtra("keycode",
							-1);
					simulateKeyByBinding(keycode);
				}
				if (IMEAdapter.REMOTE_SUBMIT_TEXT.equals(action)) {
					// Remote text is committed with the cursor after it, and dropped when there is
					// no connection.
					String text = intent.getStringExtra("text");
					if (mInputConnection != null) {
						mInputConnection.commitText(text, 1);
					}
				}
				if(IMEAdapter.SIMULATION_INPUT_ACTION.equals(action)) {
					String text = intent.getStringExtra("input_content");
					if (mInputConnection != null) {
						mInputConnection.commitText(text, 1);
					}
				}
				if ("com.changhong.dmt.itv.tvpartner.closeimeui".equals(action)) {
					mInputMethodManager.hideSoftInputFromInputMethod(mToken, 0);
				}
				// A system key broadcast hides the keyboard unless it carries the voice key; a
				// missing extra reads as 0 and also hides it.
				if ("com.changhong.system.systemkeyfor3rd".equals(action)) {
					int keyCode = intent
							.getIntExtra(Intent.EXTRA_KEY_EVENT, 0);
					if (keyCode != IMEAdapter.KEYCODE_IME_VOICE) {
						mInputMethodManager.hideSoftInputFromInputMethod(mToken, 0);
					}
				}
				if ("com.inesa.imeui.close".equals(action)) {
					mInputMethodManager.hideSoftInputFromInputMethod(mToken, 0);
				}
				// Toggles the keyboard: forced show when hidden, hide otherwise.
				if ("com.inesa.imeui.switch".equals(action)) {
					if(!mInputMethodView.isVisible()) {
						mInputMethodManager.showSoftInputFromInputMethod(mToken, InputMethodManager.SHOW_FORCED);
					}else {
						mInputMethodManager.hideSoftInputFromInputMethod(mToken, 0);
					}
				}
			}
		};

		// The three actions that inject keys or text go into a filter registered with
		// INPUT_PERMISSION; every other action is registered without one.
		IntentFilter intentFilter = new IntentFilter();
		IntentFilter inputFilter = new IntentFilter();
		for (String action : IMEAdapter.ACTIONS_REGISTER) {
			if (IMEAdapter.REMOTE_KEY.equals(action) || IMEAdapter.REMOTE_SUBMIT_TEXT.equals(action)
					|| IMEAdapter.SIMULATION_INPUT_ACTION.equals(action)) {
				inputFilter.addAction(action);
			} else {
				intentFilter.addAction(action);
			}
		}
		registerReceiver(broadcastReceiver, intentFilter);
		// text and keys for the focused field only from senders holding the input permission
		registerReceiver(broadcastReceiver, inputFilter, INPUT_PERMISSION, null);

		// Package details default to empty values, and on NameNotFoundException only the stack
		// trace is printed.
		String appName = "";
		String pName = "";
		String versionName = "";
		int versionCode = 0;
		PackageManager pm = getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
			appName = packageInfo.applicationInfo.loadLabel(pm).toString();
			pName = packageInfo.packageName;
			versionCode = packageInfo.versionCode;
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Floating label window for the preview display; nothing adds it unless versionName
		// contains "$".
		logo = new TextView(getApplicationContext());
		logo.setText("示例输入法预览版");// 内容，可自定义设置
		logo.setTextSize(40);// 字体大小，可自定义设置
		logo.setTextColor(0xff00ff00);// 字体颜色，可自定义设置
		logo.setBackgroundColor(0xff000000);// 背景颜色，可自定义设置
		wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wmParams = new WindowManager.LayoutParams();
		wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		wmParams.format = PixelFormat.RGBA_8888;
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		wmParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; // 重力
		wmParams.y = wmParams.x = 10;// 偏移，可自定义设置
		// Width is the measured text at size 40 and height is the text size plus 20 px, so the
		// window fits the single line of text.
		wmParams.width = (int) logo.getPaint().measureText(
				logo.getText().toString());// 窗口的宽和高
		wmParams.height = (int) logo.getTextSize() + 20;

		wmParams.alpha = 0.6f;// 窗口背景透明度，可自定义设置
		// preview builds periodically show the overlay label
		if (versionName != "" && versionName.contains("$")) {
			mHandler.post(mAlertRunnable);
		}
	}

	private TextView logo;
	private WindowManager wm;
	private WindowManager.LayoutParams wmParams;

	// change skb by ime
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Order matters here: voice keys come first, then the Enter, change and Shift keys that
		// need a connection, then digit multitap and plain keys for the view. The result is also
		// stored in mIsKeyDown for onKeyUp.
		Log.d(TAG, "onKeyDown(" + keyCode + ")");
		// A fresh key down starts a new meta sequence, so only a later onViewMetaed marks it.
		mMetaState = false;
		mDownKey = keyCode;
		int inputDevice = IMEAdapter.getInputDevice(keyCode, event);
		DebugLog.d(TAG, "InputDeviceName=(" + inputDevice + ")");

		long nowTime = System.currentTimeMillis();

		// voice key: start the voice service, or switch the view to speech input
		if (keyCode == IMEAdapter.KEYCODE_IME_VOICE || keyCode == KeyEvent.KEYCODE_F5) {
			Log.v(TAG, "EventManager.needIMEMonitor()=" + EventManager.needIMEMonitor() + "  mInputMethodView.isVisible()=" + mInputMethodView.isVisible());
			// When voice monitoring is needed and the view is hidden, the first press starts the
			// voice command service and returns the default handling; repeats fall through.
			if (EventManager.needIMEMonitor() && !mInputMethodView.isVisible()) {
				if (event.getRepeatCount() == 0) {
					Intent intent = new Intent();
					intent.setAction("com.iflytek.vocmd.START");
					intent.setPackage("com.iflytek.xiri");
					InputMethod.instance().startService(intent);
					Log.v(TAG, "------>com.iflytek.vocmd.START");
					return super.onKeyDown(keyCode, event);
				}
			}
			
			Log.v(TAG, "mInputConnection:" + mInputConnection);
			// Otherwise, with a connection, composition is ended, the engine reset and the key
			// consumed; the speech panel opens only when the view is visible.
			if (mInputConnection != null) {
				mInputConnection.finishComposingText();
				if (mMethod == null) {
					mMethod = mMethodType;
				}
				mMethod.reset();
				// Records the press time only once per press and release, since onKeyUp re-arms
				// takeStartTime.
				if(takeStartTime) {
					starttime = System.currentTimeMillis();
					Log.v(TAG, "starttime:" + starttime);	
					takeStartTime = false;
				}
				
				
				Log.v(TAG, "mEditorInfo.inputType:" + mEditorInfo.inputType);
				if(mInputMethodView.isVisible()){
					mInputMethodView.showSpeech();
				}
				mIsKeyDown = true;
				return mIsKeyDown;
			}
		}
		if (mInputConnection != null) {
			// With the view hidden, Enter becomes a DPAD_CENTER down and up sent to the app and is
			// consumed; with it visible, Enter falls through to the view.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (!mInputMethodView.isVisible()) {
					Log.d("sendKeyEvent_Down", "KEYCODE_DPAD_CENTER");
					simulateKey(KeyEvent.KEYCODE_DPAD_CENTER);
					mIsKeyDown = true;
					return mIsKeyDown;
				}
				mIsKeyDown = false;
			} else if (keyCode == IMEAdapter.KEYCODE_IME_CHANGE) {
				Log.d(TAG, "nowTime - mLastKeydown" + (nowTime - mLastKeydown));
				// Two change-key presses within 100 ms open speech; for example, presses at 1000
				// and 1080 ms differ by 80. A single press is just consumed, and the toggle
				// happens in onKeyUp.
				if (nowTime - mLastKeydown <= 100 && keyCode == mLastKey) {
					mInputConnection.finishComposingText();
					if (mMethod == null) {
						mMethod = mMethodType;
					}
					mMethod.reset();
					mInputMethodView.showSpeech();
					mIsKeyDown = true;
				} else {
					mIsKeyDown = true;
				}
				// Updated here because this branch returns before the shared update at the end.
				mLastKeydown = nowTime;
				mLastKey = keyCode;
				return mIsKeyDown;
			}
			// Ctrl+Space, Ctrl+Shift, plain Shift and the change key are consumed on down; their
			// effect happens on key up.
			if (event.isCtrlPressed()) {
				if (keyCode == KeyEvent.KEYCODE_SPACE
						|| keyCode == KeyEvent.KEYCODE_SHIFT_LEFT
						|| keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
					mIsKeyDown = true;
					return mIsKeyDown;
				}
			} else if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT
					|| keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT
					|| keyCode == IMEAdapter.KEYCODE_IME_CHANGE) {
				mIsKeyDown = true;
				return mIsKeyDown;
			}
		}

		// With no active engine, the typing engine is taken and reset before the key is used.
		if (mMethod == null) {
			mMethod = mMethodType;
			mMethod.reset();
		}

		// Multitap needs the same digit again within MAXMULTIPLETIME; the device bit then picks
		// plain or multitap handling.
		if (nowTime - mLastKeydown <= MAXMULTIPLETIME && keyCode == mLastKey
				&& keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			// A zero mask sends a plain key and resets the count; a set bit raises the count, so a
			// third quick press of 2 sends count 2.
			switch (IMEAdapter.getInputDevice(keyCode, event) & IMEAdapter.DEVICE_MULTITAP) {
			case 0:
				mKeyCount = 0;
				mIsKeyDown = mInputMethodView.isVisible()
						&& mInputMethodView.sendKey(keyCode, event);
				break;
			case IMEAdapter.DEVICE_MULTITAP:
				mKeyCount++;
				mIsKeyDown = mInputMethodView.isVisible()
						&& mInputMethodView.sendMultKey(keyCode, mKeyCount,
								event);
				Log.d("onkeyMult", "key(" + keyCode + ") and count is "
						+ mKeyCount);
				break;
			}
		} else {
			// Any other key resets the multitap count and goes to the view only while it is
			// visible.
			mKeyCount = 0;
			mIsKeyDown = mInputMethodView.isVisible()
					&& mInputMethodView.sendKey(keyCode, event);
			// A digit or letter typed into an editable field while the view is hidden forces the
			// keyboard up, consumes the key and replays it to the view 150 ms later.
			if ((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 || keyCode >= KeyEvent.KEYCODE_A
					&& keyCode <= KeyEvent.KEYCODE_Z)
					&& mInputConnection != null
					&& !mInputMethodView.isVisible()
					&& mEditorInfo.inputType != InputType.TYPE_NULL) {
				mInputMethodManager.showSoftInputFromInputMethod(mToken,
						InputMethodManager.SHOW_FORCED);
				final int key = keyCode;
				final KeyEvent event2 = event;
				mIsKeyDown = true;
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mInputMethodView.sendKey(key, event2);
					}
				}, 150);
			}
		}

		// Recorded for the next multitap and double-press comparison.
		mLastKeydown = nowTime;
		mLastKey = keyCode;
		return mIsKeyDown;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyLongPress(" + keyCode + ")");
		// Long presses and multiple-key events are never consumed here.
		return false;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		Log.d(TAG, "onKeyMultiple(" + keyCode + ", " + repeatCount + ")");
		return false;
	}

	/**
	 * Together with mAlertRunnable this forms a loop on mHandler: the label is added, removed 5 s
	 * later and added again 30 s after that; nothing in this class removes these callbacks.
	 */
	private Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			wm.removeView(logo);
			mHandler.postDelayed(mAlertRunnable, 30000);
		}
	};
	private Runnable mAlertRunnable = new Runnable() {
		@Override
		public void run() {
			wm.addView(logo, wmParams);
			mHandler.postDelayed(mHideRunnable, 5000);
		}
	};
	/**
	 * Registered twice in onCreate; the single unregisterReceiver in onDestroy drops both
	 * registrations.
	 */
	private BroadcastReceiver broadcastReceiver;

	/**
	 * Time of the last hideSoftInput; a show request within 400 ms of it is refused.
	 */
	private long mHidetime;
	

	/**
	 * Press time of the voice key, taken once per hold while takeStartTime is true.
	 */
	private long starttime = 0;
	/**
	 * A voice key held longer than this many milliseconds ends speech on release.
	 */
	private final int LONG_TIME = 1000;
	private boolean takeStartTime = true;
	
	
	
	
	// change skb by ime
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The value of mIsKeyDown from the matching down is returned and cleared, except for the
		// branches that return true directly.
		Log.d(TAG, "onKeyUp(" + keyCode + ")");
		
		// Releasing the voice key, when monitoring is needed and the event is not canceled, starts
		// the key-up service; the checks below still run.
		if ((keyCode == IMEAdapter.KEYCODE_IME_VOICE || keyCode == KeyEvent.KEYCODE_F5) && EventManager.needIMEMonitor()
				&& (event.getFlags()&KeyEvent.FLAG_CANCELED) == 0) {
			
			Intent intent = new Intent();
			intent.setAction("com.iflytek.xiri.KEYUP");
			intent.setPackage("com.iflytek.xiri");
			InputMethod.instance().startService(intent);
			Log.v(TAG, "------>com.iflytek.xiri.KEYUP");
		}
		
		int inputDevice = IMEAdapter.getInputDevice(keyCode, event);
		// F5 or F11 released while the view shows and no handwriting is active ends composition,
		// resets the engine if it has results, checks the speech hold and closes handwriting.
		// Pressed at 10000 ms and released at 10600 ms gives 600, which is not over LONG_TIME, so
		// speech keeps running.
		if ((keyCode == KeyEvent.KEYCODE_F5 || keyCode == KeyEvent.KEYCODE_F11)
				&& mInputMethodView.isVisible() && !mInputMethodView.isHandWriting) {
			if (mInputConnection != null) {
				mInputConnection.finishComposingText();
			}
			if (mHasResults) {
				mMethod.reset();
			}

			if (mInputMethodView.speechShowing()) {
				Log.v(TAG, "==============Calc Time===========");
				Log.v(TAG, "Time:" + (System.currentTimeMillis() - starttime));
				if(System.currentTimeMillis() - starttime > LONG_TIME) {
					Log.v(TAG, "==============Start endSpeech===========");
					mInputMethodView.endSpeech();
				}
				// Re-arms the start stamp so the next press records a new time; starttime is
				// overwritten with a constant.
				takeStartTime = true;
				starttime = 9999439682899L;
			} 

			mInputMethodView.closeHcr();
			return true;
		} else if (mInputConnection != null && keyCode == KeyEvent.KEYCODE_ENTER) {
			// Enter up posts message 0; after 100 ms handleMessage sends Enter to the app only if
			// the view is still hidden.
			mHandler.sendEmptyMessageDelayed(0, 100);
			mIsKeyDown = false;
			return true;
		} else if (mInputConnection != null) {
			// The change key toggles the keyboard only when its own down was the latest key down.
			if (keyCode == IMEAdapter.KEYCODE_IME_CHANGE
					&& keyCode == mDownKey) {
				mIsKeyDown = showSkbByIme(keyCode, event);
			} else if (event.isCtrlPressed()) {
				if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT
						|| keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
					// Ctrl+Shift goes through showSkbMetaState, which shows the keyboard
					// implicitly and skips the change key when mMetaState is set.
					mIsKeyDown = showSkbMetaState(keyCode, event);
				} else if (keyCode == KeyEvent.KEYCODE_SPACE) {
					mIsKeyDown = showSkbByIme(keyCode, event);
				}
			} else if ((keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT)
					&& keyCode == mDownKey) {
				// A lone Shift toggles only when no Shift is still pressed on release.
				if (!event.isShiftPressed()) {
					mIsKeyDown = showSkbByIme(keyCode, event);
				}
			}

		}
		boolean result = mIsKeyDown;
		mIsKeyDown = false;
		return result;
	}
	
	
	
	@Override
	public AbstractInputMethodImpl onCreateInputMethodInterface() {
		Log.d(TAG, "onCreateInputMethodInterface");
		return new AbstractInputMethodService.AbstractInputMethodImpl() {

			@Override
			public void attachToken(IBinder token) {
				Log.d("InputMethod.AbstractInputMethodImpl", "attachToken");
				// Only the first token is kept, and the view is built once for it; later tokens
				// are ignored.
				if (mToken == null) {
					mToken = token;
					mInputMethodView = new InputMethodView(InputMethod.this,
							InputMethod.this, token);
				}
			}

			@Override
			public void bindInput(InputBinding binding) {
				Log.d("InputMethod.AbstractInputMethodImpl", "bindInput");
				mInputBinding = binding;
				Log.d("bindInput", "bindInput.pid=(" + binding.getPid()
						+ "),bindInput.uid=(" + binding.getUid() + ")");
				// Resolves the client pid to a process name for later process-name queries.
				mProcess = getAppName(binding.getPid());
			}

			@Override
			public void hideSoftInput(int flags, ResultReceiver resultReceiver) {
				Log.d("InputMethod.AbstractInputMethodImpl", "hideSoftInput("
						+ flags + ")");
				// Hides the view, reports RESULT_HIDDEN and stamps the time that showSoftInput
				// compares against.
				mInputMethodView.hide();
				if (resultReceiver != null) {
					resultReceiver.send(InputMethodManager.RESULT_HIDDEN, null);
				}
				
				mHidetime = System.currentTimeMillis();
			}

			@Override
			public void restartInput(InputConnection inputConnection,
					EditorInfo info) {
				Log.d("InputMethod.AbstractInputMethodImpl", "restartInput");
				// A restart is handled exactly like a new start.
				startInput(inputConnection, info);
			}

			// ignores show requests that come right after a hide
			@Override
			public void showSoftInput(int flags, ResultReceiver resultReceiver) {
				Log.d("InputMethod.AbstractInputMethodImpl", "showSoftInput("
						+ flags + ")");
				long time = System.currentTimeMillis();
				Log.d("time",""+(time - mHidetime));
				// A show within 400 ms of a hide is refused as RESULT_HIDDEN; for example, a hide
				// at 5000 ms and a show at 5300 ms differ by 300.
				if(time - mHidetime < 400){
					if (resultReceiver != null) {
						resultReceiver.send(InputMethodManager.RESULT_HIDDEN, null);
					}
					return;
				}
				
				// Flags of 0 leave the view hidden and report RESULT_UNCHANGED_HIDDEN; other flags
				// show the view for an editable field, or ask the manager to hide it when there is
				// none.
				if (flags != 0) {
					if (mInputConnection != null
							&& mEditorInfo.inputType != InputType.TYPE_NULL) {
						// The full view is shown for implicit requests or when skbshow is set,
						// unless a handwriting start asked for the lite view.
						if (flags == InputMethodManager.SHOW_IMPLICIT
								|| skbshow) {
							if (mNOSkb)
								mInputMethodView.showLite(mEditorInfo);
							else
								mInputMethodView.show(mEditorInfo);
						} else {
							mInputMethodView.showLite(mEditorInfo);
						}
						mNOSkb = false;
						if (resultReceiver != null) {
							resultReceiver
									.send(InputMethodManager.RESULT_SHOWN, null);
						}
					} else {
						mInputMethodManager.hideSoftInputFromInputMethod(
								mToken, 0);
					}
				} else {
					if (resultReceiver != null) {
						resultReceiver.send(
								InputMethodManager.RESULT_UNCHANGED_HIDDEN,
								null);
					}
				}
			}

			@Override
			public void startInput(InputConnection inputConnection,
					EditorInfo info) {
				Log.d("InputMethod.AbstractInputMethodImpl",
						"startInput("
								+ (inputConnection != null ? "inputConnection"
										: "null") + ", info.imeOptions="
								+ info.imeOptions + ", info.actionId="
								+ info.actionId + ", info.actionLabel="
								+ info.actionLabel + ", info.packageName="
								+ info.packageName + ", info.fieldId="
								+ info.fieldId + ", info.fieldName="
								+ info.fieldName + ", info.inputType="
								+ info.inputType + ", info.hintText="
								+ info.hintText + ", info.label=" + info.label
								+ ")");
				// Every handler reads these two fields; a null connection or a TYPE_NULL field
				// counts as not editable, and the status broadcast follows that test.
				mInputConnection = inputConnection;
				mEditorInfo = info;
				if (mInputConnection != null
						&& mEditorInfo.inputType != InputType.TYPE_NULL) {
					sendEditableStartBroadcastToTV();
				} else {
					sendEditableStopBroadcastToTV();
				}
			}

			@Override
			public void unbindInput() {
				Log.d("InputMethod.AbstractInputMethodImpl", "unbindInput");
				mInputConnection = null;
				// Marks the stored field as not editable so later checks fail; this needs an
				// EditorInfo from an earlier startInput.
				mEditorInfo.inputType = InputType.TYPE_NULL;
				sendEditableStopBroadcastToTV();
			}

			@Override
			public void createSession(
					android.view.inputmethod.InputMethod.SessionCallback sessionCallback) {
				super.createSession(sessionCallback);
				Log.d("InputMethod.AbstractInputMethodImpl",
						"createSession("
								+ (sessionCallback != null ? "callback"
										: "null") + ")");
			}

			@Override
			public void revokeSession(InputMethodSession session) {
				super.revokeSession(session);
				Log.d("InputMethod.AbstractInputMethodImpl",
						"revokeSession("
								+ (session != null ? "session" : "null") + ")");
			}

			@Override
			public void setSessionEnabled(InputMethodSession session,
					boolean enabled) {
				super.setSessionEnabled(session, enabled);
				Log.d("InputMethod.AbstractInputMethodImpl",
						"setSessionEnabled("
								+ (session != null ? "session" : "null") + ", "
								+ enabled + ")");
				// Kept only while enabled, so onViewDelete never uses a disabled session.
				mInputMethodSession = enabled ? session : null;
			}

			@Override
			public void changeInputMethodSubtype(InputMethodSubtype subtype) {
			}

		};
	}

	@Override
	public AbstractInputMethodSessionImpl onCreateInputMethodSessionInterface() {
		Log.d(TAG, "onCreateInputMethodSessionInterface");
		return new AbstractInputMethodService.AbstractInputMethodSessionImpl() {

			@Override
			public void appPrivateCommand(String action, Bundle data) {
				Log.d("InputMethod.AbstractInputMethodSessionImpl",
						"appPrivateCommand, String = (" + action + ")");
			}

			@Override
			public void displayCompletions(CompletionInfo[] completions) {
				Log.d("InputMethod.AbstractInputMethodSessionImpl",
						"displayCompletions");
				// The view is told to take over up and down keys only when the completions array
				// is non-empty.
				mInfos = completions;
				if (completions != null && completions.length > 0) {
					mInputMethodView.isReleaseDownUp(true);
				} else {
					mInputMethodView.isReleaseDownUp(false);
				}
			}

			@Override
			public void finishInput() {
				Log.d("InputMethod.AbstractInputMethodSessionImpl",
						"finishInput");
				Log.d("InputMethod.AbstractInputMethodSessionImpl", "isEnabled  "
						+ (isEnabled() ? "true" : "false"));
			}

			@Override
			public void toggleSoftInput(int showFlags, int hideFlags) {
				Log.d("InputMethod.AbstractInputMethodSessionImpl",
						"toggleSoftInput");
			}

			@Override
			public void updateCursor(Rect newCursor) {
				Log.d("InputMethod.AbstractInputMethodSessionImpl",
						"updateCursor");

				Log.d("InputMethod.AbstractInputMethodSessionImpl", "isEnabled  "
						+ (isEnabled() ? "true" : "false"));
				// Each cursor, text or selection update re-broadcasts the edit status, which
				// counts as editable only while the service is enabled and a field is bound.
				if (isEnabled() && mInputConnection != null
						&& mEditorInfo.inputType != InputType.TYPE_NULL) {
					sendEditableStartBroadcastToTV();
				} else {
					sendEditableStopBroadcastToTV();
				}

			}

			@Override
			public void updateExtractedText(int token, ExtractedText text) {
				Log.d("InputMethod.AbstractInputMethodSessionImpl",
						"updateExtractedText,ExtractedText=(" + text.text + ")");
				Log.d("InputMethod.AbstractInputMethodSessionImpl", "isEnabled  "
						+ (isEnabled() ? "true" : "false"));

				if (isEnabled() && mInputConnection != null
						&& mEditorInfo.inputType != InputType.TYPE_NULL) {
					sendEditableStartBroadcastToTV();
				} else {
					sendEditableStopBroadcastToTV();
				}
			}

			@Override
			public void updateSelection(int oldSelStart, int oldSelEnd,
					int newSelStart, int newSelEnd, int candidatesStart,
					int candidatesEnd) {
				Log.d("InputMethod.AbstractInputMethodSessionImpl",
						"updateSelection");
				Log.d("InputMethod.AbstractInputMethodSessionImpl", "isEnabled  "
						+ (isEnabled() ? "true" : "false"));
				if (isEnabled() && mInputConnection != null
						&& mEditorInfo.inputType != InputType.TYPE_NULL) {
					sendEditableStartBroadcastToTV();
				} else {
					sendEditableStopBroadcastToTV();
				}

			}

			@Override
			public void viewClicked(boolean focusChanged) {
			}
			public void updateCursorAnchorInfo(android.view.inputmethod.CursorAnchorInfo info) {
			}
			public void removeImeSurface() {
			}
		};
	}

	/**
	 * Scans the running processes for one with this pid and returns its process name; the label is
	 * only logged. Returns an empty string when none matches, and logs then skips an entry whose
	 * lookup throws.
	 */
	private String getAppName(int pID) {
		String processName = "";
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List l = am.getRunningAppProcesses();
		Iterator i = l.iterator();
		PackageManager pm = this.getPackageManager();
		while (i.hasNext()) {
			ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i
					.next());
			try {
				if (info.pid == pID) {
					CharSequence c = pm.getApplicationLabel(pm
							.getApplicationInfo(info.processName,
									PackageManager.GET_META_DATA));
					Log.d("bindInput.Process", "Id: " + info.pid
							+ " ProcessName: " + info.processName + "  Label: "
							+ c.toString());
					processName = c.toString();
					processName = info.processName;
				}
			} catch (Exception e) {
				Log.d("Process", "Error>> :" + e.toString());
			}
		}
		return processName;
	}

	/**
	 * Sends a key down and then a key up with default times; does nothing without a connection.
	 */
	private void simulateKey(int keyCode) {
		if (mInputConnection != null) {
			Log.d("simulateKey", "" + keyCode);
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
			mInputConnection.sendKeyEvent(event);
			event = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
			mInputConnection.sendKeyEvent(event);
		}
	}

	/**
	 * Uses the started connection when present, or else the connection of the last binding, so
	 * remote keys work before input starts.
	 */
	private void simulateKeyByBinding(int keyCode) {
		if (mInputConnection != null) {
			simulateKey(keyCode);
		} else if (mInputBinding != null) {
			InputConnection inputConnection = mInputBinding.getConnection();
			if (inputConnection != null) {
				inputConnection.sendKeyEvent(new KeyEvent(0L, 0L,
						KeyEvent.ACTION_DOWN, keyCode, 0, 0, 0, 2));
				inputConnection.sendKeyEvent(new KeyEvent(0L, 0L,
						KeyEvent.ACTION_UP, keyCode, 0, 0, 0, 2));
			}
		}
	}

	/**
	 * With the view hidden, the app gets a DPAD_CENTER press; with it visible, the change key goes
	 * to the view and the view's result is returned.
	 */
	private boolean showSkbBySystem(int keyCode, KeyEvent event) {
		boolean finish = true;
		if (!mInputMethodView.isVisible()) {
			Log.d("sendKeyEvent_Down", "KEYCODE_DPAD_CENTER");
			simulateKey(KeyEvent.KEYCODE_DPAD_CENTER);
		} else {
			finish = mInputMethodView.sendKey(IMEAdapter.KEYCODE_IME_CHANGE, event);
		}
		return finish;
	}

	/**
	 * With the view hidden, the keyboard is forced up for an editable field; with it visible, the
	 * change key goes to the view.
	 */
	private boolean showSkbByIme(int keyCode, KeyEvent event) {
		boolean finish = true;
		if (!mInputMethodView.isVisible()) {
			if (mEditorInfo.inputType != InputType.TYPE_NULL) {
				mInputMethodManager.showSoftInputFromInputMethod(mToken,
						InputMethodManager.SHOW_FORCED);
			}
		} else {
			finish = mInputMethodView.sendKey(IMEAdapter.KEYCODE_IME_CHANGE, event);
		}
		return finish;
	}

	/**
	 * Same as showSkbByIme but with an implicit show, and no change key once a meta action was
	 * reported.
	 */
	private boolean showSkbMetaState(int keyCode, KeyEvent event) {
		boolean finish = true;
		if (!mInputMethodView.isVisible()) {
			if (mEditorInfo.inputType != InputType.TYPE_NULL) {
				mInputMethodManager.showSoftInputFromInputMethod(mToken,
						InputMethodManager.SHOW_IMPLICIT);
			}
		} else if (!mMetaState) {
			finish = mInputMethodView.sendKey(IMEAdapter.KEYCODE_IME_CHANGE, event);
		}
		return finish;
	}

	/**
	 * Starts from the done label, then uses the editor's own actionLabel; if that is null or
	 * blank, it maps the imeOptions action. For example, IME_ACTION_SEARCH with no label gives the
	 * search string, and unknown actions give enter2, which onViewAction turns into an Enter key.
	 */
	private String __getEditorActionLabel() {
		String label = getString(R.string.label_action_key_done);
		if (mEditorInfo != null) {
			label = mEditorInfo.actionLabel == null ? null
					: mEditorInfo.actionLabel.toString();
			if (label == null || label.trim().length() <= 0) {
				switch (mEditorInfo.imeOptions
						& EditorInfo.IME_MASK_ACTION) {
				default:
					label = getString(R.string.label_action_key_enter2);
					break;
				case EditorInfo.IME_ACTION_SEARCH:
					label = getString(R.string.label_action_key_search);
					break;
				case EditorInfo.IME_ACTION_GO:
					label = getString(R.string.label_action_key_go);
					break;
				case EditorInfo.IME_ACTION_DONE:
					label = getString(R.string.label_action_key_done);
					break;
				case EditorInfo.IME_ACTION_NEXT:
					label = getString(R.string.label_action_key_next);
					break;
				case EditorInfo.IME_ACTION_SEND:
					label = getString(R.string.label_action_key_send);
					break;
				}
			}
		}
		Log.d(TAG, "\"" + label + "\" <== getEditorActionLabel()");
		return label;
	}

	/**
	 * Announces that an editable field has focus with "catch" on two status actions.
	 */
	private void sendEditableStartBroadcastToTV() {
		Intent intent = new Intent();
		intent.setAction(IMEAdapter.EDITOR_STATUS);
		intent.putExtra("inputstatus", "catch");
		Log.d(TAG, "sendEditableStartBroadcastToTV  " + intent.getAction());
		sendBroadcast(intent);

		Intent intent2 = new Intent();
		intent2.setAction("com.iflytek.dmt.itv.voiceplatform.voicedetect.intputstatus");
		intent2.putExtra("inputstatus", "catch");
		Log.d(TAG, "sendEditableStartBroadcastToTV2 " + intent2.getAction());
		sendBroadcast(intent2);
	}

	/**
	 * Replies on the caller's action with mProcess, which is empty before any bindInput.
	 */
	public void sendProcessNameBroadcast(String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra("processName", mProcess);
		Log.d("receiveAction", "action=" + action + ", extras.processName="
				+ mProcess);
		sendBroadcast(intent);
	}

	/**
	 * Announces the loss of an editable field with "lost" on the same two actions.
	 */
	private void sendEditableStopBroadcastToTV() {
		Intent intent = new Intent();
		intent.setAction(IMEAdapter.EDITOR_STATUS);
		intent.putExtra("inputstatus", "lost");
		Log.d(TAG, "sendEditableStopBroadcastToTV  " + intent.getAction());
		sendBroadcast(intent);

		Intent intent2 = new Intent();
		intent2.setAction("com.iflytek.dmt.itv.voiceplatform.voicedetect.intputstatus");
		intent2.putExtra("inputstatus", "lost");
		Log.d(TAG, "sendEditableStopBroadcastToTV 2 " + intent2.getAction());
		sendBroadcast(intent2);
	}

	private void __setComposingText(String text) {
		Log.d(TAG, "setComposingText(\"" + text + "\")");
		if (mInputConnection != null) {
			// Replaces the composing region and leaves the cursor after it.
			mInputConnection.setComposingText(text, 1);
		}
	}

	@Override
	public void onMethodCommitText(String text, boolean associate) {
		// A null text is ignored entirely; otherwise it is committed, the composition ended and
		// the prediction engine made active, fed the text when associate is true.
		if (text != null) {
			if (mInputConnection != null) {
				mInputConnection.commitText(text, 1);
				mInputConnection.finishComposingText();
			}
			mMethod = mMethodPredict;
			if (associate) {
				mMethodPredict.doInput(text);
			}
			mDoSelected = false;
		}
	}

	@Override
	public void onViewInput(String text) {
		// Pinyin first selects its top candidate; pinyin and prediction commit through
		// onMethodCommitText, so predictions follow, while other engines commit directly.
		if (mInputConnection != null) {
			if (mMethod == mPinyin) {
				onViewSelect(0);
			}
			mInputConnection.finishComposingText();
			if (mMethod == mPinyin || mMethod == mMethodPredict) {
				onMethodCommitText(text);
			} else {
				mInputConnection.commitText(text, 1);
			}
		}
	}

	@Override
	public void onViewType(char key) {
		// A pending selection is confirmed through onViewAction before the new key is typed.
		if (mDoSelected) {
			onViewAction();
			mDoSelected = false;
		}
		mMethod = mMethodType;
		// Cancels a pending multitap timeout so it cannot end the composition mid-typing.
		mHandler.removeCallbacks(sendScreen);
		try {
			// If the character before the cursor is a symbol, "↵" is turned into a real Enter key
			// and any other symbol ends the composition. The NullPointerException for a missing
			// connection is caught, and doType always runs in the finally block.
			CharSequence chars = mInputConnection.getTextBeforeCursor(1, 0);
			if(chars!=null&&IMEAdapter.isSymbol(chars.toString())){
				if (chars.equals("↵")) {
					mInputConnection.commitText("", 0);
					simulateKey(KeyEvent.KEYCODE_ENTER);
				} else {
					mInputConnection.finishComposingText();
				}
			}
		} catch (NullPointerException e) {
			e.getMessage();
		} finally {
			mMethodType.doType(key);
		}
	}

	@Override
	public void onViewHcrBegin(int width, int height) {
	}

	@Override
	public void onViewHcrAddStroke(List<Point> points, int wordcount,
			int complete) {
	}

	@Override
	public void onViewHcrEnd(List<Point> points, int wordcount, int complete) {
	}

	@Override
	public void onViewSelect(int index) {
		mSelected = true;
		mDoSelected = true;
		if (mMethod == null) {
			mMethod = mMethodType;
		}
		// Index -1 makes the prediction engine commit a space, and makes any other engine select
		// its first candidate.
		if (index == -1) {
			if (mMethodPredict.equals(mMethod)) {
				onMethodCommitText(" ");
				mDoSelected = false;
			} else {
				mMethod.doSelect(0);
			}
		} else
			mMethod.doSelect(index);
	}

	@Override
	public void onViewDelete() {
		if (mMethod == null) {
			mMethod = mMethodType;
		}
		// When the engine has nothing to delete, one character before the cursor is removed and
		// the session is told input finished.
		if (!mMethod.doDelete()) {
			if (mInputConnection != null) {
				mInputConnection.deleteSurroundingText(1, 0);
			}
			if (mInputMethodSession != null) {
				mInputMethodSession.finishInput();
			}
		}
	}

	@Override
	public void onViewAction() {
		if (mMethod == null) {
			mMethod = mMethodType;
		}
		// The engine handles the action first; otherwise the editor action runs. GO, SEARCH and
		// SEND hide only an implicit keyboard, NEXT just moves focus, DONE hides the keyboard, and
		// any other action sends Enter when its label is enter2.
		if (!mMethod.doAction()) {
			if (mInputConnection != null && mEditorInfo != null) {
				int action = mEditorInfo.imeOptions
						& EditorInfo.IME_MASK_ACTION;
				Log.d("OnViewAction", "" + action);
				switch (action) {
				case EditorInfo.IME_ACTION_GO:
				case EditorInfo.IME_ACTION_SEARCH:
				case EditorInfo.IME_ACTION_SEND: {
					mInputConnection.performEditorAction(action);
					mInputConnection.finishComposingText();
					mInputMethodManager.hideSoftInputFromInputMethod(mToken,
							InputMethodManager.HIDE_IMPLICIT_ONLY);
					break;
				}
				case EditorInfo.IME_ACTION_NEXT: {
					mInputConnection.performEditorAction(action);
					break;
				}
				case EditorInfo.IME_ACTION_DONE: {
					mInputConnection.performEditorAction(action);
					mInputConnection.finishComposingText();
					mInputMethodManager.hideSoftInputFromInputMethod(mToken, 0);
					break;
				}
				default: {
					String actionLabel = __getEditorActionLabel();
					if (actionLabel.equals(getString(R.string.label_action_key_enter2))) {
						simulateKey(KeyEvent.KEYCODE_ENTER);
					}
				}
				}
			}
		}
	}

	@Override
	public void onViewCancel() {
		// With candidates showing, cancel clears them; with none, it hides the keyboard.
		if (mHasResults) {
			mMethod.reset();
		} else {
			mInputMethodManager.hideSoftInputFromInputMethod(mToken, 0);
		}
	}

	@Override
	public void onViewChangeMethod(int methodtype) {
		// Selects pinyin, English or numeric by the remainder; for example, 4 gives English. A
		// negative value such as -1 leaves a remainder of -1, matches no case and keeps the
		// current type.
		switch (methodtype % 3) {
		case 0:
			mMethodType = mPinyin;
			break;
		case 1:
			mMethodType = mEnglish;
			break;
		case 2:
			mMethodType = mNum;
			break;
		}
		if (mInputConnection != null) {
			mInputConnection.finishComposingText();
		}
		mMethod = mMethodType;
		mMethod.reset();
		mDoSelected = false;
	}

	@Override
	public void onViewMulType(char key, int count) {
		mMethod = mMethodType;
		mHandler.removeCallbacks(sendScreen);
		// Count 0 is a new multitap key, so the previous composition is ended first.
		if (count == 0) {
			mInputConnection.finishComposingText();
		}
		mMethodType.doMulType(key, count);
		// Non-pinyin engines, or the keys 1 and 0, schedule sendScreen for 1000 ms later so a
		// paused multitap sequence is finalized.
		if (!mPinyin.equals(mMethodType) || key == '1' || key == '0') {
			mHandler.postDelayed(sendScreen, 1000);
		}
	}

	@Override
	public void onViewReset() {
		// Assumes an active engine; it clears a pending selection too.
		mMethod.reset();
		mDoSelected = false;
	}

	@Override
	public void onViewChange(boolean shiftclick) {
		skbshow = shiftclick;
	}

	@Override
	public void onMethodComposingUpdate(String text) {

		Log.d(TAG, "onMethodComposingUpdate(\"" + text + "\")");
		__setComposingText(text);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0: {
			// Message 0 comes from the Enter key up and sends Enter only if the view stayed
			// hidden.
			if (!mInputMethodView.isVisible()&&mInputConnection!=null) {
				simulateKey(KeyEvent.KEYCODE_ENTER);
			}
		}
		}
		return true;
	}

	private Runnable sendScreen = new Runnable() {
		@Override
		public void run() {
			// A "↵" before the cursor becomes a real Enter; otherwise, including a null read
			// caught as NullPointerException, the composition is ended.
			if(mInputConnection!=null){
			try {
				if (mInputConnection.getTextBeforeCursor(1, 0).toString()
						.equals("↵")) {
					mInputConnection.commitText("", 0);
					simulateKey(KeyEvent.KEYCODE_ENTER);
					return;
				}
			} catch (NullPointerException e) {
				DebugLog.e(TAG, "getTextBeforeCursor Error!");
			}
			mInputConnection.finishComposingText();
		}
		}
	};

	@Override
	public void onMethodCommitText(String text) {
		onMethodCommitText(text, true);
	}

	@Override
	public void onMethodUpdate(Method.Results results, String actionLabel) {
		// Without an engine label, the editor's action label is used; the result count sets
		// mHasResults, and the one-shot selection flag goes to the view and is then cleared.
		String label = actionLabel == null ? __getEditorActionLabel()
				: actionLabel;
		mHasResults = results == null ? false : results.getResultCount() > 0;
		mInputMethodView.update(results, label, mSelected);
		mSelected = false;
	}

	@Override
	public void onViewMetaed() {
		mMetaState = true;
	}

	@Override
	public void onViewSpeech(String text) {
		// Speech text ends any pinyin candidate first, then is committed after the composition;
		// the pending selection is always cleared.
		if (mInputConnection != null) {
			if (mMethod == mPinyin) {
				onViewSelect(0);
			}
			mInputConnection.finishComposingText();
			mInputConnection.commitText(text, 1);
		}
		mDoSelected = false;
	}

	@Override
	public void onDestroy() {
		// Unregistering the one receiver also drops its permission-guarded registration.
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
}

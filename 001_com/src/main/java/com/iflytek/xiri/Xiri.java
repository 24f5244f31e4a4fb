package com.iflytek.xiri;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.widget.Toast;

import dalvik.system.DexClassLoader;

import com.iflytek.xiri.app.manager.TopActivityManager;
import com.iflytek.xiri.custom.xiriview.normal.MainView;
import com.iflytek.xiri.hal.Creator;
import com.iflytek.xiri.hal.IHAL;
import com.iflytek.xiri.httprequest.HttpRequest;
import com.iflytek.xiri.app.scanner.FuzzyAppScanner;
import com.iflytek.xiri.nlp.NlpManager;
import com.iflytek.xiri.plugin.PluginFileControl;
import com.iflytek.xiri.plugin.TriangleWorker;
import com.iflytek.xiri.recognizer.IFLYRecognizer;
import com.iflytek.xiri.recognizer.MSCRecognizer;
import com.iflytek.xiri.recognizer.TextRecognizer;
import com.iflytek.xiri.recommend.RecommendProcess;
import com.iflytek.xiri.utility.ServerHelper;
import com.iflytek.xiri.utility.XiriUtil;

/**
 * The voice assistant's service and its sessions. com.iflytek.vocmd.START opens the overlay and
 * starts recording; com.iflytek.xiri.KEYUP is the voice key's release (a long press commits). The
 * foreground app is asked for its scene (ordered broadcast com.iflytek.vaf.QUERY), the result
 * document goes to NlpManager, replies are shown and spoken, and the session closes on its timers.
 */
public class Xiri extends Service {
	private static final String TAG = "Xiri";
	public static final String ACTION_START = "com.iflytek.vocmd.START";
	public static final String ACTION_KEYUP = "com.iflytek.xiri.KEYUP";
	public static final String ACTION_QUERY = "com.iflytek.vaf.QUERY";
	public static final int DEFAULT_EXIT_TIME = 5000;

	private static Xiri mXiri = null;

	private int mTalkid = 0;
	private Handler mHandler;
	private MainView mMainView;
	private IFLYRecognizer mRecognizer;
	private TextToSpeech mTts;
	private boolean mTtsReady = false;
	private String mPendingSpeak = null;
	private int mUtteranceId = 0;
	private boolean mSpeaking = false;
	private HashMap<String, Runnable> mAfterSpeak = new HashMap<String, Runnable>();
	private List<Runnable> mEndRuns = new ArrayList<Runnable>();
	private boolean mExitScheduled = false;
	private boolean mUserTextShown = false;
	private boolean mSceneReady = true;
	private Document mPendingDoc = null;

	public static Xiri getInstance() {
		return mXiri;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
		mXiri = this;
		mHandler = new Handler();
		Constants.init(this, getDeviceInfo());
		NlpManager.getInstance(this);
		// the recommended apps, there by the first request that needs them
		RecommendProcess.getInstance(this);
		// The plugin updater; an arrived plugin gets its app rescanned.
		new TriangleWorker(this, new TriangleWorker.OnPluginDownloadedLsn() {
			public void onDownloadOver(String appName) {
				FuzzyAppScanner.getInstance(Xiri.this).notifyPluginAppChange(appName);
			}
		}) {
		};
		mMainView = new MainView(this);
		mRecognizer = new IFLYRecognizer(this);
		mTts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				mTtsReady = (status == TextToSpeech.SUCCESS);
				if (mTtsReady) {
					mTts.setLanguage(Locale.CHINESE);
					if (mPendingSpeak != null) {
						speak(mPendingSpeak, null);
					}
				}
				mPendingSpeak = null;
			}
		});
		mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {
			}

			@Override
			public void onDone(final String utteranceId) {
				mHandler.post(new Runnable() {
					public void run() {
						onSpeakEnd(utteranceId);
					}
				});
			}

			@Override
			public void onError(String utteranceId) {
				onDone(utteranceId);
			}

			@Override
			public void onStop(String utteranceId, boolean interrupted) {
				onDone(utteranceId);
			}
		});
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			Log.d(TAG, "onStartCommand " + intent.getAction());
			if (ACTION_START.equals(intent.getAction())) {
				startTalk();
			} else if (ACTION_KEYUP.equals(intent.getAction())) {
				mMainView.keyUp();
			}
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		mRecognizer.cancel();
		mTts.shutdown();
		mXiri = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The device's description from the HAL (model, deviceid, volume and brightness ranges...),
	 * or null without a HAL.
	 */
	private Bundle getDeviceInfo() {
		IHAL hal = Creator.getInstance(this).getHAL();
		if (hal != null) {
			Bundle info = new Bundle();
			if (hal.control(this, Constants.QueryDeviceInfoACTION, info)) {
				return info;
			}
		}
		return null;
	}

	private void startTalk() {
		doNotExit();
		mTalkid++;
		mUserTextShown = false;
		mPendingDoc = null;
		mMainView.show();
		queryScene();
		mRecognizer.start(mRecognizerListener, new Bundle(), mTalkid);
	}

	/**
	 * Asks the foreground app (utility/App, scene.Scene) for its scene; the answer is in the result
	 * extras "_scene", "_package", "_objhash" of the ordered broadcast.
	 */
	private void queryScene() {
		mSceneReady = false;
		final int talkid = mTalkid;
		Bundle extras = new Bundle();
		extras.putInt("_token", talkid);
		sendOrderedBroadcast(new Intent(ACTION_QUERY), null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (talkid != mTalkid) {
					return;
				}
				Bundle results = getResultExtras(true);
				Log.d(TAG, "scene " + results.getString("_package") + " " + results.getString("_scene"));
				NlpManager.getInstance(Xiri.this).initSceneData(results.getString("_scene", ""),
						results.getString("_package", ""), results.getString("_objhash", ""));
				mSceneReady = true;
				if (mPendingDoc != null) {
					Document doc = mPendingDoc;
					mPendingDoc = null;
					process(doc);
				}
			}
		}, mHandler, 0, null, extras);
	}

	private MSCRecognizer.IMSCRecognizerListener mRecognizerListener = new MSCRecognizer.IMSCRecognizerListener() {

		@Override
		public void onMscResult(String result, Boolean isLast) {
			Log.d(TAG, "onMscResult " + result);
			if (result.startsWith("<?xml")) {
				onDocument(result);
			} else if (!XiriUtil.isVaildJson(result)) {
				showUserText(result);
			}
		}

		@Override
		public void onNlpResult(String result) {
			Log.d(TAG, "onNlpResult " + result);
			onDocument(result);
		}

		@Override
		public void onRetry() {
			Log.d(TAG, "onRetry");
		}

		@Override
		public void onBeginOfSpeech() {
			mMainView.setRecording(0);
		}

		@Override
		public void onEndOfSpeech() {
			mMainView.setRecognizing();
		}

		@Override
		public void onVolume(int volume) {
			mMainView.setRecording(volume);
		}

		@Override
		public void onCancel() {
			mMainView.setEndRecog();
		}

		@Override
		public void onError(String error, int errorType) {
			Log.d(TAG, "onError " + errorType);
			mMainView.setEndRecog();
			String text;
			if (errorType == MSCRecognizer.VAF_REC_ERROR_NET) {
				text = "网络连接失败，请检查网络";
			} else if (errorType == MSCRecognizer.VAF_REC_NO_SPEAK) {
				text = "您好像没有说话哦";
			} else {
				text = "服务器繁忙，请稍后再试";
			}
			mMainView.showError(text);
			wantExit(DEFAULT_EXIT_TIME);
		}

		@Override
		public void onEvent(String sid) {
			Log.d(TAG, "onEvent sid=" + sid);
		}
	};

	private void onDocument(String xml) {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes("utf-8")));
		} catch (Exception e) {
			Log.d(TAG, "bad result " + e.getMessage());
			mRecognizerListener.onError("", MSCRecognizer.VAF_REC_ERROR_SERVER);
			return;
		}
		NodeList raw = doc.getElementsByTagName("rawtext");
		if (!mUserTextShown && raw.getLength() > 0) {
			showUserText(raw.item(0).getTextContent());
		}
		if (mSceneReady) {
			process(doc);
		} else {
			mPendingDoc = doc;
		}
	}

	private void process(Document doc) {
		mMainView.setEndRecog();
		if (!NlpManager.getInstance(this).process(doc)) {
			feedback("抱歉，我没有听懂", 4);
		}
		if (!mExitScheduled) {
			wantExit(DEFAULT_EXIT_TIME);
		}
	}

	/**
	 * type 1 an answer, 2 done (shown only), 3 tips, 4 refusal; all but 2 are also spoken. With the
	 * overlay closed the text is a toast.
	 */
	public void feedback(String text, int type) {
		Log.d(TAG, "feedback " + type + " " + text);
		if (mMainView.hasShow()) {
			mMainView.showAppText(text);
		} else {
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		}
		if (type != 2) {
			speak(text);
		}
	}

	public void speak(String text) {
		speak(text, null);
	}

	/**
	 * after runs once the text has been spoken.
	 */
	public void speak(String text, Runnable after) {
		Log.d(TAG, "speak " + text);
		if (!mTtsReady) {
			mPendingSpeak = text;
			return;
		}
		String id = "xiri" + (++mUtteranceId);
		if (after != null) {
			mAfterSpeak.put(id, after);
		}
		mSpeaking = true;
		mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
	}

	private void onSpeakEnd(String utteranceId) {
		Runnable after = mAfterSpeak.remove(utteranceId);
		if (after != null) {
			after.run();
		}
		if (("xiri" + mUtteranceId).equals(utteranceId)) {
			mSpeaking = false;
			List<Runnable> runs = new ArrayList<Runnable>(mEndRuns);
			mEndRuns.clear();
			for (Runnable run : runs) {
				run.run();
			}
		}
	}

	/**
	 * Runs run when the reply being spoken has finished (at once when nothing is spoken).
	 */
	public void end(Runnable run) {
		if (mSpeaking) {
			mEndRuns.add(run);
		} else {
			mHandler.post(run);
		}
	}

	public void showSelect(String title, String[] items, IView.ISelectListener listener) {
		doNotExit();
		mMainView.showSelect(title, items, listener);
		wantExit(15000);
	}

	public void showUserText(String text) {
		mUserTextShown = true;
		mMainView.showUserText(text);
	}

	public void showToastText(String text) {
		Log.d(TAG, "toast " + text);
		if (mMainView.hasShow()) {
			mMainView.showToast(text);
		} else {
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Tells the user a newly installed app can be used by voice: type 1 the app declares voice
	 * commands, 0 it can be opened by name.
	 */
	public void showHoverTip(String pkg, int show) {
		String label = pkg;
		try {
			PackageManager pm = getPackageManager();
			label = pm.getApplicationInfo(pkg, 0).loadLabel(pm).toString();
		} catch (PackageManager.NameNotFoundException e) {
		}
		String tip;
		if (show == 1) {
			tip = "“" + label + "”已支持语音操控，按住语音键说话试试";
		} else {
			tip = "说“打开" + label + "”即可打开应用";
		}
		Log.d(TAG, "hover tip " + tip);
		Toast.makeText(this, tip, Toast.LENGTH_LONG).show();
	}

	/**
	 * Runs text as if it had been said (help menus): shown as the user's text and understood by
	 * TextRecognizer.
	 */
	public void simulateNlp(String text) {
		Log.d(TAG, "simulateNlp " + text);
		doNotExit();
		mRecognizer.cancel();
		showUserText(text);
		TextRecognizer.getTextRecognizer(this).start(mRecognizerListener, text);
	}

	public void setVadEnable(boolean enable) {
		mRecognizer.setVadEnable(enable);
	}

	public void commit() {
		mRecognizer.commit();
	}

	public void cancel() {
		mRecognizer.cancel();
		mMainView.setEndRecog();
	}

	public void exit() {
		Log.d(TAG, "exit");
		doNotExit();
		mPendingDoc = null;
		mRecognizer.cancel();
		mMainView.hide();
	}

	private Runnable mExitRunnable = new Runnable() {
		@Override
		public void run() {
			// The session closes after the reply has been spoken.
			if (mSpeaking) {
				mHandler.postDelayed(this, 500);
			} else {
				exit();
			}
		}
	};

	public void wantExit(int ms) {
		Log.d(TAG, "wantExit " + ms);
		mHandler.removeCallbacks(mExitRunnable);
		mHandler.postDelayed(mExitRunnable, ms);
		mExitScheduled = true;
	}

	public void doNotExit() {
		mHandler.removeCallbacks(mExitRunnable);
		mExitScheduled = false;
	}

	public int getTalkid() {
		return mTalkid;
	}

	public String getTopPkgName() {
		return TopActivityManager.getInstance(this).getTopActivityPkgName();
	}

	// Plugins: an app's plugin file (plugin/PluginFileControl) holds the app's declaration as
	// assets/global.xiri and its code, the class <pkg>.XiriPlugin with the static methods
	// onExecute(Context, Intent) and onSceneExecute(Context, Intent).
	public boolean hasPlugin(String pkg) {
		return pkg != null && PluginFileControl.getPluginFile(pkg) != null;
	}

	public void pluginOnExecute(String pkg, Intent i) {
		runPlugin(pkg, "onExecute", i);
	}

	public void pluginOnSceneExecute(Intent i) {
		runPlugin(i.getPackage(), "onSceneExecute", i);
	}

	public String pluginGetGlobal(String pkg) {
		File file = pkg == null ? null : PluginFileControl.getPluginFile(pkg);
		if (file == null) {
			return null;
		}
		try {
			ZipFile zip = new ZipFile(file);
			try {
				ZipEntry entry = zip.getEntry("assets/global.xiri");
				if (entry == null) {
					return null;
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(zip.getInputStream(entry), "utf-8"));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				return sb.toString();
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			Log.d(TAG, "pluginGetGlobal " + pkg + ": " + e);
			return null;
		}
	}

	private void runPlugin(String pkg, String method, Intent i) {
		File file = pkg == null ? null : PluginFileControl.getPluginFile(pkg);
		if (file == null) {
			return;
		}
		try {
			DexClassLoader loader = new DexClassLoader(file.getAbsolutePath(), getCacheDir().getAbsolutePath(), null,
					getClassLoader());
			Class<?> clazz = loader.loadClass(pkg + ".XiriPlugin");
			clazz.getMethod(method, Context.class, Intent.class).invoke(null, this, i);
		} catch (Exception e) {
			Log.d(TAG, "plugin " + pkg + " " + method + " failed: " + e);
		}
	}

	public interface IView {
		public interface ISelectListener {
			public void onSelect(int index);
		}
	}

	/**
	 * A handler of understood results. NlpManager calls begin(doc); true means handled. The
	 * helpers act on the running session.
	 */
	public abstract static class NLPHandler {
		public NLPHandler() {
		}

		public boolean begin(Document doc) {
			return onbegin(doc);
		}

		protected abstract boolean onbegin(Document doc);

		public void onend() {
		}

		public void feedback(String text, int type) {
			Xiri.getInstance().feedback(text, type);
		}

		public int getTalkid() {
			return Xiri.getInstance().getTalkid();
		}

		public void speak(String text) {
			Xiri.getInstance().speak(text);
		}

		public void showSelect(String title, String[] items, IView.ISelectListener listener) {
			Xiri.getInstance().showSelect(title, items, listener);
		}

		/**
		 * run runs after the spoken reply has finished.
		 */
		public void end(Runnable run) {
			Xiri.getInstance().end(run);
		}

		public void wantExit() {
			Xiri.getInstance().wantExit(1000);
		}

		/**
		 * The <result> of doc whose <focus> is focus, or null.
		 */
		protected static Element getResult(Document doc, String focus) {
			NodeList results = doc.getElementsByTagName("result");
			for (int i = 0; i < results.getLength(); i++) {
				Element element = (Element) results.item(i);
				if (focus.equals(getText(element, "focus"))) {
					return element;
				}
			}
			return null;
		}

		/**
		 * The first element tag within element, or null.
		 */
		protected static Element getElement(Element element, String tag) {
			NodeList list = element.getElementsByTagName(tag);
			return list.getLength() > 0 ? (Element) list.item(0) : null;
		}

		/**
		 * The text of the first element tag within element, or "".
		 */
		protected static String getText(Element element, String tag) {
			Element child = getElement(element, tag);
			return child != null ? child.getTextContent() : "";
		}

		/**
		 * The text the user said (the document's <rawtext>).
		 */
		protected static String getRawText(Document doc) {
			return doc.getElementsByTagName("rawtext").item(0).getTextContent();
		}

		/**
		 * Every slot of result's <object>, nested ones flattened, the first of a name wins; each is
		 * also put into intent as an extra.
		 */
		protected static HashMap<String, String> getSlots(Element result, Intent intent) {
			HashMap<String, String> params = new HashMap<String, String>();
			Element object = getElement(result, "object");
			if (object != null) {
				NodeList slots = object.getElementsByTagName("*");
				for (int i = 0; i < slots.getLength(); i++) {
					Element slot = (Element) slots.item(i);
					if (slot.getElementsByTagName("*").getLength() == 0 && !params.containsKey(slot.getTagName())) {
						intent.putExtra(slot.getTagName(), slot.getTextContent());
						params.put(slot.getTagName(), slot.getTextContent());
					}
				}
			}
			return params;
		}

		/**
		 * The answer result carries (<answer><text>, else all of <answer>), or "".
		 */
		protected static String getAnswer(Element result) {
			Element answer = getElement(result, "answer");
			if (answer == null) {
				return "";
			}
			Element text = getElement(answer, "text");
			return text != null ? text.getTextContent() : answer.getTextContent();
		}

		/**
		 * Opens uri (a web page, a geo: place) in the app that views it.
		 */
		protected static void view(Context context, String uri) {
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(it);
		}

		protected interface AnswerListener {
			public void onAnswer(JSONObject json);
		}

		/**
		 * Asks the server (GET url) for a JSON answer and hands it to listener; an answer with
		 * "error" is told as notFound, a failed or unreadable one as failed.
		 */
		protected void request(String url, final String notFound, final String failed, final AnswerListener listener) {
			HttpRequest request = new HttpRequest();
			request.open("GET", url, new ServerHelper.ServerListener() {

				@Override
				public void onOK(String result) {
					try {
						JSONObject json = new JSONObject(result);
						if (json.has("error")) {
							feedback(notFound, 4);
						} else {
							listener.onAnswer(json);
						}
					} catch (Exception e) {
						feedback(failed, 4);
					}
				}

				@Override
				public void onError() {
					feedback(failed, 4);
				}

				@Override
				public void onBitmapOK(Bitmap bitmap) {
				}
			});
			request.send(null);
		}
	}
}

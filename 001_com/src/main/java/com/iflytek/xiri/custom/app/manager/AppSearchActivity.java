/*
 * Shows a paged grid of apps returned by a server query, eight slots per page, and lets the user
 * open them by remote-control keys, clicks or voice commands. The launching intent supplies the
 * query URL, the POST body and the title, and onNewIntent replaces them and starts over at page 1.
 * showPage either fills the slots from a cache or posts a request for 24 apps starting at the
 * page's first position. analyJson stores every returned app in mCacheReqMap, keyed by its 1-based
 * position in the whole result, and updates the total count that paging depends on. As a scene
 * listener, onQuery publishes the current page's app names as voice commands, and onExecute maps
 * recognised commands onto paging, focus and openApp.
 */
package com.iflytek.xiri.custom.app.manager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.xiri.Feedback;
import com.iflytek.xiri.R;
import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.app.manager.AppChangeCollector;
import com.iflytek.xiri.httprequest.HttpRequest;
import com.iflytek.xiri.nlp.AppLauncher;
import com.iflytek.xiri.nlp.AppLauncher.APPInfo;
import com.iflytek.xiri.scene.ISceneListener;
import com.iflytek.xiri.scene.Scene;
import com.iflytek.xiri.utility.MyLog;
import com.iflytek.xiri.utility.ServerHelper.ServerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSearchActivity extends Activity implements OnClickListener,
		ISceneListener {
	private final String TAG = "AppSearchActivity";
	private String mUrl = "";
	/**
	 * Slots per page, laid out as two rows of four: index 0 and 4 start the rows, and 3 and 7 end
	 * them, as dispatchKeyEvent and changeFocus(int, int) assume.
	 */
	private final int ITEM_COUNT = 8;
	/**
	 * One request asks for three pages' worth of apps (24 = 3 × 8), so the next two pages can
	 * usually be shown from the cache.
	 */
	private final int COUNT_REQUEST = 24; // 缓存24个应用
	private String mPostInfo = "";
	/**
	 * Apps in the slots currently shown, in slot order, so list index equals slot index for
	 * openApp and changeFocus.
	 */
	private List<APPInfo> mPageApps = new ArrayList<AppLauncher.APPInfo>();
	/**
	 * mPageCount stays 1 until the first page's response reaches initPagePoints, so showPage
	 * refuses any page above 1 before then.
	 */
	private int mCurrentPage = 1, mPageCount = 1, mAppCount = 0;
	private boolean mIsUninstallView = false;
	private AppPageItemView[] mItemViews = new AppPageItemView[ITEM_COUNT];

	private LinearLayout pointsLinear;
	private TextView titleView, mNoneTextView;

	private Button cancelBtn;

	private View view = null;

	private LinearLayout mFirstayout, mSecondLayout;

	private Feedback mReply;
	/**
	 * Maps a 1-based position in the full result to its app, e.g. the first app of page 3 is key
	 * 17.
	 */
	private HashMap<Integer, APPInfo> mCacheReqMap = null;
	private boolean isFirstCreate = true;

	/**
	 * Slot last opened through openApp; onResume puts focus back there.
	 */
	private int mLastFocus = -1;

	private Handler mHandler = null;
	private HttpRequest request = new HttpRequest();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_multiapp_rows);

		MyLog.logD(TAG, "---->onCreate");

		Intent intent = getIntent();
		MyLog.logD(TAG, "Intent: " + intent.toUri(0));

		String title = intent.getStringExtra("title");
		mUrl = intent.getStringExtra("url");
		mPostInfo = intent.getStringExtra("postInfo");
		mIsUninstallView = intent.getBooleanExtra("isUninstallView", false);
		mCacheReqMap = new HashMap<Integer, APPInfo>();

		mReply = new Feedback(this);
		mScene = new Scene(this);

		mHandler = new Handler();

		clearCache();

		initView();

		titleView.setText(title);

		showPage(1);
	}

	@Override
	protected void onDestroy() {
		MyLog.logD(TAG, "---->onDestroy");
		super.onDestroy();
		clearCache();

		AppChangeCollector.getInstance(this).clearInstallListener();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The first resume follows onCreate, which has already requested page 1, so only later
		// resumes refresh install state and focus.
		if (!isFirstCreate) {
			Log.d(TAG, "---->onResume");

			if (mPageApps != null) {
				for (APPInfo app : mPageApps) {
					String pkgName = app.getPkg();

					PackageInfo pkgInfo = null;
					try {
						pkgInfo = getPackageManager().getPackageInfo(pkgName, 0);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}

					// An app installed while away is marked installed, one removed is marked not.
					app.setInstalled(pkgInfo != null);

					Log.d(TAG, "isInstalled :" + pkgName + "   " + app.isInstalled());
				}
			}

			showPage(mCurrentPage);
			
			// Drops the pending first/last-slot focus that showPage queued, so it cannot override
			// the restored focus 100 ms later.
			mHandler.removeCallbacks(mFocusRunn);
			// 焦点到原位置
			changeFocus(mLastFocus);
		}

		isFirstCreate = false;
	}

	/**
	 * Resets paging to one empty page; showPage(1) afterwards always misses the cache and
	 * refetches, because the map is empty.
	 */
	private void clearCache() {
		mPageApps.clear();
		mCacheReqMap.clear();

		mCurrentPage = 1;
		mPageCount = 1;
		mAppCount = 0;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		clearCache();

		String title = intent.getStringExtra("title");
		mUrl = intent.getStringExtra("url");
		mPostInfo = intent.getStringExtra("postInfo");
		mIsUninstallView = intent.getBooleanExtra("isUninstallView", false);

		titleView.setText(title);

		showPage(1);
	}

	private void initView() {

		view = findViewById(R.id.app_choose_linear);

		mItemViews[0] = new AppPageItemView(this, view, R.id.app_item_1,
				R.id.app_item_1_text, R.id.app_item_1_img, this);
		mItemViews[1] = new AppPageItemView(this, view, R.id.app_item_2,
				R.id.app_item_2_text, R.id.app_item_2_img, this);
		mItemViews[2] = new AppPageItemView(this, view, R.id.app_item_3,
				R.id.app_item_3_text, R.id.app_item_3_img, this);
		mItemViews[3] = new AppPageItemView(this, view, R.id.app_item_4,
				R.id.app_item_4_text, R.id.app_item_4_img, this);
		mItemViews[4] = new AppPageItemView(this, view, R.id.app_item_5,
				R.id.app_item_5_text, R.id.app_item_5_img, this);
		mItemViews[5] = new AppPageItemView(this, view, R.id.app_item_6,
				R.id.app_item_6_text, R.id.app_item_6_img, this);
		mItemViews[6] = new AppPageItemView(this, view, R.id.app_item_7,
				R.id.app_item_7_text, R.id.app_item_7_img, this);
		mItemViews[7] = new AppPageItemView(this, view, R.id.app_item_8,
				R.id.app_item_8_text, R.id.app_item_8_img, this);

		titleView = (TextView) findViewById(R.id.versionName);

		pointsLinear = (LinearLayout) findViewById(R.id.app_choose_points_inears);
		mFirstayout = (LinearLayout) findViewById(R.id.appchoose_linear);
		mSecondLayout = (LinearLayout) findViewById(R.id.appchoose_linear2);
		cancelBtn = (Button) findViewById(R.id.app_choose_btn);
		mNoneTextView = (TextView) findViewById(R.id.appchoose_null_text);

		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

	}

	/**
	 * Rounds the page count up, e.g. 17 apps give 17/8 + 1 = 3 pages, 16 give 2, and 0 give 0,
	 * after which every showPage call is refused. One dot is drawn per page, with the first one
	 * selected.
	 */
	private void initPagePoints() {
		if (mAppCount % ITEM_COUNT > 0) {
			mPageCount = mAppCount / ITEM_COUNT + 1;
		} else {
			mPageCount = mAppCount / ITEM_COUNT;
		}

		MyLog.logD(TAG, "initData mPageCount: " + mPageCount);

		pointsLinear.removeAllViews();

		for (int i = 0; i < mPageCount; i++) {
			// 声明小红点布局参数
			LinearLayout.LayoutParams sliderLp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			sliderLp.gravity = Gravity.CENTER_VERTICAL;// 设置居中对齐
			ImageView pointImage = new ImageView(this);
			if (i == 0) {
				pointImage
						.setBackgroundResource(R.drawable.window_dot_selected);
			} else {
				pointImage
						.setBackgroundResource(R.drawable.window_dot_unselected);
			}
			// 作为单个小红点添加到容器
			pointsLinear.addView(pointImage, sliderLp);
		}

	}

	@Override
	public void onClick(View v) {

		// Any view id other than the eight slots leaves pos at -1, which openApp ignores.
		int pos = -1;

		switch (v.getId()) {
		case R.id.app_item_1:
			pos = 0;
			break;
		case R.id.app_item_2:
			pos = 1;
			break;
		case R.id.app_item_3:
			pos = 2;
			break;
		case R.id.app_item_4:
			pos = 3;
			break;
		case R.id.app_item_5:
			pos = 4;
			break;
		case R.id.app_item_6:
			pos = 5;
			break;
		case R.id.app_item_7:
			pos = 6;
			break;
		case R.id.app_item_8:
			pos = 7;
			break;
		}

		openApp(pos);

	}

	/**
	 * Ignores positions without an app on the current page. An installed app with a non-empty
	 * package is started through its launch intent, and nothing happens if the package has none.
	 * Otherwise an app-store request is built and handed to the store plugin if one is loaded, or
	 * sent as a service intent to the store package. An install listener is then registered for
	 * the app's package.
	 */
	private void openApp(int pos) {
		if (pos >= 0 && pos < mPageApps.size()) {
			Log.d(TAG, "---->onClick: " + pos);
			mLastFocus = pos;

			APPInfo appInfo = mPageApps.get(pos);
			if (appInfo != null && appInfo.isInstalled()
					&& appInfo.getPkg() != null
					&& !"".equals(appInfo.getPkg())) {
				Log.d(TAG, "openApp packagename: " + appInfo.getPkg());
				Intent intent = getPackageManager()
						.getLaunchIntentForPackage(appInfo.getPkg());
				if (intent != null) {
					startActivity(intent);
				}
			} else {
				Intent in = new Intent(
						"com.iflytek.xiri2.app.NOTIFY");
				in.putExtra("_command", "_appstore");
				in.putExtra("_action", "EXECUTE");
				in.putExtra("extends", appInfo.getExtends());
				in.putExtra("name", appInfo.getAppName());
				in.setPackage(appInfo.getPkg());
				
				boolean isHave = Xiri.getInstance().hasPlugin(appInfo.getStorePkg());
				MyLog.logD("PLUGIN", "storemanager ishave:" + isHave);
				MyLog.logD("PLUGIN", "in ishave:" + in.toURI());
				if (isHave) {
					MyLog.logD("PLUGIN", "storemanager url:" + Uri.decode(in.toURI()));
					Xiri.getInstance().pluginOnExecute(appInfo.getStorePkg(), in);
				} else {
					// The store package replaces the app package set earlier, so the service
					// intent goes to the store.
					in.setPackage(appInfo.getStorePkg());
					startService(in);
				}

				AppChangeCollector.getInstance(this).addInstallListener(appInfo.getPkg());
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		int keyCode = event.getKeyCode();
		// Only key-down events are handled here. Apart from Back/Escape, every event still goes on
		// to the default dispatch, so focus moves normally after a page change.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			MyLog.logD(TAG, "dispatchKeyEvent keyCode=" + keyCode + "  view="
					+ view);

			if (keyCode == KeyEvent.KEYCODE_BACK
					|| keyCode == KeyEvent.KEYCODE_ESCAPE) {
				clearCache();
				finish();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				// Left on a left-column slot (0 or 4) goes back a page. showPage ignores page 0.
				if (mItemViews[0].isFocused() || mItemViews[4].isFocused()) {
					showPage(mCurrentPage - 1);
				}
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				// Right on a right-column slot (7 or 3) goes forward a page. showPage ignores
				// pages beyond mPageCount.
				if (mItemViews[ITEM_COUNT - 1].isFocused()
						|| mItemViews[ITEM_COUNT / 2 - 1].isFocused()) {
					showPage(mCurrentPage + 1);
				}
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Moving to the same or a later page later focuses the first slot, and moving back focuses the
	 * last slot. Out-of-range pages do nothing. The page's first position is start, e.g. page 2
	 * gives (2-1)*8+1 = 9.
	 */
	private void showPage(final int page) {
		Log.v(TAG,
				"---->showPage: " + page + " / " + mPageCount
				+ "  CurrentPage: " + mCurrentPage
				+ " AppCount: " + mAppCount);

		if (page > 0 && page <= mPageCount) {
			if (page >= mCurrentPage) {
				isToNext = true;
			} else {
				isToNext = false;
			}
			mCurrentPage = page;

			// Cleared right away, so until a fresh request answers, the page has no apps for
			// clicks or voice commands.
			mPageApps.clear();
			final int start = (mCurrentPage - 1) * ITEM_COUNT + 1;

			for (int i = 0; i < ITEM_COUNT; i++) {
				mItemViews[i].showDefaultBg();
			}

			// A cached first position is taken to mean the page is cached. Missing later
			// positions, as on a short last page, hide their slots.
			if (mCacheReqMap.containsKey(start)) {
				MyLog.logD(TAG, "mCacheReqMap containsKey:" + start);
				
				cancelBtn.setFocusable(false);
				for (int i = 0; i < ITEM_COUNT; i++) {
					int index = start + i;
					if (mCacheReqMap.containsKey(index)) {
						MyLog.logD(TAG, "mCacheReqMap containsKey:" + index);
						
						APPInfo app = mCacheReqMap.get(index);
						mItemViews[i].setAppInfo(app);
						mPageApps.add(app);
					} else {
						mItemViews[i].setVisibility(View.INVISIBLE);
					}
				}
				cancelBtn.setFocusable(true);

				// 开始预加载缓存
				int maxKey = 0;
				// Finds the highest cached position so prefetching continues right after it. For
				// example, with keys 1..24 cached and a total of 50, showing page 2 requests
				// start=25&count=24.
				for (Integer key : mCacheReqMap.keySet()) {
					if (key > maxKey) {
						maxKey = key;
					}
				}
				final int pMaxKey = maxKey;

				Log.d(TAG, "pMaxKey: " + pMaxKey);
				
				// No prefetch once the cache already reaches the reported total count.
				if (pMaxKey + 1 <= mAppCount) {
					ServerListener serverListener = new ServerListener() {

						@Override
						public void onOK(String res) {
							MyLog.logD(TAG, "onOK: " + res);

							// Only the cache is filled here; the returned first-eight list is
							// discarded because the visible page is already drawn.
							analyJson(pMaxKey + 1, res);
						}

						@Override
						public void onError() {
						}

						@Override
						public void onBitmapOK(Bitmap bmp) {
						}
					};

					String url = mUrl + "&start=" + (pMaxKey + 1) + "&count="
							+ COUNT_REQUEST;
					request.open("POST", url, serverListener);
					request.send(mPostInfo);
					MyLog.logD(TAG, "final url cache" + url);
				}else {
					MyLog.logD(TAG, "缓存请求超出！");
				}

			} else {
				// Cache miss: the page is drawn only when the response arrives, and its first
				// eight apps become mPageApps.
				ServerListener serverListener = new ServerListener() {

					@Override
					public void onOK(String res) {
						MyLog.logD(TAG, "onOK: " + res);

						mPageApps = analyJson(start, res);

						// The total count is only known after the first page's response, so the
						// page dots and the empty-result view are set up only then.
						if (start == 1) {
							initPagePoints();

							if (mAppCount == 0) {// 当应用数为0 时
								mNoneTextView.setVisibility(View.VISIBLE);
								mFirstayout.setVisibility(View.INVISIBLE);
								mSecondLayout.setVisibility(View.INVISIBLE);
							} else {

								mNoneTextView.setVisibility(View.GONE);
								mFirstayout.setVisibility(View.VISIBLE);
								mSecondLayout.setVisibility(View.VISIBLE);

							}

						}

						cancelBtn.setFocusable(false);
						for (int i = 0; i < ITEM_COUNT; i++) {
							if (i < mPageApps.size()) {
								APPInfo app = mPageApps.get(i);
								mItemViews[i].setAppInfo(app);
							} else {
								mItemViews[i].setVisibility(View.INVISIBLE);
							}
						}
						cancelBtn.setFocusable(true);
					}

					@Override
					public void onError() {
						Log.e(TAG, "onError start: " + start);

						// A failed first page is shown as an empty result. Failures on later pages
						// leave the slots blank.
						if (start == 1) {
							mNoneTextView.setVisibility(View.VISIBLE);
							mFirstayout.setVisibility(View.INVISIBLE);
							mSecondLayout.setVisibility(View.INVISIBLE);
						}
					}

					@Override
					public void onBitmapOK(Bitmap bmp) {
					}
				};

				String url = mUrl + "&start=" + start + "&count="
						+ COUNT_REQUEST;
				request.open("POST", url, serverListener);
				request.send(mPostInfo);
				MyLog.logD(TAG, "final url " + url);
			}

			// Marks the dot for the current page. Dots exist only after initPagePoints has run, so
			// null children are skipped.
			for (int i = 0; i < mPageCount; i++) {
				View botView = pointsLinear.getChildAt(i);
				if (botView != null) {
					// 设置白点
					if (i == mCurrentPage - 1) {
						botView.setBackgroundResource(R.drawable.window_dot_selected);
					} else {
						botView.setBackgroundResource(R.drawable.window_dot_unselected);
					}
				}
			}

			// Delayed by 100 ms, and on a cache miss it may run before the response has filled the
			// slots.
			mHandler.postDelayed(mFocusRunn, 100);
		}
	}

	private boolean isToNext = true;

	private Runnable mFocusRunn = new Runnable() {

		@Override
		public void run() {
			Log.d(TAG, "---->mFocusRunn: " + isToNext);
			
			if (isToNext) {
				mItemViews[0].requestFocus();
				mItemViews[0].setFocusable(true);
			} else {
				mItemViews[mItemViews.length - 1].requestFocus();
				mItemViews[mItemViews.length - 1].setFocusable(true);
			}
		}
	};

	/**
	 * Moves focus to a slot on the current page only if that slot is within 0..7 and visible.
	 * Returns whether focus was requested.
	 */
	public boolean changeFocus(int pos) {
		boolean result = false;
		if (pos >= 0 && pos < ITEM_COUNT
				&& mItemViews[pos].isVisibility()) {
			Log.d(TAG, "---->changeFocus inner: " + pos);
			mItemViews[pos].requestFocus();
			result = true;
		}

		return result;
	}

	/**
	 * Focuses the slot whose app has this package name. Returns false for a null or empty name, or
	 * if the name is not on the current page.
	 */
	public boolean changeFocus(String pkgName) {
		boolean result = false;

		if (pkgName != null && !"".equals(pkgName)) {
			for (int i = 0; i < ITEM_COUNT && i < mPageApps.size(); i++) {
				if (pkgName.equals(mPageApps.get(i).getPkg())) {
					return changeFocus(i);
				}
			}
		}

		return result;
	}

	/**
	 * Takes 1-based row i (1..2) and column j (1..4), e.g. (2, 3) gives slot (2-1)*4 + 3 - 1 = 6.
	 */
	public boolean changeFocus(int i, int j) {
		boolean result = false;
		if ((i >= 1 && i <= 2) && (j >= 1 && j <= 4)) {
			int pos = (i - 1) * 4 + j - 1;
			MyLog.logD(TAG, "changeFocus： " + pos);
			result = changeFocus(pos);
		}
		return result;
	}

	private Scene mScene;

	/**
	 * The scene is registered only while the activity is visible and released in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		mScene.init(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mScene.release();
	}

	/**
	 * Voice scene template: key1 matches a fuzzy app name, key2 a page action, key3 a selection,
	 * key4 cancel/close, and key5 last page. onQuery fills in the name list.
	 */
	private String COMMAND_PREFIX = "{\"_scene\":\"应用搜索\",\"_commands\":{\"key1\":[\"$W(cmd)\"],\"key2\":[\"$P(_PAGE)\"],\"key3\":[\"$P(_SELECT)\"],\"key4\":[\"取消\",\"关闭\"],\"key5\": [\"最后一页\"]},\"_fuzzy_words\":{\"cmd\":[";
	private String COMMAND_SUFFIX = "]}}";

	/**
	 * Returns the template with the current page's names, each quoted and joined with commas after
	 * the trailing comma is cut off. Returns an empty string when no apps are shown.
	 */
	@Override
	public String onQuery() {
		Log.d(TAG, "---->onQuery: " + mPageApps.size());
		if (mPageApps != null && mPageApps.size() > 0) {
			StringBuilder builder = new StringBuilder();
			APPInfo info;
			String res;
			boolean isHave = false;
			for (int i = 0; i < mPageApps.size(); i++) {
				info = mPageApps.get(i);
				builder.append("\"");
				builder.append(info.getAppName());
				builder.append("\"");
				builder.append(",");

				isHave = true;
			}

			if (isHave) {
				res = builder.substring(0, builder.length() - 1);

				Log.v(TAG, "res:" + res);

				return COMMAND_PREFIX + res + COMMAND_SUFFIX;
			}
		}

		return "";
	}

	@Override
	public void onExecute(Intent intent) {
		mReply.begin(intent);
		String command = intent.getStringExtra("_command");
		Log.v(TAG, "intent:" + Uri.decode(intent.toURI()));
		Log.v(TAG, "command:" + command);

		// key1 focuses and opens the first app on the current page whose name equals the
		// recognised word. index counts null entries too, so it stays aligned with the slots.
		if (command.equals("key1")) {
			String cmd = intent.getStringExtra("cmd");

			Log.v(TAG, "cmd:" + cmd);

			if (!TextUtils.isEmpty(cmd) && mPageApps != null) {
				APPInfo appInfo;
				int index = 0;
				for (Iterator<APPInfo> iterator = mPageApps.iterator(); iterator
						.hasNext();) {
					appInfo = iterator.next();
					if (appInfo != null) {
						if (cmd.equals(appInfo.getAppName())) {
							Xiri.getInstance().feedback(cmd, 2);
							changeFocus(index);
							openApp(index);
							return;
						}
					}
					index++;
				}
			}

		} else if (command.equals("key2")) {
			String action = intent.getStringExtra("_action");
			// NEXT/PREV are refused at the last/first page with a spoken reply. INDEX takes a
			// 1-based page number, and a missing one (-1) is refused.
			if (action.equals("NEXT")) {
				int page = mCurrentPage + 1;
				if (mCurrentPage == mPageCount) {
					mReply.feedback("已经是最后一页", 4);
				} else {
					if (page > 0 && page <= mPageCount) {
						Xiri.getInstance().feedback("下一页", 2);
						showPage(page);
					}
				}
			} else if (action.equals("PREV")) {
				int page = mCurrentPage - 1;
				if (mCurrentPage == 1) {
					mReply.feedback("已经是第一页", 4);
				} else {
					if (page > 0 && page <= mPageCount) {
						Xiri.getInstance().feedback("上一页", 2);
						showPage(page);
					}
				}

			} else if (action.equals("INDEX")) {
				int page = intent.getIntExtra("index", -1);
				if (page > 0 && page <= mPageCount) {
					Xiri.getInstance().feedback("第" + page + "页", 2);
					showPage(page);
				} else {
					mReply.feedback("没有第" + page + "页", 4);
				}
			}
		} else if (command.equals("key3")) {
			int index = intent.getIntExtra("index", -1);
			int row = intent.getIntExtra("row", -1);
			int pos;

			if (row > 0) {
				// With a row given, index is the column, e.g. row 2 index 3 gives slot 6. Slots
				// outside the row or past the current page's app count are refused.
				pos = (row - 1) * 4 + (index - 1);
				if (index < 1 || index > 4 || pos >= mPageApps.size()) {
					mReply.feedback("没有第" + row + "行第" + index + "个应用!", 4);
				} else {
					changeFocus(row, index);
					openApp(pos);

					mReply.feedback("第" + row + "行第" + index + "个", 2);
				}
			} else {

				// Without a row, index counts across the page, e.g. index 6 becomes row 2, column
				// 2, slot 5. It must be between 1 and the number of apps on the page.
				if (index < 1 || index > mPageApps.size()) {
					mReply.feedback("没有第" + index + "个应用!", 4);
				} else {
					mReply.feedback("第" + index + "个", 2);

					if (index <= 4) {
						row = 1;
					} else if (index > 4) {
						row = 2;
						index = index - 4;
					}

					pos = (row - 1) * 4 + (index - 1);

					changeFocus(row, index);
					openApp(pos);
				}
			}

		} else if (command.equals("key4")) {
			Xiri.getInstance().feedback("返回", 2);
			finish();
		} else if (command.equals("key5")) {
			// showPage is called even on the last page, which redraws it and refetches or
			// prefetches.
			if (mCurrentPage == mPageCount) {
				mReply.feedback("已是最后一页", 2);
			} else {
				mReply.feedback("最后一页", 2);
			}
			showPage(mPageCount);
		}

	}

	/**
	 * Parses a response whose first app sits at position start. Every app goes into the cache, but
	 * only the first eight go into the returned list for the page. mAppCount takes the reported
	 * totalcount from every response. A JSONException stops parsing and keeps the apps parsed so
	 * far.
	 */
	private List<APPInfo> analyJson(int start, String res) {
		List<APPInfo> apps = new ArrayList<APPInfo>();
		try {
			JSONObject rootObj = new JSONObject(res);
			mAppCount = rootObj.optInt("totalcount");

			MyLog.logD(TAG, "mAppCount: " + mAppCount);

			JSONArray appArray = rootObj.optJSONArray("apps");
			for (int i = 0; i < appArray.length(); i++) {
				JSONObject appObj = (JSONObject) appArray.get(i);

				String name = appObj.optString("name");
				String pkgName = appObj.optString("pkg");
				String logoUrl = appObj.optString("logo");
				String extend = appObj.optString("extends");
				String storePkg = appObj.optString("storepkg");
				MyLog.logD(TAG, "name: " + name + "   pkg: " + pkgName
						+ "   logo: " + logoUrl);

				APPInfo app = new APPInfo();
				app.setExtends(extend);
				app.setAppName(name);
				app.setPkg(pkgName);
				app.setStorePkg(storePkg);

				app.setDrawableUrl(logoUrl);

				// 当前页的应用数添加到展示列表中
				if (i < ITEM_COUNT) {
					apps.add(app);
				}

				// 将应用添加到缓存中
				mCacheReqMap.put(start + i, app);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return apps;
	}

}

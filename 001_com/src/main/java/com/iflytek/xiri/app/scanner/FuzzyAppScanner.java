/*
 * Builds and maintains a per-package index of semantic tokens and parsed FuzzyGlobalData, taken
 * from text each package supplies either through Xiri's plugin lookup or in a global.xiri asset
 * that XiriUtil.isFileSignatureed returns non-empty text for, plus maps of launcher labels, launch
 * intents and a JSON list of launcher apps. init scans every installed application on a background
 * thread and swaps in fresh index maps at the end, while notifyAppChange and notifyPluginAppChange
 * update the same maps for one package at a time; all three hold the instance lock. Lookups such
 * as getBestApp and getAllLsOpenList run each stored FuzzyGlobalData against raw text. Raw texts
 * are also saved to shared preferences keyed by package, and installs and removals reset defaults
 * in MultiSelectManager and start an INIT service inside the package.
 */
package com.iflytek.xiri.app.scanner;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.xiri.Constants;
import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.app.manager.MultiSelectManager;
import com.iflytek.xiri.app.manager.TVBackManager;
import com.iflytek.xiri.app.manager.TopActivityManager;
import com.iflytek.xiri.utility.MyLog;
import com.iflytek.xiri.utility.XiriUtil;
import com.iflytek.xiri.video.channel.UploadChannelManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FuzzyAppScanner {

	/**
	 * Tokens looked for as plain substrings of a package's text; when one is found, the token
	 * itself goes into that package's list in mAllDefAppLists.
	 */
	public final static String P_SEMANTIC_PLAY = "$P(_PLAY)";
	public final static String P_SEMANTIC_PAGE = "$P(_PAGE)";
	public final static String P_SEMANTIC_EPISODE = "$P(_EPISODE)";
	public final static String P_SEMANTIC_MUSIC = "$P(_MUSIC)";
	public final static String P_SEMANTIC_MUSIC_KTV = "$P(_KTV)";
	public final static String P_SEMANTIC_FLIGHT = "$P(_FLIGHT)";
	public final static String P_SEMANTIC_TRAIN = "$P(_TRAIN)";
	public final static String P_SEMANTIC_SELECT = "$P(_SELECT)";
	/**
	 * This has no closing parenthesis on purpose. It works as a prefix for every "$P(_CHAT_...)"
	 * token, and the full tokens are then pulled out with the pattern chatPattern.
	 */
	public final static String P_SEMANTIC_CHAT = "$P(_CHAT";
	/**
	 * This is a prefix like P_SEMANTIC_CHAT. The full "$P(_TOPIC_...)" tokens are pulled out with
	 * topicPattern.
	 */
	public final static String P_SEMANTIC_TOPIC = "$P(_TOPIC";
	public final static String P_SEMANTIC_SEARCH = "$P(_SEARCH)";
	public final static String P_SEMANTIC_BAIKE = "$P(_NAMECARD)";
	public final static String P_SEMANTIC_RECIPE = "$P(_RECIPE)";
	public final static String P_SEMANTIC_PLAYRECORD = "$P(_PLAYRECORD)";
	public final static String P_SEMANTIC_SHOPPING = "$P(_SHOPPING)";
	public final static String P_SEMANTIC_SET_CHANNEL = "$P(_SET_CHANNEL)";
	public final static String P_SEMANTIC_MAP = "$P(_MAP)";
	public final static String P_SEMANTIC_WEATHER = "$P(_WEATHER)";
	public final static String P_SEMANTIC_STOCK = "$P(_STOCK)";
	public final static String P_SEMANTIC_MEMO = "$P(_MEMO)";
	public final static String P_SEMANTIC_EPG = "$P(_EPG)";
	public final static String P_SEMANTIC_AIRCONTROL = "$P(_AIRCONTROL)";
	public final static String P_SEMANTIC_FANCONTROL = "$P(_FANCONTROL)";
	public final static String P_SEMANTIC_APP = "$P(_APP)";
	
	/**
	 * Lazily created by getInstance and then reused for every later call, whatever context is
	 * passed.
	 */
	private static FuzzyAppScanner mAppScanner = null;

	private Context mContext;

	/**
	 * Last non-empty package name reported by the top-activity listener registered in init.
	 */
	private static String mCurrTopActivity = "";
	private TopActivityManager.TopActivityGet mTopActivityGet;

	/**
	 * Package name to the FuzzyGlobalData parsed from its text; init replaces the whole map, the
	 * notify methods change single entries.
	 */
	private HashMap<String, FuzzyGlobalData> mAllAppHashMap = new HashMap<String, FuzzyGlobalData>();
	/**
	 * Launcher activity label to the launch intent of its package; the intent is null when
	 * getLaunchIntentForPackage finds none.
	 */
	private HashMap<String, Intent> mAllAppHashMapForAppLaunch = new HashMap<String, Intent>();
	/**
	 * Package name to every label addLaunchEntry stored for it, so that a removal can find the
	 * label keys to drop from mAllAppHashMapForAppLaunch.
	 */
	private HashMap<String, List<String>> mAllAppHashMapForApp = new HashMap<String, List<String>>();
	/**
	 * Application label to package name, filled for every installed application in init, including
	 * ones without a launcher activity.
	 */
	private HashMap<String, String> mAllAppHashMapFor = new HashMap<String, String>();
	/**
	 * Package name to the semantic tokens found in its text, in mSemanticList order.
	 */
	private HashMap<String, List<String>> mAllDefAppLists = new HashMap<String, List<String>>();
	/**
	 * Search list for the token scan; entries for CHAT and TOPIC are prefixes that trigger a regex
	 * pass instead of being added directly.
	 */
	private List<String> mSemanticList = new ArrayList<String>();

	private static final String PREFERENCE_NAME = "XIRI_LOCAL_PRE_NAME_FUZZY";
	/**
	 * Holds each package's raw global text under its package name, so it outlives the in-memory
	 * maps; a removal deletes the entry.
	 */
	private SharedPreferences mSp = null;

	/**
	 * Lazy group stops at the first ")", so "$P(_CHAT_A)x$P(_CHAT_B)" yields the two whole tokens
	 * "$P(_CHAT_A)" and "$P(_CHAT_B)"; text like "$P(_CHATX)" passes the prefix check but yields
	 * nothing.
	 */
	private Pattern chatPattern = Pattern.compile("\\$P\\(_CHAT_([\\w\\W]+?\\))"); // 解析global.xiri的一对象
	private Pattern topicPattern = Pattern.compile("\\$P\\(_TOPIC_([\\w\\W]+?\\))"); // 解析global.xiri的一对象

	private static ComponentName mLastTopActivity = null;
	private final static String TAG = "FuzzyAppScanner";

	/**
	 * Package name to display name for launcher apps; mAppList is rebuilt from it, and access goes
	 * through lock.
	 */
	private static HashMap<String, String> mAppListMap = new HashMap<String,String>();
	/**
	 * Marks where a package's text came from: true for plugin text, false for a global.xiri asset,
	 * which is read later and overwrites true.
	 */
	private static HashMap<String, Boolean> mAppStoreMap = new HashMap<String,Boolean>();
	/**
	 * JSON array of {"name","pkg"} objects; null until getInstallAppInfo first runs.
	 */
	private static String mAppList;
	/**
	 * Static, so it guards mAppListMap and mAppList no matter which instance or thread writes
	 * them.
	 */
	private static Object lock = new Object();

	/**
	 * Message code for the delayed hover-tip check, also passed straight to showHoverTip.
	 */
	private static final int INSTALL_HOVER_TIP = 1;

	public static FuzzyAppScanner getInstance(Context context) {
		if (mAppScanner == null) {
			Log.d(TAG, "The mAppScanner is null");
			mAppScanner = new FuzzyAppScanner(context);
		} else {
			Log.d(TAG, "The mAppScanner is not null");
		}
		return mAppScanner;
	}

	private FuzzyAppScanner(Context context) {
		mContext = context;
		mSemanticList.clear(); // 默认语义列表清除
		mSemanticList.add(P_SEMANTIC_PLAY); // 加入默认语义列表
		mSemanticList.add(P_SEMANTIC_PAGE); // 加入默认语义列表
		mSemanticList.add(P_SEMANTIC_EPISODE); // 加入默认语义列表
		mSemanticList.add(P_SEMANTIC_MUSIC); // 加入默认语义列表
		mSemanticList.add(P_SEMANTIC_MUSIC_KTV); // 加入默认语义列表
		mSemanticList.add(P_SEMANTIC_FLIGHT); // 加入默认语义列表
		mSemanticList.add(P_SEMANTIC_TRAIN); // 加入默认语义列表
		mSemanticList.add(P_SEMANTIC_SELECT); // 加入默认语义列表
		mSemanticList.add(P_SEMANTIC_SEARCH); // 加入默认语义列表
		mSemanticList.add(P_SEMANTIC_CHAT); // 加入默认语义列表
		mSemanticList.add(P_SEMANTIC_TOPIC); // 加入默认语义列表
		mSemanticList.add(P_SEMANTIC_BAIKE); // 加入默认语义列表
		mSemanticList.add(P_SEMANTIC_RECIPE); // 加入默认语义列表
		mSemanticList.add(P_SEMANTIC_PLAYRECORD);// 加入默认语义列表
		mSemanticList.add(P_SEMANTIC_SHOPPING); // 加入默认语义列表
		mSemanticList.add(P_SEMANTIC_SET_CHANNEL); // 加入默认语义列表
		mSemanticList.add(P_SEMANTIC_MAP); // 加入默认语义列表
		mSemanticList.add(P_SEMANTIC_WEATHER); // 加入默认语义列表
		mSemanticList.add(P_SEMANTIC_STOCK); // 加入默认语义列表
		mSemanticList.add(P_SEMANTIC_MEMO); // 加入默认语义列表
		mSemanticList.add(P_SEMANTIC_EPG); // 加入默认语义列表
		mSemanticList.add(P_SEMANTIC_AIRCONTROL); // 加入默认语义列表
		mSemanticList.add(P_SEMANTIC_FANCONTROL); // 加入默认语义列表
		mSemanticList.add(P_SEMANTIC_APP); // 加入默认语义列表
		mSemanticList.add("_appstore"); // 加入默认语义列表
		mSemanticList.add("_tv_back"); // 加入默认语义列表
		mSemanticList.add("_tv_live"); // 加入默认语义列表
		mSemanticList.add("_video"); // 加入默认语义列表
		mSemanticList.add("_voicekey"); // 加入默认语义列表
		mSp = mContext.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
	}

	// 延迟加载
	public void init() {
		// init returns at once; until the swap at the end of the scan, readers keep seeing the
		// maps from before.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Holds the scanner's lock, as notifyAppChange and notifyPluginAppChange do, so a
				// package change during the scan waits for it instead of writing the maps at once.
				synchronized (FuzzyAppScanner.this) {

				// mAppStoreMap is static and filled package by package below, so a reader during
				// the scan sees only the packages done so far.
				mAppStoreMap.clear();
				
				// Rebuilds the launcher label maps and mAppList first; its return value is not
				// needed here.
				getInstallAppInfo(mContext);

				// Flag 0 lists all installed applications, not only launcher ones, so a plugin or
				// asset is looked for in every package.
				List<ApplicationInfo> packages = mContext.getPackageManager()
						.getInstalledApplications(0); // 提取应用信息
				// Results go into local maps, so a scan that dies halfway leaves the live maps as
				// they were.
				HashMap<String, FuzzyGlobalData> allAppHashMap = new HashMap<String, FuzzyGlobalData>();
				HashMap<String, List<String>> allDefAppLists = new HashMap<String, List<String>>();
				Log.d(TAG, "Search package size " + packages.size());
				SharedPreferences.Editor editor = mSp.edit();
				// tmp is recreated for each package and shared by the plugin and asset branches,
				// so a package with both gets tokens from both in one list.
				List<String> tmp = null; // 本APP的语义列表
				String globalInfo = null; // 插件提供的global内容
				for (ApplicationInfo packageInfo : packages) {

					tmp = new ArrayList<String>();
					String packageName = packageInfo.packageName;

					// Two applications with the same label leave only the later package under that
					// label.
					mAllAppHashMapFor.put(packageInfo.loadLabel(mContext.getPackageManager()).toString(), packageName);

					// plugin 过滤
					globalInfo = Xiri.getInstance().pluginGetGlobal(
							packageName);

					MyLog.logD("PLUGIN", "packageName:" + packageName
							+ "plugin globalInfo:" + globalInfo);

					if (!TextUtils.isEmpty(globalInfo)) {
						// Example: plugin text "$P(_PLAY) $P(_CHAT_A)" gives tmp ["$P(_PLAY)",
						// "$P(_CHAT_A)"], because the CHAT prefix entry runs chatPattern rather
						// than adding itself.
						for (int i = 0; i < mSemanticList.size(); i++) {
							if (globalInfo.contains(mSemanticList.get(i))) {
								if (mSemanticList.get(i).equals(P_SEMANTIC_CHAT)) {
									Matcher matcher = chatPattern.matcher(globalInfo);
									System.out.println("The globalInfo is " + globalInfo);
									while (matcher.find()) {
										if (!tmp.contains(matcher.group())) {
											tmp.add(matcher.group()); // 将解出来的内容加入列表
										}
									}
								} else if (mSemanticList.get(i).equals(P_SEMANTIC_TOPIC)) { // 话题
									Matcher matcher = topicPattern.matcher(globalInfo);
									System.out.println("The globalInfo is " + globalInfo);
									while (matcher.find()) {
										if (!tmp.contains(matcher.group())) {
											tmp.add(matcher.group()); // 将解出来的内容加入列表
										}
									}
								} else {
									// Each list entry is checked once per text, so a token
									// repeated in the text still goes in only once from this
									// branch.
									tmp.add(mSemanticList.get(i)); // 语义列表直接加入
								}
							}

						}
						
						try {

							// The callbacks here do nothing, so parsing during the scan changes no
							// defaults, unlike the notify paths, which use
							// getFuzzyGlobalDataListener.
							FuzzyGlobalData fuzzyGlobalData = new FuzzyGlobalData(
									globalInfo,
									new FuzzyGlobalData.FuzzyGlobalDataListener() {

										@Override
										public void onVoiceKeySearched() {

										}

										@Override
										public void onVideoSearched(
												String video, String appName,
												String appId) {

										}

										@Override
										public void onTvSearched(
												String appName, String appId) {
										}

										@Override
										public void onTvBackSearched(
												String appName, String appId) {
										}

										@Override
										public void onAppStoreSearched(
												String appName, String appId) {

										}
									});
							fuzzyGlobalData.changeToFuzzyList();
							allAppHashMap.put(packageName, fuzzyGlobalData);
														
						} catch (Exception e) {
							MyLog.logD(TAG, "Exception here is "
									+ e.getMessage());
						}

						allDefAppLists.put(packageName, tmp);
						MyLog.logD(
								TAG,
								"allDefAppLists add " + packageName + " tmp "
										+ tmp + " size is "
										+ allDefAppLists.keySet().size());

						// Stored through the shared editor and written only by the single commit
						// after the loop.
						editor.putString(packageName, globalInfo);
						
						mAppStoreMap.put(packageName, true);
					}

					// Runs for every package, including those that already had plugin text.
					try {

						Log.d(TAG, "Search package " + packageName);

						// open throws IOException when the package has no global.xiri asset, which
						// skips the package through the catch below.
						InputStream istream = mContext.createPackageContext(
								packageName, Context.CONTEXT_IGNORE_SECURITY)
								.getAssets().open("global.xiri");
						// 判断是否存在global.xiri

						if (istream != null) {
							Log.d(TAG, "满足条件的包名有:  " + packageName);
							
							// readLine drops line breaks, so the lines are joined with nothing
							// between them before the check.
							BufferedReader d = new BufferedReader(
									new InputStreamReader(istream));
							StringBuffer sb = new StringBuffer();
							String str = null;
							while ((str = d.readLine()) != null) {
								sb.append(str);
							}
							d.close();
							String apkjson = null; // global.xiri 具体内容
							apkjson = XiriUtil.isFileSignatureed(mContext,
									sb.toString());
							Log.d(TAG, "The apkjson here is " + apkjson);
							// An empty result from isFileSignatureed skips the package: no tokens,
							// data, preference or flag from the asset.
							if (!TextUtils.isEmpty(apkjson)) {

								//添加默认标签
								try {
									JSONObject jsonObj = new JSONObject(apkjson);
									// Asks a live-TV package to initialise only when its package
									// name is not yet a key in the tvlive_channellist preferences.
									if (jsonObj.has("_tv_live")) {
										
										SharedPreferences tvlive_sharedpreferences = mContext.getSharedPreferences("tvlive_channellist",
																		Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
										
										Map<String, ?> tvlive_preferenceMap = tvlive_sharedpreferences.getAll();
										boolean isUpload = false;
										if (tvlive_preferenceMap == null) {
											isUpload = false;
										} else {
											// Only the keys matter; the first key equal to the
											// package name ends the search.
											Iterator<String> tmp_iterator = tvlive_preferenceMap.keySet().iterator();
											while (tmp_iterator.hasNext()) {
												try {
													String app_package_tmp = tmp_iterator.next();
													if (app_package_tmp.equals(packageName)) {
														isUpload = true;
														break;
													}
												} catch (Exception e) {

												}
											}
										}
										if (!isUpload) {
											// 只做默认标签，_action 设置为 "INIT"
											Intent in = new Intent();
											in.setAction("com.iflytek.xiri2.app.NOTIFY");
											in.putExtra("_action", "INIT");
											String appname = "";
											if (jsonObj.has("_appname")) {
												appname = jsonObj.getString("_appname");
											}
											String appid = "";
											if (jsonObj.has("_appid")) {
												appid = jsonObj.getString("_appid");
											}
											in.putExtra("appname", appname);
											in.putExtra("appid",appid);
											in.setPackage(packageName);
											mContext.startService(in);
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
								
								// The order of tokens follows mSemanticList. CHAT and TOPIC tokens
								// are deduplicated and the others are added once per match of the
								// list entry.
								for (int i = 0; i < mSemanticList.size(); i++) {
									if (apkjson.contains(mSemanticList.get(i))) {
										if (mSemanticList.get(i).equals(
												P_SEMANTIC_CHAT)) {
											Matcher matcher = chatPattern.matcher(apkjson);
											System.out.println("The apkjson is "
													+ apkjson);
											while (matcher.find()) {
												if (!tmp.contains(matcher
														.group())) {
													tmp.add(matcher.group()); // 将解出来的内容加入列表
												}
											}
										} else if (mSemanticList.get(i).equals(P_SEMANTIC_TOPIC)) { // 话题
											Matcher matcher = topicPattern.matcher(apkjson);
											while (matcher.find()) {
												if (!tmp.contains(matcher.group())) {
													tmp.add(matcher.group()); // 将解出来的内容加入列表
												}
											}
										} else {
											tmp.add(mSemanticList.get(i)); // 语义列表直接加入
										}

									}

								}

								// A FuzzyGlobalData built from the asset replaces any one built
								// from plugin text for the same package.
								try {

									FuzzyGlobalData fuzzyGlobalData = new FuzzyGlobalData(
											apkjson,
											new FuzzyGlobalData.FuzzyGlobalDataListener() {

												@Override
												public void onVoiceKeySearched() {

												}

												@Override
												public void onVideoSearched(
														String video,
														String appName,
														String appId) {

												}

												@Override
												public void onTvSearched(
														String appName,
														String appId) {
												}

												@Override
												public void onTvBackSearched(
														String appName,
														String appId) {
												}

												@Override
												public void onAppStoreSearched(
														String appName,
														String appId) {

												}
											});
									fuzzyGlobalData.changeToFuzzyList();

									allAppHashMap.put(packageName,
											fuzzyGlobalData);
								} catch (Exception e) {
									Log.d(TAG,
											"Exception here is "
													+ e.getMessage());
								}

								// Replaces the plugin entry with the same tmp list, which now
								// holds tokens from both sources.
								allDefAppLists.put(packageName, tmp);
								Log.d(TAG,
										"allDefAppLists add " + packageName
												+ " tmp " + tmp + " size is "
												+ allDefAppLists.keySet()
														.size());

								// Overwrites any plugin text stored for this package in the same
								// editor.
								editor.putString(packageName, apkjson);
								
								mAppStoreMap.put(packageName, false);

							}

						}

					} catch (IOException e) {

						// A missing asset or package just moves on; what the plugin branch stored
						// for the package is kept.
						continue;
					} catch (PackageManager.NameNotFoundException e) {
						continue;

					}
				}

				// One commit writes every package's text at once; a scan that throws before this
				// line saves none.
				editor.commit(); // 最后提交

				// Swapping in the references replaces the maps as a whole. notifyAppChange and
				// notifyPluginAppChange wait for the scan, so their entries go into the new maps.
				mAllAppHashMap = allAppHashMap;
				mAllDefAppLists = allDefAppLists;

				Log.d(TAG, "mAllDefAppLists here is "
						+ mAllDefAppLists.toString());
				Log.d(TAG,
						"mAllAppHashMap here is " + mAllAppHashMap.toString());

				}
			}
		}).start();

		// top activity
		mTopActivityGet = new TopActivityManager.TopActivityGet() {

			@Override
			public void onTopActivityPkg(String pkgname) {

				// Empty reports are ignored, so the last known package stays in mCurrTopActivity.
				if (!"".equals(pkgname)) {
					mCurrTopActivity = pkgname;
				}

			}
		};

		// Each call to init registers a new listener object with TopActivityManager.
		TopActivityManager.getInstance(mContext).addTopActivityLsn(
				mTopActivityGet);

	}

	/**
	 * Returns a map holding at most one package: the first whose FuzzyGlobalData returns a
	 * non-null map from getKeyFromRawText for rawText, or an empty map.
	 */
	public HashMap<String, FuzzyGlobalData> getBestApp(String rawText) {
		HashMap<String, FuzzyGlobalData> mHashMap = new HashMap<String, FuzzyGlobalData>();
		for (int i = 0; i < mAllAppHashMap.keySet().size(); i++) {
			// The key set is turned into an array on each pass, so the loop costs one full copy
			// per package.
			String packageName = (String) mAllAppHashMap.keySet().toArray()[i];
			Log.d(TAG, "Search package is " + packageName);
			try {
				FuzzyGlobalData localDataStruct = mAllAppHashMap
						.get(packageName);
				// Called before each match, as the scan also calls it after construction.
				localDataStruct.changeToFuzzyList();
				HashMap<String, String> map = localDataStruct
						.getKeyFromRawText(rawText);
				// HashMap order decides which package wins when several match rawText.
				if (map != null) {
					mHashMap.put(packageName, localDataStruct);
					return mHashMap;
				}
			} catch (Exception e) {
				continue;
			}

		}

		return mHashMap;
	}

	/**
	 * Returns the live map, so later scans and notifications show through to the caller.
	 */
	public HashMap<String, List<String>> getAllDefAppLists() {
		Log.d(TAG, "The mAllDefAppLists here is " + mAllDefAppLists.toString());
		return mAllDefAppLists;
	}

	/**
	 * Returns null when the package has no parsed data.
	 */
	public FuzzyGlobalData getLocalDataFromPackageName(String packageName) {
		Log.d(TAG, "mAllAppHashMap is " + mAllAppHashMap.toString()
				+ " package is " + packageName);
		return mAllAppHashMap.get(packageName);
	}

	/**
	 * Returns the live launch map, not a copy.
	 */
	public HashMap<String, Intent> getAllApp() {
		return mAllAppHashMapForAppLaunch;
	}

	public HashMap<String, String> getAllAppPkg() {
		return mAllAppHashMapFor;
	}


	/**
	 * Rebuilds mAppListMap and mAppList from all launcher activities and adds each activity's
	 * label and launch intent to the launch maps; the launch maps are not cleared here.
	 */
	public HashMap<String, Intent> getInstallAppInfo(Context context) {
		PackageManager mPackageManager = context.getPackageManager();
		//查询出应用列表信息--------------------------------
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// One ResolveInfo per launcher activity, so a package with two launcher activities shows
		// up twice.
		List<ResolveInfo> ra = mPackageManager.queryIntentActivities(mainIntent, 0);		
		List<ActivityInfo> packages = new ArrayList<ActivityInfo>();
		for(int i=0;i<ra.size();i++){
			packages.add(ra.get(i).activityInfo);
		}
		JSONArray appArray = new JSONArray();		
		synchronized (lock) {			
			// Cleared on its own under lock; mAppList keeps its old value until the loop ends and
			// the new array is assigned.
			mAppListMap.clear();		
		}			
		for(int i=0;i<packages.size();i++){
			
			//通过查询活动信息获取信息
			ActivityInfo mAPP = packages.get(i);
			String activityName = mAPP.loadLabel(context.getPackageManager()).toString();
			String pkgName = mAPP.applicationInfo.packageName;
			// Looked up per activity, so every label of one package maps to the same package
			// launch intent.
			Intent appIntent = mContext.getPackageManager().getLaunchIntentForPackage(pkgName);
			System.out.println("activityName is " + activityName);
			System.out.println(appIntent == null ? "appIntent is null " : "appIntent is " + Uri.decode(appIntent.toURI()));
			addLaunchEntry(pkgName, activityName, appIntent);
			
			JSONObject appObject = new JSONObject();
			try {
				synchronized(lock){
					//in case several activity in one app package, and the packagename as the key, add/update app info here.
					if(!mAppListMap.containsKey(pkgName)){
						PackageInfo packageInfo = mPackageManager.getPackageInfo(pkgName, 0);
						String appname = mAPP.loadLabel(mPackageManager).toString();
						appObject.put("name", appname);
						appObject.put("pkg", packageInfo.packageName);
						mAppListMap.put(pkgName, appname);
						appArray.put(appObject);
					}					
				}
			} catch (PackageManager.NameNotFoundException e){
				// A package that vanished during the scan is left out of the JSON list, though
				// addLaunchEntry already recorded its label.
				continue;
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		// Assigned outside lock, once the whole array is built.
		mAppList = appArray.toString();
		return mAllAppHashMapForAppLaunch;
	}

	/**
	 * Records a launcher activity's label with its package's launch intent, and the label under
	 * its package so that a removal can drop it.
	 */
	private void addLaunchEntry(String pkgName, String activityName, Intent appIntent) {
		// Label is the key, so an equal label from another activity replaces its intent.
		mAllAppHashMapForAppLaunch.put(activityName, appIntent);
		// The label is appended even if it is already in the list, so repeated scans can repeat
		// it.
		if (mAllAppHashMapForApp.containsKey(pkgName)) {
			List<String> lists = mAllAppHashMapForApp.get(pkgName);
			lists.add(activityName);
			mAllAppHashMapForApp.put(pkgName, lists);
		} else {
			List<String> lists = new ArrayList<String>();
			lists.add(activityName);
			mAllAppHashMapForApp.put(pkgName, lists);
		}
	}

	/**
	 * Static read of the last built JSON string; null before getInstallAppInfo has run.
	 */
	public static String getInstallAppList(Context context) {
		Log.v("APP", "getInstallAppList:" + mAppList);
		return mAppList;
	}

	/**
	 * Adds or removes one package under lock and then rebuilds the whole JSON string from
	 * mAppListMap; on removal appName is not used.
	 */
	private void updateAppList(String appName,String pkg, boolean isInstall){
		synchronized(lock){
			if(isInstall){
				mAppListMap.put(pkg,appName);
			}else{
				mAppListMap.remove(pkg);
			}		
			JSONArray appArray = new JSONArray();
			// Order follows HashMap iteration, not install order.
			Set<String> keys = mAppListMap.keySet();
			for(String key:keys){
				JSONObject appObject = new JSONObject();
				try {
					appObject.put("pkg",key);
					appObject.put("name",mAppListMap.get(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				appArray.put(appObject);
			}
			// Logs the old string, since mAppList is replaced on the next line.
			Log.v("APP", "update AppList:" + mAppList);
			mAppList = appArray.toString();
		}
	}

	/**
	 * Live static map; callers iterating it share it with writers that hold lock.
	 */
	public static HashMap<String, String> getAppMap() {
		return mAppListMap;
	}
	
	/**
	 * Live static map, cleared and refilled by init.
	 */
	public static HashMap<String, Boolean> getAppStoreMap() {
		return mAppStoreMap;
	}
	
	/**
	 * Registers or refreshes one package from its plugin text; does nothing when the package is
	 * not installed or has no plugin text.
	 */
	public synchronized void notifyPluginAppChange(final String packagename) {
		
		if (XiriUtil.apkInstalled(mContext, packagename)) {
			String globalInfo = Xiri.getInstance().pluginGetGlobal(packagename);
			MyLog.logD("PLUGIN", "plugin download finished:" + packagename
					+ "plugin globalInfo:" + globalInfo);

			if (!TextUtils.isEmpty(globalInfo)) {

				// The preference and the store flag are written before parsing, so they stay even
				// if parsing below throws.
				mSp.edit().putString(packagename, globalInfo).commit();
				
				mAppStoreMap.put(packagename, true);

				List<String> tmp = new ArrayList<String>();

				// Same token scan as in init; see the example there.
				for (int i = 0; i < mSemanticList.size(); i++) {
					if (globalInfo.contains(mSemanticList.get(i))) {
						if (mSemanticList.get(i).equals(P_SEMANTIC_CHAT)) {
							Matcher matcher = chatPattern.matcher(globalInfo);
							while (matcher.find()) {
								if (!tmp.contains(matcher.group())) {
									tmp.add(matcher.group());														// 将解出来的内容加入列表
								}
							}
						} else if (mSemanticList.get(i).equals(P_SEMANTIC_TOPIC)) { // 话题
							Matcher matcher = topicPattern.matcher(globalInfo);
							while (matcher.find()) {
								if (!tmp.contains(matcher.group())) {
									tmp.add(matcher.group()); // 将解出来的内容加入列表
								}
							}
						} else {
							tmp.add(mSemanticList.get(i)); // 语义列表直接加入
						}

					}

				}
				try {

					// Uses the listener whose callbacks reset MultiSelectManager defaults.
					FuzzyGlobalData fuzzyGlobalData = new FuzzyGlobalData(
							globalInfo,
							getFuzzyGlobalDataListener(packagename));
					fuzzyGlobalData.changeToFuzzyList();
					
					// Resets defaults and sends INIT before the maps take the new data.
					cleanProcess(packagename, fuzzyGlobalData);
										
					
					mAllAppHashMap.put(packagename, fuzzyGlobalData);
					mAllDefAppLists.put(packagename, tmp);

					// 应用在xiri安装之后才安装时显示提示
					long xiriInstallTime = XiriUtil.getInstallTime(
							mContext.getPackageName(), mContext);
					long currAppInstallTime = XiriUtil.getInstallTime(
							packagename, mContext);
					if (xiriInstallTime < currAppInstallTime) {
						if (hasLauncherIcon(packagename, mContext)) {
							Xiri.getInstance().showHoverTip(packagename, FuzzyAppScanner.INSTALL_HOVER_TIP);
						}
					}

				} catch (Exception e) {
					MyLog.logD(TAG, "Exception here is " + e.getMessage());
				}
			}

		}

	}

	// app install 之后的延时message
	private Handler mHandler = new Handler() {
		// The Handler is created while the scanner is constructed, so it runs on the looper of the
		// thread that first calls getInstance.
		public void handleMessage(Message msg) {
			// obj has to be the package name passed by notifyAppChange.
			String pkgname = msg.obj.toString().trim();
			switch (msg.what) {
			case INSTALL_HOVER_TIP:

				Log.d(TAG, "INSTALL_HOVER_TIP");

				if (Xiri.getInstance() == null) {
					Log.d(TAG, "Xiri.getInstance() == null");
				} else {
					// After the delay, the tip is shown only if Xiri has no plugin for the package
					// and it has a launcher activity.
					if (!Xiri.getInstance().hasPlugin(pkgname)
							&& hasLauncherIcon(pkgname, mContext)) {
						Xiri.getInstance().showHoverTip(pkgname, 0);
					}

				}

				break;
			default:
				break;
			}
		}
	};

	/**
	 * Updates the maps for one package from a package broadcast; install picks between adding the
	 * package's entries and removing them.
	 */
	public synchronized void notifyAppChange(Intent intent, boolean install) {

		// Drops the 8 characters of the "package:" prefix, so "package:com.a.b" gives "com.a.b".
		String packageName = intent.getDataString().trim().substring(8);
		
		PackageManager mPackageManager = mContext.getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mainIntent.setPackage(packageName);
		// setPackage limits the query to this package's launcher activities.
		List<ResolveInfo> ra = mPackageManager.queryIntentActivities(mainIntent, 0);
		List<ActivityInfo> packages = new ArrayList<ActivityInfo>();
		for(int i=0;i<ra.size();i++){
			packages.add(ra.get(i).activityInfo);
		}
		// Launch entries are dropped only on removal once the package has no launcher activity
		// left.
		if (packages.size() == 0 && install == false) {
					
			System.out.println("startttttttttt");
			System.out.println("packageName is " + packageName);
			System.out.println("mAllAppHashMapForApp is " + mAllAppHashMapFor);
			
			List<String> activityName = mAllAppHashMapForApp.remove(packageName);
			if (activityName != null) {
				for (int i = 0; i < activityName.size(); i++) {
					System.out.println("有应用删除.." + packageName + " activityname " + activityName.get(i));
					mAllAppHashMapForAppLaunch.remove(activityName.get(i));
				}
			}
			
			
		} 
			
			System.out.println("The size of pacakges size is " + packages.size());
			
			// Entries are added only on install, one per launcher activity.
			for (int i = 0; i < packages.size(); i++) {
				ActivityInfo mAPP = packages.get(i);
				String activityName = mAPP.loadLabel(mContext.getPackageManager()).toString();
				String pkgName = mAPP.applicationInfo.packageName;
				Intent appIntent = mContext.getPackageManager().getLaunchIntentForPackage(pkgName);
				if (install) {
					System.out.println("有应用安装  " + activityName);
					addLaunchEntry(pkgName, activityName, appIntent);
				}
			}
			
			String appName = "";
			
			try {
				// If the package cannot be found, appName stays empty and the label-keyed removals
				// below go by the package name instead.
				ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(packageName,PackageManager.GET_META_DATA);
				appName = info.loadLabel(mContext.getPackageManager()).toString();
				if (install) {
					mAllAppHashMapFor.put(appName, packageName);
				} else {
					mAllAppHashMapFor.remove(appName);
				}
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}
		
			// An install with no launcher activity falls to the else branch and is removed from
			// the app list.
			if(install&&packages.size()!=0){
				updateAppList(appName,packageName,true);
			}else{
				updateAppList(null,packageName,false);
			}

			Log.d(TAG, "Package " + packageName + "   " + appName
					+ "  changed " + install);
			if (install) {

				try {
					// A missing asset throws IOException, which schedules the delayed hover-tip
					// check instead.
					InputStream istream = mContext.createPackageContext(
							packageName, Context.CONTEXT_IGNORE_SECURITY)
							.getAssets().open("global.xiri");
					if (istream != null) {
						BufferedReader d = new BufferedReader(
								new InputStreamReader(istream));
						StringBuffer sb = new StringBuffer();
						String str = null;
						// Lines are joined with no separators, as in init.
						while ((str = d.readLine()) != null) {
							sb.append(str);
						}
						d.close();
						String apkjson = null; // global.xiri 具体内容
						apkjson = XiriUtil.isFileSignatureed(mContext,
								sb.toString());

						// A failed check still schedules the delayed tip, but returns before
						// storing text, tokens or data.
						if (apkjson.isEmpty()) {
							Log.d("VERSION", "签名失败");
							mHandler.sendMessageDelayed(mHandler.obtainMessage(
									INSTALL_HOVER_TIP, packageName), 2000);
							return;
						}

						// 检查签名成功
						if (hasLauncherIcon(packageName, mContext)) {
							Xiri.getInstance().showHoverTip(packageName, INSTALL_HOVER_TIP);
						}

						// Committed at once, unlike init, which commits once after its loop.
						mSp.edit().putString(packageName, apkjson).commit();

						List<String> tmp = new ArrayList<String>();

						// Same token scan as in init; see the example there.
						for (int i = 0; i < mSemanticList.size(); i++) {
							if (apkjson.contains(mSemanticList.get(i))) {
								if (mSemanticList.get(i).equals(P_SEMANTIC_CHAT)) {
									Matcher matcher = chatPattern.matcher(apkjson);
									System.out.println("The apkjson is "
											+ apkjson);
									while (matcher.find()) {
										if (!tmp.contains(matcher.group())) {
											tmp.add(matcher.group());			         				    // 将解出来的内容加入列表
										}
									}
								} else if (mSemanticList.get(i).equals(P_SEMANTIC_TOPIC)) {
									Matcher matcher = topicPattern.matcher(apkjson);
									System.out.println("The apkjson is "+ apkjson);
									while (matcher.find()) {
										if (!tmp.contains(matcher.group())) {
											tmp.add(matcher.group());		// 将解出来的内容加入列表
										}
									}
								} else {
									tmp.add(mSemanticList.get(i)); 			// 语义列表直接加入
								}

							}

						}

						Log.d(TAG, "tmp " + tmp.toString());

						try {

							FuzzyGlobalData fuzzyGlobalData = new FuzzyGlobalData(
									apkjson,
									getFuzzyGlobalDataListener(packageName));
							fuzzyGlobalData.changeToFuzzyList();
							// Resets defaults and sends INIT before the new data goes into the
							// maps.
							cleanProcess(packageName, fuzzyGlobalData);
							mAllAppHashMap.put(packageName, fuzzyGlobalData);
							mAllDefAppLists.put(packageName, tmp);
							System.out.println("mAllAppHashMap "
									+ mAllAppHashMap.toString());
							System.out.println("mAllDefAppLists "
									+ mAllDefAppLists.toString());

						} catch (Exception e) {

						}

					}
				} catch (PackageManager.NameNotFoundException e) {

				} catch (IOException e) {
					// Fires INSTALL_HOVER_TIP after 2000 ms with the package name as obj.
					mHandler.sendMessageDelayed(mHandler.obtainMessage(
							INSTALL_HOVER_TIP, packageName), 2000);
				}
			} else {
				// Removal clears stored channel lists, this package's defaults and its preference
				// text.
				UploadChannelManager uploadChannelManager = new UploadChannelManager(mContext);
				uploadChannelManager.clearTVLiveChannels(packageName);
				uploadChannelManager.clearTVBackChannels(packageName);
				
				MultiSelectManager.getInstance(mContext).removeDef(packageName);
				mSp.edit().remove(packageName).commit();

				// appName is empty when the label lookup failed, so nothing is removed by label
				// here.
				if (!appName.isEmpty()) {
					mAllAppHashMapForAppLaunch.remove(appName);
					mAllAppHashMapFor.remove(appName);
				}
				// Removes every label that maps to this package, through the values view, e.g.
				// {"A"→"p", "B"→"p"} loses both.
				mAllAppHashMapFor.values().removeAll(Collections.singleton(packageName));

				// The token list is removed only when parsed data existed for the package.
				if (mAllAppHashMap.containsKey(packageName)) {
					mAllAppHashMap.remove(packageName);
					mAllDefAppLists.remove(packageName);
				}
			}
		
	}

	/**
	 * Clears MultiSelectManager defaults that the new package could claim and then sends the
	 * package an INIT service intent with its app name, id and fields.
	 */
	private void cleanProcess(String packageName,
			FuzzyGlobalData fuzzyGlobalData) {

		// Default words declared in the package's text; only those MultiSelectManager already
		// holds are reset.
		List<String> lists = fuzzyGlobalData.getmDefList();

		Log.d(TAG, "lists " + lists.toString());

		for (int i = 0; i < lists.size(); i++) {
			Log.d(TAG,
					"app install defword "
							+ lists.get(i)
							+ " is ContainDef "
							+ MultiSelectManager.getInstance(mContext)
									.isContainDef(lists.get(i)));
			if (MultiSelectManager.getInstance(mContext).isContainDef(
					lists.get(i))) {
				MultiSelectManager.getInstance(mContext).setDefaultApp("",
						lists.get(i));
			}
		}

		// Each flag set while parsing resets the default for its fixed category name.
		if (fuzzyGlobalData.mHaveVideo) {
			Log.d(TAG, "app install defword tvback is ContainDef ");
			MultiSelectManager.getInstance(mContext).setDefaultApp("",
					"_video");
		}

		if (fuzzyGlobalData.mHaveTV) {
			Log.d(TAG, "app install defword tvlive is ContainDef ");
			MultiSelectManager.getInstance(mContext).setDefaultApp("",
					"_tv_live");
		}

		if (fuzzyGlobalData.mHaveAppStore) {
			Log.d(TAG, "app install defword appstore is ContainDef ");
			MultiSelectManager.getInstance(mContext).setDefaultApp("",
					"_appstore");
		}

		if (fuzzyGlobalData.mHaveTvBack) {
			Log.d(TAG, "app install defword _tv_back is ContainDef ");
			MultiSelectManager.getInstance(mContext).setDefaultApp("",
					"_tv_back");
		}

		// Sent only to this package by setPackage; unlike the INIT from init, it carries the
		// "fields" list.
		Intent in = new Intent();
		in.setAction("com.iflytek.xiri2.app.NOTIFY");

		in.putExtra("_action", "INIT");
		in.putExtra("appname", fuzzyGlobalData.getAppname());
		in.putExtra("appid", fuzzyGlobalData.getAppid());

		in.putStringArrayListExtra("fields", fuzzyGlobalData.getFields());
		in.setPackage(packageName);

		mContext.startService(in);
		
		Log.d(TAG, "INIT start service here " + Uri.decode(in.toURI()));
	}

	/**
	 * Builds the listener used by the notify paths; its callbacks reset MultiSelectManager
	 * defaults for video, live TV and TV back.
	 */
	private FuzzyGlobalData.FuzzyGlobalDataListener getFuzzyGlobalDataListener(
			final String packageName) {

		return new FuzzyGlobalData.FuzzyGlobalDataListener() {

			@Override
			public void onVideoSearched(String video, String appName,
					String appId) {
				MultiSelectManager.getInstance(mContext).setDefaultApp("",
						"_video");

			}

			@Override
			public void onTvSearched(String appName, String appId) {
				MultiSelectManager.getInstance(mContext).setDefaultApp("",
						"_tv_live");

			}

			@Override
			public void onTvBackSearched(String appName, String appId) {
				MultiSelectManager.getInstance(mContext).setDefaultApp("",
						"_tv_back");
				// The replay channel request carries Constants.getConfig() and the appId reported
				// for the package.
				TVBackManager.getChannelList(mContext,
						"http://tv.example/v3/replaychannels/?config="
								+ Constants.getConfig() + "&appid=" + appId);

			}

			// No action for these two callbacks.
			@Override
			public void onAppStoreSearched(String appName, String appId) {

			}

			@Override
			public void onVoiceKeySearched() {

			}
		};

	}

	/**
	 * Returns one entry per package with parsed data, each holding whatever getLsopenResult gives
	 * for rawText; no entry is filtered out by its result.
	 */
	public List<GloblePackageLsOpen> getAllLsOpenList(String rawText) {

		MyLog.logD("MHPP", "FuzzyAppScanner:start getAllLsOpenList");

		List<GloblePackageLsOpen> list = new ArrayList<GloblePackageLsOpen>();
		for (int i = 0; i < mAllAppHashMap.keySet().size(); i++) {

			GloblePackageLsOpen globlePackageLs = new GloblePackageLsOpen();
			// The key set is turned into an array on each pass, as in getBestApp.
			String packageName = (String) mAllAppHashMap.keySet().toArray()[i];

			FuzzyGlobalData localDataStruct = mAllAppHashMap.get(packageName);
			if (localDataStruct != null) {
				String lsOpenRes = localDataStruct.getLsopenResult(rawText);
				globlePackageLs.packageName = packageName;
				globlePackageLs.lsOpenResult = lsOpenRes;

				MyLog.logD("MHPP", "FuzzyAppScanner:Globle lsOpenRes " + i + ":"
						+ lsOpenRes);

				list.add(globlePackageLs);
			}

		}

		return list;

	}

	/**
	 * Inner non-static class, so a new instance needs an enclosing FuzzyAppScanner; it only pairs
	 * a package with its result.
	 */
	public class GloblePackageLsOpen {
		public String packageName;
		public String lsOpenResult;
	}

	/**
	 * Returns the same entry as getLocalDataFromPackageName, without logging.
	 */
	public FuzzyGlobalData getFuzzyGlobleData(String packageName) {

		return mAllAppHashMap.get(packageName);

	}

	/**
	 * Queries every launcher activity on the device and returns true at the first one in pkg.
	 */
	private boolean hasLauncherIcon(String pkg, Context ctx) {
		PackageManager mPackageManager = ctx.getPackageManager();
		// 查询出应用列表信息--------------------------------
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> ra = mPackageManager.queryIntentActivities(
				mainIntent, 0);
		for (int i = 0; i < ra.size(); i++) {
			if (ra.get(i).activityInfo.packageName.equals(pkg)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the package keys under lock, so the caller gets its own list and no view of the
	 * shared map.
	 */
	public static ArrayList<String> getAppInstallList() {

		ArrayList<String> packages = null;

		if (mAppListMap != null) {

			packages = new ArrayList<String>();
			synchronized (lock) {

				for (String key : mAppListMap.keySet()) {
					packages.add(key);
				}

			}

		}

		return packages;

	}
}

/*
 * Picks which installed or recommended app should handle a spoken request for a category,
 * optionally narrowed to certain argument fields. onMultiAppSelectViewShow collects the locally
 * registered apps from NlpManager and the recommended apps from RecommendProcess, and filters each
 * list by the fields FuzzyGlobalData reports. It then either reports a result through IDOListener
 * or hands the candidates to an IViewListener taken from IMulti so the user can choose.
 * Default-app choices and last-selection times are kept in the "APP_SELECTOR" shared preferences,
 * keyed by category and by category plus "_select_time". Context, preferences and editor sit in
 * static fields that getInstance refreshes, so getInstance must run before any other call.
 */
package com.iflytek.xiri.app.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.iflytek.xiri.Constants;
import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.app.scanner.FuzzyAppScanner;
import com.iflytek.xiri.app.scanner.FuzzyGlobalData;
import com.iflytek.xiri.custom.IMulti;
import com.iflytek.xiri.nlp.NlpManager;
import com.iflytek.xiri.recommend.Downloader;
import com.iflytek.xiri.recommend.RecommendData;
import com.iflytek.xiri.recommend.RecommendProcess;
import com.iflytek.xiri.utility.Collector;
import com.iflytek.xiri.utility.XiriUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class MultiSelectManager {

	/**
	 * Chooser UI. onSelectApp receives the local candidates, the recommended candidates (or null),
	 * a callback for the user's pick, and the category's last selection time read from the
	 * preferences.
	 */
	public interface IViewListener{
		boolean isShow();

		void onSelectApp(Context context, List<String> appsList, List<String> recommandList, IMultiAppListener lsner,long time);

		void dismiss();
	}

	/**
	 * Callbacks from the chooser. Every implementation in this class downloads a picked
	 * recommendation, forwards a normal pick to IDOListener.onDo, and for a "default" checkbox
	 * pick first stores the package as the category's default.
	 */
	public interface IMultiAppListener {
		void onNormalAppSelect(String packageName);

		void onDefaultCheckBoxSelect(String packageName);

		void onNothingSelect();

		void onRecommandAppSelect(RecommendData.RecmdAppData recmdAppData);
	}

	/**
	 * Outcomes reported to the caller of onMultiAppSelectViewShow.
	 */
	public interface IDOListener {
		/**
		 * no app supports the category
		 */
		void onNothingSupport();

		/**
		 * not support the argus
		 * 
		 * @param fields the fields that are supported
		 */
		void onArgusNotSupport(List<String> fields);
		/**
		 * call when a app been selected
		 * @param packageName pkg name to do
		 */
		void onDo(String packageName);
	}

	private final static String TAG = MultiSelectManager.class.getSimpleName();
	private static MultiSelectManager mMultiSelectManager = null;
	/**
	 * Overwritten by every getInstance call, so the most recent caller's context is used
	 * everywhere.
	 */
	private static Context mContext;
	/**
	 * getInstance resets this to false, so setIsAppStore must be chained after getInstance for
	 * each request that needs it.
	 */
	private static boolean isAppStore = false;
	private static IViewListener  appChose;
	/**
	 * Set to true only when a call reaches the chooser path, including when in-game feedback is
	 * given instead of showing the view.
	 */
	private boolean mIsShowMulti = false;
	/**
	 * Written by canCurrentAppProcess and read right after it by onMultiAppSelectViewShow.
	 */
	private String currentPackage = "";
	/**
	 * Cleared whenever onNothingSupport or onArgusNotSupport is reported; read through isSupport.
	 */
	private boolean support = true;
	/**
	 * Evaluated when the singleton is constructed, which works because getInstance assigns
	 * mContext before calling the constructor; the list is then kept for the singleton's lifetime.
	 */
	private List<String> mLauncherClassNames = getLauncherClass(mContext);

	public final static String APPSTORE = "_appstore";
	public final static String VIDEO = "_video";
	public final static String TV_LIVE = "_tv_live";
	public final static String TV_BACK = "_tv_back";
	public final static String VOICE_KEY = "_voicekey";

	private static SharedPreferences mPreference;
	private static SharedPreferences.Editor mEditor;

	public final static String XIUKONGPKG = "com.zbmv";

	public static MultiSelectManager getInstance(Context context) {
		mContext = context;
		if (mMultiSelectManager == null) {
			mMultiSelectManager = new MultiSelectManager();
		}
		// Preferences are opened with multi-process and world-readable modes on every call, and a
		// fresh editor replaces the old one.
		mPreference = context.getSharedPreferences("APP_SELECTOR",
				Context.MODE_MULTI_PROCESS | Context.MODE_WORLD_READABLE);
		mEditor = mPreference.edit();
		isAppStore = false;
		return mMultiSelectManager;

	}

	private MultiSelectManager() {
		
	}

	private List<String> getRegisterAppListFromPreference(String category) {
		List<String> lists = NlpManager.getInstance(mContext).getAppToProcessFocus(category);
		Log.d(TAG, "根据category 获取本地能处理该category的app " + lists.toString());

		return lists;

	}

	// 判断是否当前的正在运行的app是否可以满足要求。
	protected boolean canCurrentAppProcess(List<String> supportList) {
		// 先判断顶层，再判断当前
		if(!"".equals(Xiri.getInstance().getTopPkgName())){
			// A non-empty top package from Xiri takes priority; otherwise TopActivityManager
			// supplies it.
			currentPackage = Xiri.getInstance().getTopPkgName();
		}else{
			currentPackage = TopActivityManager.getInstance(mContext).getTopActivityPkgName();
		}
	
		// The class always comes from TopActivityManager, even when the package came from Xiri.
		String currentclass = TopActivityManager.getInstance(mContext).getTopActivityClsName();
		
		// True only when the current package is in supportList and the top class is not a home
		// activity. For example, with supportList ["a"] and current package "a" showing a class
		// listed in mLauncherClassNames, the result is false.
		if (!currentPackage.isEmpty() && supportList != null) {
			Log.d(TAG, "getTopActivity package is " + currentPackage + " currentclass is "+currentclass+" and supportlist is " + supportList.toString());
			if (supportList.contains(currentPackage)) {
				
				//判断当前activity是否是home 是 则不满足
				if(mLauncherClassNames != null && mLauncherClassNames.contains(currentclass)){
					return false;
				}else{
					return true;
				}
			}
			
		} else {
			return false;
		}

		return false;
	}
	 /**
	  * Collects the class names of all activities that answer ACTION_MAIN with CATEGORY_HOME, then
	  * adds one fixed home activity class when its package is installed and the class is not
	  * already listed.
	  */
	 private List<String> getLauncherClass(Context context) {
		 String hivepkgname = "com.hiveview.tv";
		 String hiveClass = "com.hiveview.tv.activity.HomeActivity";
	        final List<String> classNames = new ArrayList<String>();

	        final PackageManager packageManager = context.getPackageManager();
	        final Intent intent = new Intent(Intent.ACTION_MAIN);
	        intent.addCategory(Intent.CATEGORY_HOME);
	        final List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	        for (final ResolveInfo resolveInfo : resolveInfos) {
	            if (resolveInfo.activityInfo != null) {
	            		Log.d(TAG, "resolveInfo.activityInfo.name=" + resolveInfo.activityInfo.name);
	            		classNames.add(resolveInfo.activityInfo.name);
	            }
	        }
	        if (!(classNames.contains(hiveClass)) && XiriUtil.apkInstalled(context, hivepkgname)) {
	        	
	        	classNames.add(hiveClass);
	        }
	        
	        return classNames;
	    }

	/**
	 * 判断本地或推荐中是否有app支持这个category
	 * 
	 * @param category
	 */
	public boolean queryAppSupportCategory(String category) {
		// True when either the local list or the recommended list is non-empty; the recommended
		// list is fetched even when the local one already decides the answer.
		List<String> list = NlpManager.getInstance(mContext).getAppToProcessFocus(
				category);
		List<String> listRecmd = RecommendProcess.getInstance(mContext)
				.getDataByCategory(category);
		if (list == null || list.size() == 0) { // 本地能处理该category的app为空
			Log.d(TAG, "本地没有应用支持category " + category);
			if (listRecmd == null || listRecmd.size() == 0) { // 推荐能处理该category的app为空
				Log.d(TAG, "推荐没有应用支持category " + category);
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * 判断本地是否有app能处理该category下的这些argus
	 * @param category
	 * @param mRecognData
	 */
	public boolean queryAppSupportArgus(String category,
			List<String> mRecognData) {
		// Returns true at the first local app that passes canAppProcessArgus; a null or empty list
		// yields false.
		List<String> list = NlpManager.getInstance(mContext).getAppToProcessFocus(
				category);
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {		
				boolean flag = canAppProcessArgus(list.get(i), mRecognData);
				if(flag){
					return true;
				}
			}
			return false;
		} else {
			return false;
		}

	}

	/**
	 * A package with no scanner data gives null here, which the private overload turns into false.
	 */
	public boolean canAppProcessArgus(String packageName,
			List<String> arguements) {
		FuzzyGlobalData globaldata =  FuzzyAppScanner.getInstance(mContext).getLocalDataFromPackageName(packageName);
		
		return canAppProcessArgus(globaldata, arguements);
	}
	/**
	 * Rules: null data gives false; in "intent" mode every argument must be among the fields; any
	 * other mode, or null arguments, accepts all. Example: fields [name, episode] with arguments
	 * [name] gives true, while arguments [name, year] give false.
	 */
	private boolean canAppProcessArgus(FuzzyGlobalData globaldata, List<String> arguements) {
		
		boolean canAppProcess = false;
		if (globaldata!=null) {

			globaldata.changeToFuzzyList();
			ArrayList<String> supportList = globaldata.getFields();
			Log.d(TAG, "当前包名支持的argus是 " + supportList.toString());
			
			if (globaldata.getmMode().equals("intent") && arguements != null) { // intent类型
																// 则判断是否包含
																// 否则 全支持
				for (int i = 0; i < arguements.size(); i++) {
					if (!supportList.contains(arguements.get(i))) {
						return canAppProcess;
					}
				}
			}
		
			canAppProcess = true;
		}

		return canAppProcess;
	}
	
	
	/**
	 * With null argus, the same applist object is returned, so later removals from the result also
	 * change the caller's list. Otherwise a new list is built that keeps applist's order.
	 */
	private List<String> getAppToProcessTheseArgus(List<String> applist, List<String> argus) {
		if (argus != null) {
			Log.d(TAG, "从applist中 " + applist.toString() + "进一步获取可以处理argus的 " + argus.toString()
					+ "app ");
			List<String> lists = new ArrayList<String>();
			for (int i = 0; i < applist.size(); i++) {
				if (canAppProcessArgus(applist.get(i), argus)) {
					lists.add(applist.get(i));
				}
			}
			applist = lists;
			Log.d(TAG, "最终获取的支持argus的lists  是 " + applist.toString());
		}
		return applist;
	}

	/**
	 * Returns this so it can be chained after getInstance.
	 */
	public MultiSelectManager setIsAppStore(boolean isappStore) {
		isAppStore = isappStore;
		return this;
	}

	/**
	 * Does nothing and reports nothing when IMulti has no listener. The first branch serves a
	 * foreground app that is registered for the category; the second builds candidates from local
	 * and recommended apps.
	 */
	public void onMultiAppSelectViewShow(String category,
			final IDOListener lsner,  List<String> argus) {
		mIsShowMulti = false;
		if(IMulti.getInstance().getiMultiListener() == null){
			return;
		}
		appChose = IMulti.getInstance().getiMultiListener().onInit(isAppStore);
			
		support = true;
		
		 String packageName = getDefaultAppFromPreference(category);
		 Log.d(TAG, "默认应用是"+packageName);
		
		List<String> supportAppList = getRegisterAppListFromPreference(category);
		Log.d(TAG, "支持该category " + category + " 的应用是： " + supportAppList.toString());
		support = true;
		if(canCurrentAppProcess(supportAppList)){
			Log.d(TAG, "当前的应用可以支持这些category " + category);
			// The foreground app also accepts the fields, so it handles the request directly.
			if(canAppProcessArgus(currentPackage, argus)){
				lsner.onDo(currentPackage);
			}else{
				if(supportAppList == null || supportAppList.size() == 0){
					lsner.onNothingSupport();
					support = false;
				}else{
					// Candidates that accept the fields, ordered by most recent update first.
					List<String> appToProcessArgus = getAppToProcessTheseArgus(supportAppList, argus);
					Collections.sort(appToProcessArgus, new ComparatorList());
					List<String> supportFields = null;
					// With exactly one registered app, its fields are kept so onArgusNotSupport
					// can tell the user which fields exist.
					if(supportAppList.size() == 1){
						String supportPackageName = supportAppList.get(0);
						FuzzyGlobalData fuzzyGlobalData = FuzzyAppScanner.getInstance(mContext).getLocalDataFromPackageName(supportPackageName);
						supportFields = fuzzyGlobalData == null ? null : fuzzyGlobalData.getFields();
					}
					if(appToProcessArgus == null || appToProcessArgus.size() == 0){
						if(supportFields == null){
							lsner.onNothingSupport();
							support = false;
						}else{
							lsner.onArgusNotSupport(supportFields);
							support = false;
						}
					}else{
						// This fixed package wins whenever it survives the field filter.
						if(appToProcessArgus.contains(XIUKONGPKG)){
							lsner.onDo(XIUKONGPKG);
						}
						else{
							// The current app's fields are reported through onArgusNotSupport, and
							// the chooser is still shown afterwards, so the listener may get
							// onArgusNotSupport and later onDo for the same request.
							FuzzyGlobalData fuzzyGlobalData = FuzzyAppScanner.getInstance(mContext).getLocalDataFromPackageName(currentPackage);
				
							List<String> currentFieldsTmp =  fuzzyGlobalData == null ? null : fuzzyGlobalData.getFields();
							if(currentFieldsTmp!=null){
								lsner.onArgusNotSupport(currentFieldsTmp);
								support = false;
							}
							Collector.getInstance(mContext).countView("MultiSelectView");
							mIsShowMulti = true;
							
							// Scene status 1 is treated as in-game: exit tips are spoken instead
							// of showing the chooser.
							int sStatus = NlpManager.getInstance(mContext).getSceneStatus();
							boolean isInGame = (sStatus == 1) ? true : false;
							if (isInGame) { // 游戏状态
								Xiri.getInstance().feedback(NlpManager.getInstance(mContext)
										.getExitTips(sStatus),
										2);
								
							}else{
								// No recommendations are offered in this branch, and unlike the
								// other two chooser calls, no new selection time is recorded
								// afterwards.
								appChose.onSelectApp(mContext, appToProcessArgus, null, new IMultiAppListener() {
									
									@Override
									public void onRecommandAppSelect(com.iflytek.xiri.recommend.RecommendData.RecmdAppData recmdAppData) {
										Downloader.getInstance(mContext).download(recmdAppData);
										System.out.println("点击推荐应用下载 "
												+ recmdAppData.getNameString() + " url "
												+ recmdAppData.getInstalldata().getUrlString());
										
									}
									
									@Override
									public void onNothingSelect() {
										
									}
									
									@Override
									public void onNormalAppSelect(String packageName) {
										lsner.onDo(packageName);
									}
									
									@Override
									public void onDefaultCheckBoxSelect(String packageName) {
										setDefaultApp(packageName, category);
										lsner.onDo(packageName);
									}
								}, Long.parseLong(mPreference.getString(category+"_select_time", "0")));
							}
						}
					}	
				}
			}
		}else{
			Log.d(TAG, "当前应用不支持 ");
			
			// Recommended packages whose declared fields accept argus.
			List<String> recommandList = getRecommandList(category, argus);
			List<String> appToProcessArgus = getAppToProcessTheseArgus(supportAppList, argus);
			// The loop walks a copy of the recommendations, so removing one does not skip the next.
			List<String> recommandListTmp = new ArrayList<String>(recommandList);
			// This is the same list object as appToProcessArgus, not a copy, so its size shrinks
			// as removals happen during the loop.
			List<String> appToProcessArgusTmp = appToProcessArgus;
			for(int i=0;i<recommandListTmp.size();i++){
				if(appToProcessArgusTmp.contains(recommandListTmp.get(i))){
					// For a package that is both a local candidate and a recommendation, version
					// codes decide. A recommended 12 against a local 10 drops the local entry so
					// the newer one is offered for download; a local 12 against a recommended 10
					// drops the recommendation. When the versions are equal, each side has one
					// entry, and the request is not in app-store mode, the installed package runs
					// at once.
					int recmdVersionCode = RecommendProcess.getInstance(mContext).getRecmdAppDataByPackageName(recommandListTmp.get(i)).getVersionCode();
					Log.d(TAG, "local package is " + recommandListTmp.get(i));
					// Returns 0 when the package is not installed.
					int localVersionCode = getVersionCode(recommandListTmp.get(i));
					Log.d(TAG, "recmdVersionCode is " + recmdVersionCode + " and localVersionCode is " + localVersionCode);
					Log.d(TAG, "appToProcessArgus before is " + appToProcessArgus.toString());
					Log.d(TAG, "recommandList before is " + recommandList.toString());
					if(!isAppStore && recommandListTmp.size() == 1 && recmdVersionCode == localVersionCode && appToProcessArgusTmp.size()==1){
						lsner.onDo(recommandListTmp.get(i));
						return;
					}else if(recmdVersionCode >= localVersionCode){
						appToProcessArgus.remove(recommandListTmp.get(i));
					}else{
						recommandList.remove(recommandListTmp.get(i));
					}
					Log.d(TAG, "appToProcessArgus after is " + appToProcessArgus.toString());
					Log.d(TAG, "recommandList after is " + recommandList.toString());
				}
			}
			// Fixed package preference again, now checked after the version merge.
			if((appToProcessArgus != null && appToProcessArgus.size() > 0) && appToProcessArgus.contains(XIUKONGPKG)){
				lsner.onDo(XIUKONGPKG);
			}else if ((supportAppList == null || supportAppList.size() == 0)   &&  (recommandList == null || recommandList.size() == 0)) {
				
				// Nothing is registered locally and no recommendation accepts the fields.
				lsner.onNothingSupport();
				support = false;
			} else {
				if(appToProcessArgus != null && appToProcessArgus.size() > 0){
					// Counts candidates whose channel list contains this device's channel,
					// stopping at two. Exactly one match runs directly: for [a, b, c] where only b
					// lists the channel, onDo(b) is called. The scan also stops at the first
					// package without scanner data.
					int supportChannel = 0;
					String supportChannelPkgname = "";
					for(String pkgname : appToProcessArgusTmp){
						FuzzyGlobalData global = FuzzyAppScanner.getInstance(mContext).getFuzzyGlobleData(pkgname);
						if(global == null){
							break;
						}
						List<String> list = global.getChannel();
						if(list!=null && list.size()>0 && list.contains(Constants.getChannel(mContext))){
							supportChannelPkgname = pkgname;
							supportChannel ++;
							if(supportChannel == 2) break;
						}
					}
					if(supportChannel == 1){
						lsner.onDo(supportChannelPkgname);
						return;
					}
					
				}
				// Orders by last update time, newest first; packages whose info cannot be read
				// compare as 1.
				Collections.sort(appToProcessArgus, new ComparatorList());
				
				if ((appToProcessArgus == null || appToProcessArgus.size() == 0)   &&  (recommandList == null || recommandList.size() == 0)) {
					
					lsner.onNothingSupport();
					support = false;
				} else {
					// A single local candidate with no recommendation runs directly, except in
					// app-store mode, where the chooser is still shown.
					if(appToProcessArgus.size() == 1 && (recommandList == null || recommandList.size() == 0)){
						if(!isAppStore){
							lsner.onDo(appToProcessArgus.get(0));
						}
						else{
							mIsShowMulti = true;
							Collector.getInstance(mContext).countView("MultiSelectView");
							int sStatus = NlpManager.getInstance(mContext).getSceneStatus();
							boolean isInGame = (sStatus == 1) ? true : false;
							if (isInGame) { // 游戏状态
								Xiri.getInstance().feedback(NlpManager.getInstance(mContext)
										.getExitTips(sStatus),
										2);
								
							}else{
								appChose.onSelectApp(mContext, appToProcessArgus, recommandList, new IMultiAppListener() {
									
									@Override
									public void onRecommandAppSelect(com.iflytek.xiri.recommend.RecommendData.RecmdAppData recmdAppData) {
										Downloader.getInstance(mContext).download(recmdAppData);
										System.out.println("点击推荐应用下载 "
												+ recmdAppData.getNameString() + " url "
												+ recmdAppData.getInstalldata().getUrlString());
										
									}
									
									@Override
									public void onNothingSelect() {
										
									}
									
									@Override
									public void onNormalAppSelect(String packageName) {
										lsner.onDo(packageName);
									}
									
									@Override
									public void onDefaultCheckBoxSelect(String packageName) {
										setDefaultApp(packageName, category);
										lsner.onDo(packageName);
									}
								}, Long.parseLong(mPreference.getString(category+"_select_time", "0")));
								
								// Stores the current time as the category's selection time, which
								// is passed to the next chooser shown for this category.
								setTime(category, System.currentTimeMillis());
							}
						}
						
					}else{
						// Several candidates, or some recommendations: the chooser shows both
						// lists.
						mIsShowMulti = true;
						Collector.getInstance(mContext).countView("MultiSelectView");
						int sStatus = NlpManager.getInstance(mContext).getSceneStatus();
						boolean isInGame = (sStatus == 1) ? true : false;
						if (isInGame) { // 游戏状态
							Xiri.getInstance().feedback(NlpManager.getInstance(mContext)
									.getExitTips(sStatus),
									2);
							
						}else{
							appChose.onSelectApp(mContext, appToProcessArgus, recommandList, new IMultiAppListener() {
							
							@Override
							public void onRecommandAppSelect(com.iflytek.xiri.recommend.RecommendData.RecmdAppData recmdAppData) {
								Downloader.getInstance(mContext).download(recmdAppData);
								System.out.println("点击推荐应用下载 "
										+ recmdAppData.getNameString() + " url "
										+ recmdAppData.getInstalldata().getUrlString());
								
							}
							
							@Override
							public void onNothingSelect() {
								
							}
							
							@Override
							public void onNormalAppSelect(String packageName) {
								lsner.onDo(packageName);
							}
							
							@Override
							public void onDefaultCheckBoxSelect(String packageName) {
								setDefaultApp(packageName, category);
								lsner.onDo(packageName);
							}
						}, Long.parseLong(mPreference.getString(category+"_select_time", "0")));
						
						setTime(category, System.currentTimeMillis());
						}
					}
				}
			}
		}
	}
	/**
	 * Reflects the most recent onMultiAppSelectViewShow, which starts by setting it to true.
	 */
	public boolean isSupport(){
		return support;
	}
	
	/**
	 * Falls back to 0 when the package is not installed, which makes any positive recommended
	 * version count as newer.
	 */
	public int getVersionCode(String packageName) {
		int localVersionCode = 0;
		PackageManager packageManager = mContext.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			localVersionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return localVersionCode;
	}


	/**
	 * Builds FuzzyGlobalData from each recommendation's global JSON string and keeps the ones that
	 * accept argus; a package whose JSON fails to parse is skipped. The result is a new list and
	 * never null.
	 */
	private List<String> getRecommandList(String category, List<String> argus) {
		List<String> recommandList = RecommendProcess.getInstance(mContext).getDataByCategory(category);
		List<String> recmdListProcessArgus = new ArrayList<String>();
		if (recommandList != null) {
			for (int i = 0; i < recommandList.size(); i++) {
				String packageName = recommandList.get(i);
				RecommendData.RecmdAppData recmdAppData = RecommendProcess.getInstance(mContext).getRecmdAppDataByPackageName(packageName);
				try {
					FuzzyGlobalData globalData = new FuzzyGlobalData(recmdAppData.getGlobal_xiriString(), null);
					boolean flag = canAppProcessArgus(globalData, argus);
					if (flag) {
						recmdListProcessArgus.add(packageName);
					}

				} catch (JSONException e) {

				}
			}
			Log.d(TAG, "recommandList " + recommandList.toString());
		}
		Log.d(TAG, "recmdListProcessArgus " + recmdListProcessArgus.toString());
		return recmdListProcessArgus;
	}
	
	/**
	 * An empty package name removes the category's default instead of storing it; commit writes it
	 * synchronously. The matching "_select_time" key is left unchanged.
	 */
	public void setDefaultApp(String packageName, String defWord) {
		System.out.println("setDefaultApp " + packageName + " defWord " + defWord);
		if(packageName.isEmpty()){
			mEditor.remove(defWord);
		}else{
			mEditor.putString(defWord, packageName);
		}
		mEditor.commit();
	}
	/**
	 * Stored as a decimal string because the readers call Long.parseLong on getString.
	 */
	public void setTime(String defWord,long time){
		mEditor.putString(defWord + "_select_time", "" + time);
		mEditor.commit();
	}
	public void removeTag(String category) {
		mEditor.remove(category);
		mEditor.commit();
	}

	/**
	 * Removes every category whose stored default equals packagename, together with its
	 * "_select_time" key.
	 */
	public void removeDef(String packagename) {
		Log.d(TAG, "remove def " + packagename);
		HashMap<String, String> map = (HashMap<String, String>) mPreference
				.getAll();
		Log.d(TAG, "map " + map.toString());
		for (int i = 0; i < map.keySet().size(); i++) {
			String defWord = (String) map.keySet().toArray()[i];
			String packageName = map.get(defWord);
			if (packagename.equals(packageName)) {
				mEditor.remove(defWord);
				mEditor.remove(defWord + "_select_time");
				mEditor.commit();
				Log.d(TAG, "remove apps " + defWord + " package " + packagename);
			}
		}
	}

	public HashMap<String, String> getPreferenceMap() {
		return (HashMap<String, String>) mPreference
				.getAll();
	}

	/**
	 * True when a non-empty default is stored under defWord.
	 */
	public boolean isContainDef(String defWord) {
		return !mPreference.getString(defWord, "").isEmpty();
	}

	/**
	 * Empty string when no default is stored.
	 */
	public String getDefaultAppFromPreference(String defWord) {
		return mPreference.getString(defWord, "");
	}
	
	public  boolean isShowMuliView(){
		return mIsShowMulti;
	}

	/**
	 * Sorts newer lastUpdateTime first; ties and lookup failures return 1.
	 */
	class ComparatorList  implements Comparator<String>{

		@Override
		public int compare(String lhs, String rhs) {
			long time1 =0;
			long time2 = 0;
			try {
				 time1 = mContext.getPackageManager().getPackageInfo(lhs,PackageManager.GET_UNINSTALLED_PACKAGES).lastUpdateTime;
				  time2 = mContext.getPackageManager().getPackageInfo(rhs,PackageManager.GET_UNINSTALLED_PACKAGES).lastUpdateTime;

				if(time1 > time2){
					return -1;
				}else{
					return 1;
				}
			} catch (Exception e) {
				return 1;
			}
			
			
		}
		
	}

}

package com.iflytek.xiri.app.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.iflytek.xiri.utility.Collector;
import com.iflytek.xiri.utility.MyLog;

import java.util.HashMap;

/**
 * Watches the packages the user asked a store to install (store search, recommendations): when
 * one of them is installed the install is counted and the watcher's callback, if any, runs.
 */
public class AppChangeCollector {
	private static final String TAG = "AppChangeCollector";
	private static AppChangeCollector mInstance = null;
	private Context mContext;
	private HashMap<String, Runnable> mWatched = new HashMap<String, Runnable>();
	private boolean mRegistered = false;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getData() == null) {
				return;
			}
			String pkg = intent.getData().getSchemeSpecificPart();
			if (!mWatched.containsKey(pkg)) {
				return;
			}
			MyLog.logD(TAG, "installed " + pkg);
			Runnable done = mWatched.remove(pkg);
			Collector.getInstance(mContext).countView("appInstalled");
			if (done != null) {
				done.run();
			}
		}
	};

	public static AppChangeCollector getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new AppChangeCollector(context.getApplicationContext());
		}
		return mInstance;
	}

	private AppChangeCollector(Context context) {
		mContext = context;
	}

	public void addInstallListener(String pkg) {
		addInstallListener(pkg, null);
	}

	public void addInstallListener(String pkg, Runnable onInstalled) {
		if (pkg == null || "".equals(pkg)) {
			return;
		}
		mWatched.put(pkg, onInstalled);
		if (!mRegistered) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			filter.addDataScheme("package");
			mContext.registerReceiver(mReceiver, filter);
			mRegistered = true;
		}
	}

	public void clearInstallListener() {
		mWatched.clear();
		if (mRegistered) {
			mContext.unregisterReceiver(mReceiver);
			mRegistered = false;
		}
	}
}

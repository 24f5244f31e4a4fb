/*
 * Polls the foreground activity once a second on a background thread and passes its package name
 * to every registered listener. The thread starts when the first getInstance call builds the
 * singleton. The two getters query the same top activity on demand. Listeners go into a
 * copy-on-write list, created lazily under the instance lock, so the polling loop can iterate
 * while registrations happen.
 */
package com.iflytek.xiri.app.manager;

import android.content.ComponentName;
import android.content.Context;

import com.iflytek.xiri.utility.XiriUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TopActivityManager {

	private static TopActivityManager mTopActivityManager;
	private volatile List<TopActivityGet> mActivityGets;
	private Context mContext;
	
	/**
	 * The context from the first call is kept for the life of the process, and contexts passed
	 * later are ignored.
	 */
	public static TopActivityManager getInstance(Context context) {
		if (mTopActivityManager == null) {
			mTopActivityManager = new TopActivityManager(context);
		}
		return mTopActivityManager;
	}
	
	private TopActivityManager(final Context context) {
		mContext = context;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Runs for the life of the process; waits a second between passes.
				while (true) {
					ComponentName cn = XiriUtil.getTopActivity(context);
					if (cn != null) {
						// The list is null until the first listener is added; being volatile, a
						// list created on the registering thread becomes visible to this loop.
						if (mActivityGets != null) {
							for (int i = 0; i < mActivityGets.size(); i++) {
								mActivityGets.get(i).onTopActivityPkg(cn.getPackageName());
							}
						}
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
		}).start();
	}
	
	public String getTopActivityPkgName() {
		ComponentName cn = XiriUtil.getTopActivity(mContext);
		// Returns an empty string, never null, when no top activity is found.
		return cn == null ? "" : cn.getPackageName();
	}

	public String getTopActivityClsName() {
		ComponentName cn = XiriUtil.getTopActivity(mContext);
		return cn == null ? "" : cn.getClassName();
	}

	public synchronized void addTopActivityLsn(TopActivityGet topActivityGet) {
		if (mActivityGets == null) {
			mActivityGets = new CopyOnWriteArrayList<TopActivityGet>();
		}
		this.mActivityGets.add(topActivityGet);
	}
	
	/**
	 * 系统最顶层Activity回调interface
	 *
	 */
	public interface TopActivityGet {
		
		public void onTopActivityPkg(String pkgname);
		
	}
	
	
}

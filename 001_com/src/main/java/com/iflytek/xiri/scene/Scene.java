/*
 * Registers two receivers on the application context while a listener is set. One answers QUERY
 * broadcasts with the current listener's onQuery text; the other passes on EXECUTE broadcasts
 * whose _objhash equals this object's token. mListener also serves as the registered flag: init
 * registers only when it is null, and release unregisters only when it is set.
 */
package com.iflytek.xiri.scene;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

/**
 * A voice scene inside this app, for screens and OSD views.
 *
 * Query: the session sends the ordered broadcast com.iflytek.vaf.QUERY (result extras carry
 * "_token", the talk id). While initialised, a scene whose listener's onQuery() is not empty
 * writes into the result extras "_scene" (the declaration text), "_package" (this app's package)
 * and "_objhash" (this scene's token), which the session hands to
 * NlpManager.initSceneData(scene, package, objhash). It listens at the lowest priority, so it
 * answers last and a shown OSD view overrides the foreground app's scene.
 *
 * Execute: NlpManager broadcasts com.iflytek.xiri2.scenes.EXECUTE to that package with
 * "_objhash"; the scene whose token it is passes the intent to onExecute.
 */
public class Scene {
	private static final String TAG = "Scene";
	public static final String ACTION_QUERY = "com.iflytek.vaf.QUERY";
	public static final String ACTION_EXECUTE = "com.iflytek.xiri2.scenes.EXECUTE";

	private Context mContext;
	private ISceneListener mListener = null;
	/**
	 * The hex identity hash of this object tells scenes within the same package apart; identity
	 * hashes are not guaranteed to be unique.
	 */
	private final String mToken;

	private BroadcastReceiver mQueryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The listener is read once into a local so that the whole answer uses one listener
			// even if release or init runs meanwhile.
			ISceneListener listener = mListener;
			if (listener == null) {
				return;
			}
			String text = listener.onQuery();
			if (TextUtils.isEmpty(text)) {
				return;
			}
			// Passing true creates the result bundle when the broadcast carried none, so the puts
			// below always have a bundle to write to.
			Bundle results = getResultExtras(true);
			results.putString("_scene", text);
			results.putString("_package", mContext.getPackageName());
			results.putString("_objhash", mToken);
			Log.d(TAG, "onQuery " + mToken + " " + text);
		}
	};

	private BroadcastReceiver mExecuteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ISceneListener listener = mListener;
			// Every Scene in the package receives each EXECUTE; only the one whose token matches
			// forwards it.
			if (listener != null && mToken.equals(intent.getStringExtra("_objhash"))) {
				Log.d(TAG, "onExecute " + intent.toURI());
				listener.onExecute(intent);
			}
		}
	};

	public Scene(Context context) {
		// The application context keeps the registrations independent of any activity; the given
		// context is used only when getApplicationContext returns null.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mToken = Integer.toHexString(System.identityHashCode(this));
	}

	/**
	 * Starts answering queries for the listener; a second init only changes the listener.
	 */
	public void init(ISceneListener listener) {
		// Receivers are registered only while mListener is null, that is, on the first init or
		// after a release.
		if (mListener == null) {
			IntentFilter query = new IntentFilter(ACTION_QUERY);
			query.setPriority(-1000);
			mContext.registerReceiver(mQueryReceiver, query);
			mContext.registerReceiver(mExecuteReceiver, new IntentFilter(ACTION_EXECUTE));
		}
		mListener = listener;
	}

	public void release() {
		if (mListener != null) {
			// mListener is cleared before unregistering, so a query that still arrives finds no
			// listener and is ignored.
			mListener = null;
			mContext.unregisterReceiver(mQueryReceiver);
			mContext.unregisterReceiver(mExecuteReceiver);
		}
	}
}

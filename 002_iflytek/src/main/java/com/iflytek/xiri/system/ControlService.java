/*
 * Runs a foreground service that loads a controller class from the com.iflytek.xiri package's APK
 * and passes each start intent to its static systemControl(Context, Intent) method. onCreate goes
 * foreground and loads once. onStartCommand reloads when the intent's "versioncode" differs from
 * the stored version, then calls the cached method.
 */
package com.iflytek.xiri.system;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import com.iflytek.xiri2.system.R;

import dalvik.system.DexClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ControlService extends Service {
	private static final String TAG = ControlService.class.getSimpleName();

	/**
	 * Version of the loaded controller code. It stays -1 until a reload succeeds, so an intent
	 * with no "versioncode" (read as -1) sets off no reload after the load in onCreate.
	 */
	private int mVersion = -1;


	/**
	 * Null whenever the last load failed, which makes onStartCommand skip the call.
	 */
	private Method mControllerMethod;


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
			Log.d(TAG, "onCreate");
		// The ongoing notification and startForeground keep the service in the foreground for as
		// long as it runs.
		Notification notification = new Notification(R.drawable.icon, "", System.currentTimeMillis());
		PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notification.setLatestEventInfo(this, "", "", pi);
		startForeground(11111, notification);
		load();
		
	}

	private void load() {
		Context toContext = null;
		// Cleared first so that any failure below leaves it null rather than keeping an older
		// method.
		mControllerMethod = null;
		try {
			// Only code signed with this app's own certificate runs with its rights
			if (getPackageManager().checkSignatures(getPackageName(), "com.iflytek.xiri") != PackageManager.SIGNATURE_MATCH) {
				throw new SecurityException("com.iflytek.xiri is not signed as this app");
			}
			toContext = this.createPackageContext("com.iflytek.xiri", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
			String codePath = toContext.getApplicationInfo().sourceDir;

			// The cache directory becomes the loader's optimized-output directory.
			String nativeLibDir = getCacheDir().getAbsolutePath();

			// This app's loader is the parent, so classes such as Context resolve to the same
			// types used in the lookup below.
			ClassLoader loader = getClass().getClassLoader();

			// codePath源dex的存放位置，nativeLibDir移植导dex和so存放的位置
			DexClassLoader mainAppLoader = new DexClassLoader(codePath, nativeLibDir, null, loader);

			Log.d(TAG, "context.getApplicationInfo().sourceDir" + toContext.getApplicationInfo().sourceDir);
			Class<?> clazz = mainAppLoader.loadClass("com.iflytek.xiri.control.SystemController");

			mControllerMethod = clazz.getDeclaredMethod("systemControl", Context.class, Intent.class);

			mControllerMethod.setAccessible(true);
			Log.d(TAG, "load ok");
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "load exception");
		}

	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null){
				Log.d(TAG, "onStartCommand =" + intent.toURI());
			
			
			// Reload the controller code when the sender reports a different version
			if(intent.getIntExtra("versioncode", -1) != mVersion){
				load();
				if (mControllerMethod != null) {
					// The version is stored only on success, so a failed load is retried on the
					// next intent.
					mVersion = intent.getIntExtra("versioncode", -1);
				}
			}
			
			if (mControllerMethod != null) {
				try {
					// The null target means systemControl must be static.
					mControllerMethod.invoke(null, this, intent);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}

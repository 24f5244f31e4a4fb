/*
 * Keeps one instance on the application context. Each download call starts its own thread, which
 * saves the install URL to <pkg>.apk in the external cache folder (or the internal cache when that
 * is unavailable). It then opens the file on the main thread with an ACTION_VIEW intent for a
 * package archive. A failed download is only logged, and nothing is launched.
 */
package com.iflytek.xiri.recommend;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.xiri.utility.MyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a recommended app's package and hands it to the installer.
 */
public class Downloader {
	private static final String TAG = "Downloader";
	private static Downloader mInstance = null;
	private Context mContext;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public static Downloader getInstance(Context context) {
		if (mInstance == null) {
			// The application context is kept, so the singleton holds no activity.
			mInstance = new Downloader(context.getApplicationContext());
		}
		return mInstance;
	}

	private Downloader(Context context) {
		mContext = context;
	}

	public void download(final RecommendData.RecmdAppData app) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The name depends only on the package, so a later download for the same app
				// overwrites the earlier file.
				final File apk = new File(mContext.getExternalCacheDir() != null ? mContext.getExternalCacheDir()
						: mContext.getCacheDir(), app.getPkgString() + ".apk");
				HttpURLConnection con = null;
				try {
					con = (HttpURLConnection) new URL(app.getInstalldata().getUrlString()).openConnection();
					// Allows 10 s to connect and 30 s of waiting on each read.
					con.setConnectTimeout(10000);
					con.setReadTimeout(30000);
					InputStream in = con.getInputStream();
					FileOutputStream out = new FileOutputStream(apk);
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
					}
					out.close();
					in.close();
				} catch (Exception e) {
					MyLog.logE(TAG, "download failed " + e);
					// Returning here skips setReadable and the installer; the finally block still
					// disconnects.
					return;
				} finally {
					if (con != null) {
						con.disconnect();
					}
				}
				// Readable by everyone, so the installer, running as another app, can open the
				// file in this app's cache.
				apk.setReadable(true, false);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
						// NEW_TASK is needed because mContext is the application context, not an
						// activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
					}
				});
			}
		}).start();
	}
}

/*
 * Shows a confirmation dialog for installing an apk stored in assets and installs it on confirm.
 * getInstance stores the given Context on the shared singleton on every call, and the dialog and
 * install read that field when they run, so they use the most recently passed context. install
 * copies the asset, under the same name, into the app's files directory, then hands that file to
 * the package installer.
 */
package com.iflytek.xiri.custom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;

/**
 * Hook for installing an apk shipped in the app's assets. The default asks in a system-alert
 * dialog (title, content) and, when confirmed, copies the apk out and opens the installer.
 */
public class ISystemControl {
	private static final String TAG = "ISystemControl";
	private static ISystemControl mInstance = null;
	private Context mContext;
	private ISystemControlListener mListener = null;

	public interface ISystemControlListener {
		public void onShow(String apkname, String title, String content);
	}

	public static ISystemControl getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ISystemControl();
		}
		mInstance.mContext = context;
		return mInstance;
	}

	public ISystemControlListener getSystemControlListener() {
		if (mListener == null) {
			mListener = new ISystemControlListener() {

				@Override
				public void onShow(final String apkname, String title, String content) {
					// A dialog built on the application context has no activity window token,
					// which is why its window type is switched to a system alert below before it
					// is shown.
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext.getApplicationContext());
					builder.setTitle(title);
					builder.setMessage(content);
					builder.setPositiveButton("安装", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							install(apkname);
						}
					});
					builder.setNegativeButton("取消", null);
					AlertDialog dialog = builder.create();
					dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					dialog.show();
				}
			};
		}
		return mListener;
	}

	private void install(String apkname) {
		try {
			File apk = new File(mContext.getFilesDir(), apkname);
			InputStream in = mContext.getAssets().open(apkname);
			FileOutputStream out = new FileOutputStream(apk);
			// Copies in 4096-byte chunks until read returns -1 at end of stream; an existing file
			// of the same name is overwritten.
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
			// Makes the copy readable by everyone, not only the owner, because the installer runs
			// as another app and must read it from this app's private files directory.
			apk.setReadable(true, false);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} catch (Exception e) {
			Log.d(TAG, "install " + apkname + " failed " + e.getMessage());
		}
	}
}

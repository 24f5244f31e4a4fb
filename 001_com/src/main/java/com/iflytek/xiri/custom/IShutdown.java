/*
 * Builds one default IShutdownListener on first request and returns the same one on every later
 * call. Each onShutDownShow builds a fresh confirmation dialog. Only the positive button acts, by
 * sending KEYCODE_POWER through EventManager; the negative button has no listener and just closes
 * the dialog.
 */
package com.iflytek.xiri.custom;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.control.EventManager;

/**
 * Hook for the spoken "shut down" command. The default asks in a system-alert dialog and, when
 * confirmed, sends the power key.
 */
public class IShutdown {
	private static IShutdown mInstance = null;
	private IShutdownListener mListener = null;

	public interface IShutdownListener {
		public void onShutDownShow();
	}

	public static IShutdown getInstance() {
		if (mInstance == null) {
			mInstance = new IShutdown();
		}
		return mInstance;
	}

	public IShutdownListener getiShutdownListener() {
		if (mListener == null) {
			mListener = new IShutdownListener() {

				@Override
				public void onShutDownShow() {
					AlertDialog.Builder builder = new AlertDialog.Builder(Xiri.getInstance());
					builder.setMessage("确定关机吗?");
					builder.setPositiveButton("关机", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							EventManager.sendKey(KeyEvent.KEYCODE_POWER);
						}
					});
					builder.setNegativeButton("取消", null);
					AlertDialog dialog = builder.create();
					// The type is set before show() so the dialog opens as a system alert window
					// over whatever app is in front.
					dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					dialog.show();
				}
			};
		}
		return mListener;
	}
}

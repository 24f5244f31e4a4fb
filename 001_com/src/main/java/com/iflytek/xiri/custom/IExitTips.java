/*
 * Singleton that holds the listener used to show exit-confirm tips. getIExitTipsShowListener
 * creates a default listener on first use, and that listener builds a system-alert dialog. Callers
 * pass the tip text and a callback; click(true) or click(false) reports the user's choice. In game
 * mode there is only an acknowledge button, and the callback is never called.
 */
package com.iflytek.xiri.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

/**
 * Hook for the exit-confirm prompt shown before leaving a game, playback, live TV or look-back.
 * The default listener shows a system-alert dialog.
 */
public class IExitTips {
	private static IExitTips mInstance = null;
	/**
	 * Assigned only by the lazy default in getIExitTipsShowListener.
	 */
	private IExitTipsShowListener mListener = null;

	public interface OnClickCallBackListener {
		public void click(boolean doit);
	}

	public interface IExitTipsShowListener {
		/**
		 * isInGame: the tip only tells the user to leave with the remote; nothing is confirmed.
		 */
		public void onShow(Context context, String tips, OnClickCallBackListener listener, boolean isInGame);
	}

	public static IExitTips getInstance() {
		if (mInstance == null) {
			mInstance = new IExitTips();
		}
		return mInstance;
	}

	public IExitTipsShowListener getIExitTipsShowListener() {
		if (mListener == null) {
			mListener = new IExitTipsShowListener() {

				@Override
				public void onShow(Context context, String tips, final OnClickCallBackListener listener, boolean isInGame) {
					// The application context is used because the dialog is shown as a
					// system-alert window rather than inside an activity.
					AlertDialog.Builder builder = new AlertDialog.Builder(context.getApplicationContext());
					builder.setMessage(tips);
					if (isInGame) {
						// A null click listener only dismisses the dialog, so the caller's
						// callback is not called.
						builder.setPositiveButton("知道了", null);
					} else {
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								listener.click(true);
							}
						});
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								listener.click(false);
							}
						});
					}
					AlertDialog dialog = builder.create();
					// The window type must be set before show; a system-alert window needs the
					// system-alert-window permission.
					dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					dialog.show();
				}
			};
		}
		return mListener;
	}
}

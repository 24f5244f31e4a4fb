/*
 * Keeps one OSD view on screen at a time. showOsdView removes the current view's window before
 * adding the new one, and unShowOsdView removes a window and stops its scene. pushOsdView puts a
 * view, its layout parameters and a fresh id on a stack without changing what is shown. popOsdView
 * takes the top entry and shows it again through showOsdView. Each view's isAdded flag keeps adds
 * and removes paired with the window manager.
 */
package com.iflytek.xiri.video;

import android.content.Context;
import android.view.WindowManager;

import com.iflytek.xiri.utility.MyLog;

import java.util.Stack;

/**
 * Shows the OSD views in windows of their own, one at a time. A view left for another program
 * (a channel played from the OSD) is pushed with its window id; that program hands the id back
 * with com.iflytek.xiri.video.CALL RETURN and popOsdView shows the view again.
 */
public class ViewManager {
	private static final String TAG = "ViewManager";
	private static ViewManager mViewManager = null;

	private Context mContext;
	private WindowManager mWindowManager;
	private OsdBaseView mCurrentView = null;
	private Stack<OsdWindow> mStack = new Stack<OsdWindow>();
	/**
	 * Source of the window ids "osd1", "osd2" and so on. It only grows, so an id is never reused
	 * after a pop.
	 */
	private int mNextId = 1;

	private static class OsdWindow {
		OsdBaseView view;
		WindowManager.LayoutParams params;
		String id;
	}

	/**
	 * One manager for the app. The view argument names the caller's view and may be null.
	 */
	public static ViewManager getViewManager(Context context, OsdBaseView view) {
		// The first caller's context fixes the window manager for the app's lifetime; the view
		// argument is not used here.
		if (mViewManager == null) {
			mViewManager = new ViewManager(context);
		}
		return mViewManager;
	}

	private ViewManager(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Adds the view's window (the shown view is hidden first) and starts its voice scene.
	 */
	public void showOsdView(OsdBaseView view, WindowManager.LayoutParams params) {
		if (view == null) {
			return;
		}
		if (mCurrentView != null && mCurrentView != view) {
			unShowOsdView(mCurrentView);
		}
		// A view already added is only made current. onStart runs once per add, so its scene is
		// not registered twice.
		if (!view.isAdded) {
			mWindowManager.addView(view, params);
			view.isAdded = true;
			view.onStart();
		}
		mCurrentView = view;
		MyLog.logD(TAG, "showOsdView " + view.getTag());
	}

	/**
	 * Removes the view's window and releases its voice scene; a view not shown is left alone.
	 */
	public void unShowOsdView(OsdBaseView view) {
		if (view == null) {
			return;
		}
		if (view.isAdded) {
			view.onStop();
			mWindowManager.removeView(view);
			view.isAdded = false;
			MyLog.logD(TAG, "unShowOsdView " + view.getTag());
		}
		if (mCurrentView == view) {
			mCurrentView = null;
		}
	}

	/**
	 * Keeps the view to be shown again by popOsdView, under a new window id.
	 */
	public void pushOsdView(OsdBaseView view, WindowManager.LayoutParams params) {
		if (view == null) {
			return;
		}
		OsdWindow window = new OsdWindow();
		window.view = view;
		window.params = params;
		window.id = "osd" + (mNextId++);
		mStack.push(window);
		MyLog.logD(TAG, "pushOsdView " + window.id);
	}

	/**
	 * Shows again the last pushed view.
	 */
	public void popOsdView() {
		if (mStack.isEmpty()) {
			return;
		}
		OsdWindow window = mStack.pop();
		MyLog.logD(TAG, "popOsdView " + window.id);
		// showOsdView hides whatever is shown now before the popped view comes back.
		showOsdView(window.view, window.params);
	}

	public void unShowCurrentOsdView() {
		unShowOsdView(mCurrentView);
	}

	/**
	 * The id of the last pushed window, "" when none is kept.
	 */
	public String getWindowId() {
		if (mStack.isEmpty()) {
			return "";
		}
		return mStack.peek().id;
	}
}

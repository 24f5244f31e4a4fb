/*
 * Gives a FrameLayout a voice scene with this view as its listener. The scene is created on the
 * first onStart, re-initialised on each later start and released on onStop. The listener callbacks
 * here answer an empty query and only log executed commands.
 */
package com.iflytek.xiri.video;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.iflytek.xiri.scene.ISceneListener;
import com.iflytek.xiri.scene.Scene;

/**
 * Base of the OSD views: a full window of its own, shown and stacked by ViewManager, with a voice
 * scene that is offered while the view is started (onStart) and released on onStop.
 */
public class OsdBaseView extends FrameLayout implements ISceneListener {
	private static final String TAG = "OsdBaseView";

	/** True while ViewManager has the view added to the window manager. */
	protected boolean isAdded = false;
	/** True when the view was opened by a click (from another view) rather than by voice. */
	protected boolean fromOsdView = false;

	private Scene mScene = null;

	public OsdBaseView(Context context) {
		this(context, null);
	}

	public OsdBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Registers the view's voice scene. */
	public void onStart() {
		// Made on the first start and reused, so a view shown, hidden and shown again calls init
		// on the same Scene each time.
		if (mScene == null) {
			mScene = new Scene(getContext());
		}
		mScene.init(this);
	}

	/** Releases the view's voice scene. */
	public void onStop() {
		if (mScene != null) {
			mScene.release();
		}
	}

	@Override
	public String onQuery() {
		return "";
	}

	@Override
	public void onExecute(Intent intent) {
		// Only logs the view's tag and the "_command" extra, which is null when absent.
		Log.d(TAG, "onExecute " + getTag() + " " + intent.getStringExtra("_command"));
	}
}

/*
 * Base class for one queued step. With the defaults, a plain item ends almost at once:
 * getAnimationTime returns 0, so the manager's timeout fires on the next main-loop pass and calls
 * onAnimationEnd and then End(). An override of onAnimationEnd that skips End() holds up the whole
 * queue until End() is called.
 */
package com.iflytek.xiri.custom.xiriview.normal;

import android.view.View;
import android.view.animation.Animation;

/**
 * One step of an animated change, run in turn by AnimationManage: onAnimationBefore, then the
 * view's animation (if any), then onAnimationEnd, or onAnimationTimeOut after getAnimationTime()
 * ms. The step is finished when it calls End().
 */
public abstract class AnimationItem {

	public static AnimationManage getManage() {
		return AnimationManage.getManage();
	}

	public void onAnimationBefore() {
	}

	public void onAnimationEnd() {
		End();
	}

	public View getView() {
		return null;
	}

	public Animation getAnimation() {
		return null;
	}

	public void onAnimationTimeOut() {
		onAnimationEnd();
	}

	public long getAnimationTime() {
		return 0;
	}

	public final void End() {
		getManage().onItemEnd(this);
	}
}

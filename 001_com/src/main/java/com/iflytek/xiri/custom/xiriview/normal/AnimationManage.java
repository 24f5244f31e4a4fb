/*
 * Holds one first-in, first-out queue of ValueAnimators and AnimationItems, with at most one
 * running. Both start methods enqueue and call next, which starts the head of the queue only when
 * nothing is running. For an item, next calls onAnimationBefore, starts the view animation and
 * posts the timeout. For an animator it relies on the owner's OnEnd call, since no listener is
 * attached here.
 */
package com.iflytek.xiri.custom.xiriview.normal;

import java.util.LinkedList;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.Animation;

/**
 * Runs the overlay's animations one at a time. A ValueAnimator is done when its owner calls
 * OnEnd(animator); an AnimationItem is done when it calls End(). The next queued one then starts.
 */
public class AnimationManage {
	private static AnimationManage mManage = null;
	private LinkedList<Object> mQueue = new LinkedList<Object>();
	private Object mRunning = null;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public static AnimationManage getManage() {
		if (mManage == null) {
			mManage = new AnimationManage();
		}
		return mManage;
	}

	public void startAnimation(ValueAnimator animator) {
		mQueue.add(animator);
		next();
	}

	public void startAnimation(AnimationItem item) {
		mQueue.add(item);
		next();
	}

	public void OnEnd(Animator animator) {
		// The identity check ignores an end from anything but the running entry, such as a second
		// end from an entry that has already finished.
		if (mRunning == animator) {
			mRunning = null;
			next();
		}
	}

	void onItemEnd(AnimationItem item) {
		if (mRunning == item) {
			mRunning = null;
			next();
		}
	}

	private void next() {
		if (mRunning != null || mQueue.isEmpty()) {
			return;
		}
		mRunning = mQueue.poll();
		if (mRunning instanceof ValueAnimator) {
			((ValueAnimator) mRunning).start();
		} else {
			final AnimationItem item = (AnimationItem) mRunning;
			item.onAnimationBefore();
			Animation animation = item.getAnimation();
			if (animation != null && item.getView() != null) {
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation a) {
					}

					@Override
					public void onAnimationRepeat(Animation a) {
					}

					@Override
					public void onAnimationEnd(Animation a) {
						item.onAnimationEnd();
					}
				});
				item.getView().startAnimation(animation);
			}
			// An item whose animation never reports its end is finished by its timeout.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// If the view animation already ended the item, mRunning has moved on and the
					// timeout does nothing; if the timeout ends the item first, a later animation
					// end is ignored by onItemEnd.
					if (mRunning == item) {
						item.onAnimationTimeOut();
					}
				}
			}, item.getAnimationTime());
		}
	}
}

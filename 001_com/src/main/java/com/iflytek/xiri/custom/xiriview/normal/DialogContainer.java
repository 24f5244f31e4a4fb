/*
 * Lays out a scrolling dialog column. Each add or remove is wrapped in an AnimationViewItem and
 * passed to AnimationItem.getManage().startAnimation. The item's onAnimationBefore inserts the
 * view and resizes the spacers. Its onAnimationEnd then scrolls, trims or removes, and reaches
 * End() either directly or from a posted Runnable. The column holds the items followed by an
 * invisible spacer TextView and the push layout; the steps that resize the spacer remove and
 * re-add this pair so it stays last. The spacer height mintLayoutHeight carries over from item to
 * item, shrinking on adds and growing or resetting on removes.
 */
package com.iflytek.xiri.custom.xiriview.normal;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class DialogContainer extends ScrollView{

	/**
	 * Animation kinds for addMyView and removeMyView: ALPHA fades, MOVE slides vertically by the
	 * screen height, and NO builds no animation, with its item reporting a 5 ms time.
	 */
	public static final int ANIMATION_TYPE_ALPHA = 1;
	public static final int ANIMATION_TYPE_MOVE = 2;
	public static final int ANIMATION_TYPE_NO = 3;
	
	public ArrayList<String> pushList = new ArrayList<String>();
	public LinearLayout mLinearLayout;
	public LinearLayout mPushLayout;
	/**
	 * Height given to mPushLayout each time it is re-added as the last child; every spacer
	 * calculation subtracts it.
	 */
	public int mPushLayoutHeight = 0;
	/**
	 * Current spacer height, shared by all items. Add steps shrink it and remove steps grow or
	 * reset it. MOVE additions also use it as the end offset of their slide.
	 */
	private int mintLayoutHeight = 0;
	/**
	 * Set to true in each item's before step and cleared when a non-single-top add drives the
	 * spacer below zero. The same item's end step reads it to choose how to scroll.
	 */
	private boolean hasRoom = true;
	private TextView mAppendLayout;
	Handler mHandler = new Handler();
	public DialogContainer(Context context,AttributeSet attr) {
		super(context,attr);
		setSmoothScrollingEnabled(true);
		// It is made invisible rather than gone, so the spacer keeps its height in the column.
		mAppendLayout = new TextView(context);
		mAppendLayout.setVisibility(View.INVISIBLE);
		mAppendLayout.setTag("mAppendLayout");
		setVerticalScrollBarEnabled(false);
		mLinearLayout = new LinearLayout(context);
		
		// It is not added here; it first joins the column when an item step re-adds the spacer
		// pair.
		mPushLayout = new LinearLayout(context);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		
		this.addView(mLinearLayout, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		this.setFadingEdgeLength(0);
	}

	public DialogContainer(Context context) {
		this(context, null);
		Log.d("DialogueView", "DialogueView(Context context, VAC vac)" + this);
	}

	/**
	 * User text goes in without animation as down and single-top. That makes it eligible for the
	 * 25-child trim and gives it the single-top spacer sizing.
	 */
	public void addUserTextView(View view,android.widget.LinearLayout.LayoutParams lp) {
		addMyView(view, true, ANIMATION_TYPE_NO, true,lp);
	}

	/**
	 * Results are added without animation and are neither down nor single-top. They take the
	 * shrinking-spacer path and skip the trim in AddViewRun.
	 */
	public void addResultView(View view,android.widget.LinearLayout.LayoutParams lp) {
		addMyView(view, false, ANIMATION_TYPE_NO, false,lp);
	}
	
	public void addMyView(View view, final boolean isDown,int animationtype, boolean isSingleTop,android.widget.LinearLayout.LayoutParams lp) {
		Log.d("DialogueView", " addMyView:" + view);
		AnimationViewItem item = new AnimationViewItem(animationtype, true, view, isDown, lp ,isSingleTop);
		AnimationViewItem.getManage().startAnimation(item);

	}
	
	public void removeMyView(View errView, final int animationtype,boolean isLastSingleTop) {
		Log.d("DialogueView", "removeMyView:" + errView);
		AnimationViewItem mAnim = new AnimationViewItem(animationtype, false,errView, false,null, isLastSingleTop);
		AnimationViewItem.getManage().startAnimation(mAnim);
	}
		
	/**
	 * Shorthand removal with no animation, so the end step resets the spacer from the item before
	 * the last child.
	 */
	public void removeMyView(View errView){
		removeMyView(errView, ANIMATION_TYPE_NO,true);
	}
	
	
	/**
	 * One add or remove step. onAnimationBefore prepares the column and getAnimation supplies the
	 * motion. onAnimationEnd, reached normally or from onAnimationTimeOut, finishes the layout.
	 */
	private class AnimationViewItem extends AnimationItem {

		private static final long ANIMATION_TIME_ALPHA = 300;
		private static final long ANIMATION_TIME_MOVE = 800;


		private int mType;
		private boolean mIsAdd = false;
		private boolean mIsSingleTop = false;
		private boolean mIsDown = false;
		private View mView;
		private Animation mAnimation = null;
		/**
		 * Guards onAnimationEnd so its work runs only once per item.
		 */
		private boolean mIsend = false;
		android.widget.LinearLayout.LayoutParams mLayout = null;
		public AnimationViewItem(int type, boolean isAdd, View view,
				boolean isDown,android.widget.LinearLayout.LayoutParams  lp, boolean isSingleTop) {
			this.mType = type;
			this.mIsAdd = isAdd;
			this.mIsSingleTop = isSingleTop;
			this.mView = view;
			this.mLayout = lp;
			this.mIsDown = isDown;
		}

		@Override
		public void onAnimationEnd() {
			Log.v("DialogueView","onAnimationEnd=====>");
			if (!mIsend) {
				if (mIsAdd) {
					if(mType == ANIMATION_TYPE_ALPHA || mType == ANIMATION_TYPE_NO){
							if (hasRoom) 
							{
								fullScroll(View.FOCUS_DOWN);
							}
						else {
								// Children end with the new view, the spacer and the push layout,
								// so count-3 is the view just added.
								View childView = mLinearLayout
										.getChildAt(mLinearLayout.getChildCount()-3);
								// Integer division gives the viewport-sized page of the top and
								// the bottom. With height 500, top 600 and bottom 900 are both on
								// page 1, so it scrolls to the end. Top 400 and bottom 700 differ,
								// so it shows from the top of the previous item instead, or of the new
								// item when it is the first.
								if (childView.getTop()/ getHeight() - childView.getBottom()/ getHeight() == 0) 
								{
									fullScroll(View.FOCUS_DOWN);
								}else
								{
									childView = mLinearLayout.getChildAt(Math.max(0, mLinearLayout.getChildCount()-4));	
									scrollTo(0, childView.getTop());
													
								}
							}
						// Posted so the trim and End() run in a later handler pass, after the
						// scroll has been requested.
						mHandler.post(new AddViewRun());	
						this.mView.requestFocus();
					}
								
					else if (mType == ANIMATION_TYPE_MOVE) {
						mLinearLayout.removeView(mAppendLayout);
						mLinearLayout.removeView(mPushLayout);
						// The spacer and push layout are removed and the new view was appended
						// last, so count-2 is the item before it; a first item stands for itself.
						View childView = mLinearLayout.getChildAt(Math.max(0, mLinearLayout.getChildCount()-2));
						// This is the span from the previous item's top to the new view's bottom.
						// With height 600, a span of 300 and push 100, the spacer becomes 200; a
						// span over 600 gives 0.
						if (mView.getBottom() - childView.getTop() > getHeight()) {
							mintLayoutHeight = 0;
						} else {
							mintLayoutHeight = getHeight()
									- (mView.getBottom() - childView.getTop())- mPushLayoutHeight;
						}
						// The push height can drive the first result negative. It then falls back
						// to the new view's own height, and to zero when even that does not fit.
						if (mintLayoutHeight < 0) {
							// Example: with height 600, a span of 400 and push 250, the first
							// result is -50. A 200-high view then gives 600 - 200 - 250 = 150.
							mintLayoutHeight = Math.max(0, getHeight()
									- (mView.getBottom() - mView.getTop())- mPushLayoutHeight);
						}
						mLinearLayout.addView(mAppendLayout,
								new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, mintLayoutHeight));
						mLinearLayout.addView(mPushLayout,
								new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, mPushLayoutHeight));
						this.mView.requestFocus();	
						End();
										
					}

				} else {
					// On removal without a fade, the spacer resets to the viewport minus the push
					// layout and the height of the child before the last. With height 600, that
					// child 150 high and push 100, it becomes 350. With fewer than two children h
					// is 0.
					if (mType == ANIMATION_TYPE_MOVE	|| mType == ANIMATION_TYPE_NO) {
						mLinearLayout.removeView(mAppendLayout);
						mLinearLayout.removeView(mPushLayout);
						int h;
						if ((mLinearLayout.getChildCount() - 2) >= 0) {
							h = mLinearLayout
									.getChildAt(mLinearLayout
											.getChildCount() - 2).getHeight();
						} else {
							h = 0;
						}
						mLinearLayout.addView(mAppendLayout,
								new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, getHeight()
										- h- mPushLayoutHeight));
						mintLayoutHeight = getHeight() - h- mPushLayoutHeight;
						mLinearLayout.addView(mPushLayout,
								new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, mPushLayoutHeight));
						// The view leaves only after the spacer pair is back in place; End()
						// follows about 2 ms later from the handler.
						mLinearLayout.removeView(getView());
						mHandler.postDelayed(new RemoveViewRun() ,2);
					}
					if (mType == ANIMATION_TYPE_ALPHA) {
						mLinearLayout.removeView(mAppendLayout);
						mLinearLayout.removeView(mPushLayout);
						// A fade-out gives the removed view's height back to the spacer instead of
						// recomputing it: a 200 spacer plus a 120-high view gives 320.
						mintLayoutHeight = mintLayoutHeight+ mView.getHeight();
						mLinearLayout.addView(mAppendLayout,
								new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, mintLayoutHeight));
						mLinearLayout.addView(mPushLayout,
								new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, mPushLayoutHeight));
						mLinearLayout.removeView(getView());
						mHandler.postDelayed(new RemoveViewRun() ,2);
					}

				}
				Log.v("DialogueView","<=====onAnimationEnd");
				mIsend =true;
			}
		}

		private class RemoveViewRun implements Runnable{
			@Override
			public void run() {
				End();
			}
			
		}
		private class AddViewRun implements Runnable{
			@Override
			public void run() {
				// Only down or single-top items trim. Past 25 children the five oldest are
				// dropped, and these are never the spacer pair at the end.
				if (mIsDown||mIsSingleTop) {				
					int lList = mLinearLayout.getChildCount();
					if (lList > 25) {
						mLinearLayout.removeViews(0,5);
					}
				}
				End();
			}
		}
		@Override
		public void onAnimationBefore() {
			Log.v("DialogueView","onAnimationBefore=====>");
			// Reset for each item so an earlier item's overflow does not carry into this one's end
			// step.
			hasRoom = true;
			if (mIsAdd)  {
				if(mType == ANIMATION_TYPE_ALPHA || mType == ANIMATION_TYPE_NO ){
					// Removing first lets a view that is already in the column be appended again
					// at the end.
					mLinearLayout.removeView(mView);
					if(mLayout == null){
						mLinearLayout.addView(mView);
					}else{
						mLinearLayout.addView(mView,mLayout);
					}
					
					if (mIsSingleTop) {
						// An AT_MOST width with an unspecified height yields the view's natural
						// height before it has been laid out.
						int width = MeasureSpec.makeMeasureSpec(getWidth(),
								MeasureSpec.AT_MOST);
						int height = MeasureSpec.makeMeasureSpec(0,
								MeasureSpec.UNSPECIFIED);
						mView.measure(width, height);
						mLinearLayout.removeView(mAppendLayout);
						mLinearLayout.removeView(mPushLayout);
						int childh = mView.getMeasuredHeight();
						// Single-top: the spacer fills what the new item leaves, so only it shows
						// above the push layout, or is empty when the item does not fit.
						mintLayoutHeight =Math.max(0, getHeight()- childh- mPushLayoutHeight);
						mLinearLayout.addView(mAppendLayout,
								new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, mintLayoutHeight));
						mLinearLayout.addView(mPushLayout,
								new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, mPushLayoutHeight));
					} else {
						mLinearLayout.removeView(mAppendLayout);
						mLinearLayout.removeView(mPushLayout);
						int width = MeasureSpec.makeMeasureSpec(getWidth(),
								MeasureSpec.AT_MOST);
						int height = MeasureSpec.makeMeasureSpec(0,
								MeasureSpec.UNSPECIFIED);
						mView.measure(width, height);
						int childh = mView.getMeasuredHeight();
						// With fewer than five children and no height yet, a fixed base of 586
						// stands in for getHeight(). Otherwise the spacer loses the new view's
						// height, so 400 minus 150 leaves 250.
						if (mLinearLayout.getChildCount() < 5) {
							if (getHeight() <= 0) {
								mintLayoutHeight = 586 - childh- mPushLayoutHeight;

							} else
								mintLayoutHeight = mintLayoutHeight - childh;
						} else {
							mintLayoutHeight = mintLayoutHeight - childh;
						}

						// A 500-high view against a 400 spacer gives -100. The spacer clamps to 0
						// and hasRoom turns false, so the end step scrolls by page instead of
						// straight to the bottom.
						if (mintLayoutHeight < 0) {
							mintLayoutHeight = 0;
							hasRoom = false;
						}
						mAppendLayout.measure(0, 0);
						mLinearLayout.addView(mAppendLayout,
								new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, mintLayoutHeight));
						mLinearLayout.addView(mPushLayout,
								new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, mPushLayoutHeight));
					}

				} else if (mType == ANIMATION_TYPE_MOVE) {
					// A MOVE view lands after the push layout; the end step removes and re-adds
					// the spacer pair to restore the order.
					mLinearLayout.addView(this.mView,mLayout);
				}
				
			}
			Log.v("DialogueView","<=====onAnimationBefore");
		}
		
		@Override
		public View getView() {
			return this.mView;
		}

		@Override
		public Animation getAnimation() {
			// Built once and cached; NO items get null in both directions.
			if (mAnimation == null) {
				if (mIsAdd) {
					if ((mType == ANIMATION_TYPE_ALPHA)) {
						mAnimation = new AlphaAnimation(0f, 1f);
						mAnimation.setDuration(ANIMATION_TIME_ALPHA);
					}

					else if (mType == ANIMATION_TYPE_MOVE) {
						DisplayMetrics dm = mView.getContext().getResources()
								.getDisplayMetrics();
						int i = dm.heightPixels;
						// Slides in from a full screen height below to -mintLayoutHeight, using
						// the spacer value at the time of the first call.
						mAnimation = new TranslateAnimation(
								Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
								0.0f, Animation.ABSOLUTE, i,
								Animation.ABSOLUTE, -mintLayoutHeight);
						mAnimation.setDuration(ANIMATION_TIME_MOVE);
					}

				} else {
					if ((mType == ANIMATION_TYPE_ALPHA)) {
						mAnimation = new AlphaAnimation(1f, 0f);
						mAnimation.setDuration(ANIMATION_TIME_ALPHA);
					} else if (mType == ANIMATION_TYPE_MOVE) {
						DisplayMetrics dm = mView.getContext().getResources()
								.getDisplayMetrics();
						int i = dm.heightPixels;
						// Removal slides the view from its place down by the screen height.
						mAnimation = new TranslateAnimation(
								Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
								0.0f, Animation.ABSOLUTE, 0,
								Animation.ABSOLUTE, i);
						mAnimation.setDuration(ANIMATION_TIME_MOVE);
					}

				}
			}
			return mAnimation;
		}

		@Override
		public void onAnimationTimeOut() {
			// A timeout ends the item through the base class's end callback with this item's
			// animation.
			onAnimationEnd(getAnimation());
		}

		@Override
		public long getAnimationTime() {
			// ALPHA reports 300 ms and MOVE 800 ms, their animations' lengths. Any other type
			// reports 5 ms.
			long spantime = 5;
			if (this.mType == ANIMATION_TYPE_ALPHA || this.mType == ANIMATION_TYPE_MOVE) 
			{
				spantime = this.mType == ANIMATION_TYPE_MOVE ? ANIMATION_TIME_MOVE : ANIMATION_TIME_ALPHA;
			}
			return spantime;
		}

	}


}

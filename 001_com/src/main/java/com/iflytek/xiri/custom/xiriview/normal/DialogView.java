/*
 * Holds a vertical list of views in a ScrollView that never over-scrolls. App views and removals
 * are posted to the handler, so they run after the current call returns. User views go in at once,
 * after older children are trimmed. Scrolls to the bottom are posted, so they run after the
 * changes already queued. adapteTheHeight measures the children to decide whether the view sits at
 * the top of its FrameLayout parent.
 */
package com.iflytek.xiri.custom.xiriview.normal;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class DialogView extends ScrollView {
	public LinearLayout mContainer;
	private Context mContext;

	private Handler mHandler = new Handler();
	
	public DialogView(Context context, AttributeSet attr) {
		super(context,attr);
		mContext = context;
		setVerticalScrollBarEnabled(false);
		mContainer = new LinearLayout(context);
		mContainer.setOrientation(LinearLayout.VERTICAL);
				
		mContainer.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		this.addView(mContainer);
		setFadingEdgeLength(0);
		this.setOverScrollMode(OVER_SCROLL_NEVER);
	}

	/**
	 * Sums each child's height measured at the exact width, plus its top and bottom margins. If
	 * the total is under holeHeight minus 20, as with 450 against 500, gravity becomes TOP. The
	 * cast needs the view's own params to be FrameLayout.LayoutParams.
	 */
	public void adapteTheHeight(int holeHeight) {
		int width = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int itemNum = mContainer.getChildCount();
		
		int childHight = 0;
		for (int i = 0; i < itemNum; i++) {
			mContainer.getChildAt(i).measure(width, height);
			childHight += mContainer.getChildAt(i).getMeasuredHeight();
			
			LinearLayout.LayoutParams llP =   (LinearLayout.LayoutParams) mContainer.getChildAt(i).getLayoutParams();
			if(llP != null){
				childHight = childHight + llP.bottomMargin + llP.topMargin;
			}
		}
		
		if(childHight < holeHeight - 20){
			FrameLayout.LayoutParams frLp = (FrameLayout.LayoutParams) getLayoutParams();
			frLp.gravity = Gravity.TOP;
			setLayoutParams(frLp);
		}
	}

	private void _addUserView(View v) {
		mContainer.addView(v);
	}

	/**
	 * Removing first moves a view already in the list to the end instead of adding it twice.
	 */
	private void _addAppView(View v) {
		mContainer.removeView(v);
		mContainer.addView(v);
	}
	
	private void _removeMyView(View errView) {
		mContainer.removeView(errView);
	}


	public void addAppView(final View v) {
		mHandler.post(new Runnable(){
		
			@Override
			public void run() {
				_addAppView(v);
			}
			
		});		
	}

	/**
	 * Runs at once rather than posted, so adds and removals already posted still run afterwards.
	 */
	public void rmAllViews() {
		mContainer.removeAllViews();
	}
	
	public void rmErrorView(final View errView){
		mHandler.post(new Runnable(){
			
			@Override
			public void run() {
				_removeMyView(errView);
			}
			
		});		
	}

	public void addUserView(final View v, boolean withfulldown) {
		
		// Keeps the six newest children before adding, so at most seven remain; with nine
		// children, the three oldest go.
		if(mContainer.getChildCount() > 6){
			this.mContainer.removeViews(0, mContainer.getChildCount()- 6);
		}
		_addUserView(v);
		if(withfulldown){
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					DialogView.this.fullScroll(FOCUS_DOWN);
				}
				
			});
		}
	}

	public void fullDown(){
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				DialogView.this.fullScroll(FOCUS_DOWN);
			}
			
		});
	}
}

/*
 * Wraps one slot of an existing layout. The constructor looks up the slot, label and icon views by
 * the ids given and makes the slot focusable and clickable, and the other methods forward to those
 * views. setAppInfo fills the slot from an APPInfo, and showDefaultBg resets it to an empty
 * placeholder.
 */
package com.iflytek.xiri.custom.app.manager;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.iflytek.xiri.R;
import com.iflytek.xiri.nlp.AppLauncher.APPInfo;
import com.iflytek.xiri.utility.XiriUtil;

/**
 * One slot of the store search page (not a View itself): the slot's layout, its name and its
 * icon, found in the parent by id. An installed app's slot shows the installed background.
 */
public class AppPageItemView {
	private Context mContext;
	private View mItemView;
	private TextView mTextView;
	private ImageView mImageView;

	public AppPageItemView(Context context, View parent, int itemId, int textId, int imgId,
			View.OnClickListener listener) {
		mContext = context;
		mItemView = parent.findViewById(itemId);
		mTextView = (TextView) parent.findViewById(textId);
		mImageView = (ImageView) parent.findViewById(imgId);
		mItemView.setFocusable(true);
		mItemView.setOnClickListener(listener);
	}

	public void showDefaultBg() {
		mItemView.setBackgroundResource(R.drawable.item_bg_default);
		mTextView.setText("");
		mImageView.setImageResource(R.drawable.icon);
	}

	public void setAppInfo(APPInfo app) {
		// Only an entry marked not installed is checked against the device again. The flag is
		// written back into the shared APPInfo, so an app installed since the list was built shows
		// the installed background from now on.
		if (!app.isInstalled() && XiriUtil.apkInstalled(mContext, app.getPkg())) {
			app.setInstalled(true);
		}
		mItemView.setVisibility(View.VISIBLE);
		mItemView.setBackgroundResource(app.isInstalled() ? R.drawable.item_installed_bg : R.drawable.item_bg);
		mTextView.setText(app.getAppName());
		app.showIn(mImageView, R.drawable.icon);
	}

	public void setVisibility(int visibility) {
		mItemView.setVisibility(visibility);
	}

	public boolean isVisibility() {
		return mItemView.getVisibility() == View.VISIBLE;
	}

	public boolean isFocused() {
		return mItemView.isFocused();
	}

	public void requestFocus() {
		mItemView.requestFocus();
	}

	public void setFocusable(boolean focusable) {
		mItemView.setFocusable(focusable);
	}
}

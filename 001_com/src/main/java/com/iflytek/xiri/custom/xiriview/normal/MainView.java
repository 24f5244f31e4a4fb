/*
 * Front end that the rest of the program drives for each voice session: every show or set call is
 * logged and then forwarded to the one MyView created with it. Texts are wrapped in TextViews
 * built by textView, or in a UserItem for the user's words. Only user text and replies are also
 * added to CustomSkinHistory; toasts, errors and choice lists are not.
 */
package com.iflytek.xiri.custom.xiriview.normal;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.custom.xiriview.CustomSkinHistory;

/**
 * The session's overlay: creates the voice window (MyView) and puts into it what the user said,
 * the replies, toasts, errors and choice lists. Everything shown is also logged under "MainView".
 */
public class MainView {
	private static final String TAG = "MainView";

	/**
	 * When the current session's window was opened (the voice key went down).
	 */
	public static long starttime = 0;

	private Context mContext;
	private MyView mMyView;

	public MainView(Context context) {
		mContext = context;
		mMyView = new MyView(context);
	}

	public boolean hasShow() {
		return mMyView.hasShow();
	}

	public void show() {
		// Recorded on every show, replacing the previous session's time.
		starttime = System.currentTimeMillis();
		Log.d(TAG, "show");
		mMyView.show();
		// The start prompt is set after show(), so each newly shown window begins at the start
		// prompt.
		mMyView.setStartPrompt();
	}

	public void hide() {
		Log.d(TAG, "hide");
		mMyView.hide();
	}

	public void keyUp() {
		mMyView.keyUp();
	}

	public void showUserText(String text) {
		Log.d(TAG, "user: " + text);
		CustomSkinHistory.getInstance(mContext).getHistoryDialogs().addUserText(text);
		mMyView.showUserText(new UserItem(mContext, text));
	}

	public void showAppText(String text) {
		Log.d(TAG, "reply: " + text);
		CustomSkinHistory.getInstance(mContext).getHistoryDialogs().addAppText(text);
		mMyView.showAppView(textView(text, Color.WHITE));
	}

	public void showToast(String text) {
		Log.d(TAG, "toast: " + text);
		mMyView.showToastView(textView(text, Color.LTGRAY));
	}

	public void showError(String text) {
		Log.d(TAG, "error: " + text);
		// The previous error view is removed before the new one is added, so errors do not pile
		// up.
		mMyView.removeErrorView();
		mMyView.showError(textView(text, Color.rgb(0xff, 0x80, 0x80)));
	}

	public void showSelect(String title, String[] items, final Xiri.IView.ISelectListener listener) {
		Log.d(TAG, "select: " + title);
		LinearLayout list = new LinearLayout(mContext);
		list.setOrientation(LinearLayout.VERTICAL);
		// A null title leaves the list without a heading row.
		if (title != null) {
			list.addView(textView(title, Color.WHITE));
		}
		for (int i = 0; i < items.length; i++) {
			Log.d(TAG, "select item " + (i + 1) + ": " + items[i]);
			// Rows are numbered from 1 for display, while the listener gets the zero-based index:
			// items {A, B} show "1. A" and "2. B", and clicking the second calls onSelect(1).
			TextView item = textView((i + 1) + ". " + items[i], Color.rgb(0x66, 0xcc, 0xff));
			item.setFocusable(true);
			final int index = i;
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onSelect(index);
				}
			});
			list.addView(item);
		}
		mMyView.showAppView(list);
	}

	public void setStartPrompt() {
		mMyView.setStartPrompt();
	}

	public void setEndPrompt() {
		mMyView.setEndPrompt();
	}

	public void setRecording(int vol) {
		mMyView.setRecording(vol);
	}

	public void setRecognizing() {
		mMyView.setRecognizing();
	}

	public void setEndRecog() {
		mMyView.setEndRecog();
	}

	private TextView textView(String text, int color) {
		TextView tv = new TextView(mContext);
		tv.setText(text);
		tv.setTextColor(color);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		tv.setPadding(20, 8, 20, 8);
		// MATCH_PARENT width with WRAP_CONTENT height makes each line span its container and grow
		// with wrapped text; these params assume a LinearLayout parent.
		tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return tv;
	}
}

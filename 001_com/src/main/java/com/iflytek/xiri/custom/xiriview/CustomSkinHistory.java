/*
 * Keeps one process-wide history of the spoken dialog. MainView adds each user utterance and each
 * reply, and showHistory builds a fresh view of the newest entries for display. The list is
 * capped, drops its oldest entry first and lives only in memory.
 */
package com.iflytek.xiri.custom.xiriview;

import java.util.LinkedList;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The dialog history the overlay shows on DPAD_UP: what the user said and what was answered,
 * newest last.
 */
public class CustomSkinHistory {
	private static final int MAX_DIALOGS = 20;
	private static CustomSkinHistory mInstance = null;
	private Context mContext;
	private HistoryDialogs mHistoryDialogs = new HistoryDialogs();

	public static CustomSkinHistory getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new CustomSkinHistory(context);
		}
		return mInstance;
	}

	/**
	 * The Context from the first getInstance call is kept for every later view; contexts passed
	 * later are ignored.
	 */
	private CustomSkinHistory(Context context) {
		mContext = context;
	}

	public HistoryDialogs getHistoryDialogs() {
		return mHistoryDialogs;
	}

	public class HistoryDialogs {
		// Each entry: {text, "user"|"app"}.
		private LinkedList<String[]> mDialogs = new LinkedList<String[]>();

		public void addUserText(String text) {
			add(text, "user");
		}

		public void addAppText(String text) {
			add(text, "app");
		}

		private void add(String text, String who) {
			mDialogs.add(new String[] { text, who });
			// Example: the 21st add makes the size 21, so the first entry is removed and 20
			// remain.
			if (mDialogs.size() > MAX_DIALOGS) {
				mDialogs.removeFirst();
			}
		}

		/**
		 * A view of the last count entries, or a "no history" line.
		 */
		public LinearLayout showHistory(int count) {
			LinearLayout layout = new LinearLayout(mContext);
			layout.setOrientation(LinearLayout.VERTICAL);
			// Example: with 20 entries and count 5, the loop shows entries 15 to 19, oldest first;
			// a count above the size shows all entries, and a count of zero or less shows none.
			int start = Math.max(0, mDialogs.size() - count);
			for (int i = start; i < mDialogs.size(); i++) {
				String[] dialog = mDialogs.get(i);
				TextView tv = new TextView(mContext);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				tv.setPadding(20, 6, 20, 6);
				if ("user".equals(dialog[1])) {
					tv.setText("“" + dialog[0] + "”");
					tv.setTextColor(Color.rgb(0x66, 0xcc, 0xff));
					tv.setGravity(Gravity.RIGHT);
				} else {
					tv.setText(dialog[0]);
					tv.setTextColor(Color.LTGRAY);
				}
				layout.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			// The placeholder appears only when the history is empty, not when count selects no
			// entries.
			if (mDialogs.isEmpty()) {
				TextView tv = new TextView(mContext);
				tv.setText("暂无历史记录");
				tv.setTextColor(Color.LTGRAY);
				tv.setPadding(20, 6, 20, 6);
				layout.addView(tv);
			}
			return layout;
		}
	}
}

/*
 * A TextView for one user utterance: it wraps the text in quotes and shows it right-aligned in
 * light blue at 24 sp, padded, and filling its LinearLayout parent's width.
 */
package com.iflytek.xiri.custom.xiriview.normal;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * What the user said, as a line of the overlay's dialog (right-aligned, in quotes).
 */
public class UserItem extends TextView {

	public UserItem(Context context, String text) {
		super(context);
		setText("“" + text + "”");
		setTextColor(Color.rgb(0x66, 0xcc, 0xff));
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		setGravity(Gravity.RIGHT);
		setPadding(20, 10, 20, 10);
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}
}

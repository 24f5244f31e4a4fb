/*
 * Digit entry. It keeps no state and shows no candidates, so delete and action return false and
 * are left to the editor. reset only clears the candidate bar.
 */
package com.iflytek.xiri.ime.num;

import android.content.Context;

import com.iflytek.xiri.ime.MethodType;

import java.util.ArrayList;

/** Numbers: every key goes straight into the editor, a repeated digit as often as it is pressed. */
public class MethodNum extends MethodType {

	public MethodNum(Context context, Listener listener) {
		super(context, listener);
	}

	@Override
	public void doType(char key) {
		mListener.onMethodCommitText(String.valueOf(key));
	}

	@Override
	public void doMulType(char key, int count) {
		// The repeat count is ignored, so every press commits its key once.
		doType(key);
	}

	@Override
	public void doSelect(int index) {
	}

	@Override
	public boolean doDelete() {
		return false;
	}

	@Override
	public boolean doAction() {
		return false;
	}

	@Override
	public void reset() {
		mListener.onMethodUpdate(new ListResults(new ArrayList<String>(), ""), null);
	}
}

/*
 * Shared key handling for the typing methods. doType takes a whole character, and doMulType takes
 * a digit from a 12-key pad along with how often it was repeated. mulChar maps that digit and
 * count onto a table row, so repeated presses cycle through the row's characters.
 */
package com.iflytek.xiri.ime;

import android.content.Context;

/** A method that takes typed keys: whole characters, or digits pressed repeatedly on a 12-key pad. */
public abstract class MethodType extends Method {
	/** What each digit key types when pressed repeatedly; "↵" is the enter key. */
	protected static final String[] MULTI_KEYS = { " 0", ",.?!'@↵1", "abc2", "def3", "ghi4",
			"jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };

	public MethodType(Context context, Listener listener) {
		super(context, listener);
	}

	public abstract void doType(char key);

	/** key pressed count + 1 times in a row. */
	public abstract void doMulType(char key, int count);

	protected static char mulChar(String[] keys, char key, int count) {
		// key must be '0' to '9', because any other char indexes outside the table. count wraps
		// around: for the row "abc2", count 4 gives 4 % 4 = 0, which is 'a'.
		String chars = keys[key - '0'];
		return chars.charAt(count % chars.length());
	}

	protected static boolean isLetter(char c) {
		return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
	}
}

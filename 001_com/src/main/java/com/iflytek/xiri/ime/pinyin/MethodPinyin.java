/*
 * Two pieces of state: mLetters holds pinyin not yet converted, and mChosen holds the candidates
 * picked so far with the letters each consumed. composing() is the chosen text followed by the
 * letters. Every change calls update, which fills mResults and the parallel mUsed and reports
 * them. doSelect moves letters from mLetters into a choice, and doDelete undoes the last choice
 * once the letters run out.
 */
package com.iflytek.xiri.ime.pinyin;

import android.content.Context;

import com.iflytek.xiri.R;
import com.iflytek.xiri.ime.MethodType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Full pinyin. The letters typed are looked up in R.raw.py_map (pinyin -> characters and words,
 * most used first): the longest leading part of the letters that the table knows gives the
 * candidates; a chosen candidate takes its letters, and the text is committed once no letters are
 * left. Letters that start no known syllable yet show the first character of each syllable they
 * begin.
 */
public class MethodPinyin extends MethodType {
	private static final int MAX_RESULTS = 40;
	/**
	 * Like MULTI_KEYS, except that digits 2 to 9 give letters only and key 1 gives Chinese
	 * punctuation.
	 */
	private static final String[] MULTI_LETTERS = { " 0", "，。？！、↵1", "abc", "def", "ghi",
			"jkl", "mno", "pqrs", "tuv", "wxyz" };

	private final TreeMap<String, String[]> mMap = new TreeMap<String, String[]>();
	private final StringBuilder mLetters = new StringBuilder();
	/** Candidates chosen so far, each with the letters it took. */
	private final List<String[]> mChosen = new ArrayList<String[]>();
	private final List<String> mResults = new ArrayList<String>();
	/**
	 * mUsed.get(i) is how many leading letters mResults.get(i) would consume; add() keeps the two
	 * lists the same length.
	 */
	private final List<Integer> mUsed = new ArrayList<Integer>();

	public MethodPinyin(Context context, Listener listener) {
		super(context, listener);
		for (String[] line : readRaw(context, R.raw.py_map)) {
			String[] words = new String[line.length - 1];
			System.arraycopy(line, 1, words, 0, words.length);
			mMap.put(line[0], words);
		}
	}

	@Override
	public void doType(char key) {
		if (isLetter(key)) {
			mLetters.append(Character.toLowerCase(key));
			update();
		} else {
			String text = composing() + key;
			clear();
			mListener.onMethodCommitText(text);
		}
	}

	@Override
	public void doMulType(char key, int count) {
		// Keys 0 and 1 give a space or punctuation. The first press commits whatever is composed,
		// then the cycling symbol is shown as composing text and never enters mLetters.
		if (key == '0' || key == '1') {
			if (count == 0 && composing().length() > 0) {
				String text = composing();
				clear();
				mListener.onMethodCommitText(text);
			}
			mListener.onMethodComposingUpdate(String.valueOf(mulChar(MULTI_LETTERS, key, count)));
			update();
			return;
		}
		char c = mulChar(MULTI_LETTERS, key, count);
		// A first press appends a letter, and a repeat replaces the letter the previous press
		// added: pressing 2 then 2 again gives 'a' and then 'b'.
		if (count == 0 || mLetters.length() == 0) {
			mLetters.append(c);
		} else {
			mLetters.setCharAt(mLetters.length() - 1, c);
		}
		update();
	}

	@Override
	public void doSelect(int index) {
		if (index < 0 || index >= mResults.size()) {
			return;
		}
		int used = mUsed.get(index);
		// The candidate keeps the letters it took so doDelete can give them back. With letters
		// "nihao", choosing a candidate whose used is 2 leaves "hao" to convert.
		mChosen.add(new String[] { mResults.get(index), mLetters.substring(0, used) });
		mLetters.delete(0, used);
		if (mLetters.length() == 0) {
			StringBuilder text = new StringBuilder();
			for (String[] chosen : mChosen) {
				text.append(chosen[0]);
			}
			clear();
			mListener.onMethodCommitText(text.toString());
		} else {
			update();
		}
	}

	@Override
	public boolean doDelete() {
		if (mLetters.length() == 0 && mChosen.isEmpty()) {
			return false;
		}
		if (mLetters.length() > 0) {
			mLetters.deleteCharAt(mLetters.length() - 1);
		}
		// When the letters are used up, the last choice reopens. With chosen (X, "ni") and letters
		// "h", one delete removes the h and at once restores "ni" as the letters.
		if (mLetters.length() == 0 && !mChosen.isEmpty()) {
			mLetters.append(mChosen.remove(mChosen.size() - 1)[1]);
		}
		update();
		return true;
	}

	@Override
	public boolean doAction() {
		// Commits the chosen candidates followed by the raw letters, unconverted.
		String text = composing();
		if (text.length() == 0) {
			return false;
		}
		clear();
		mListener.onMethodCommitText(text);
		return true;
	}

	@Override
	public void reset() {
		clear();
		update();
	}

	private void clear() {
		mLetters.setLength(0);
		mChosen.clear();
		mResults.clear();
		mUsed.clear();
	}

	private String composing() {
		StringBuilder text = new StringBuilder();
		for (String[] chosen : mChosen) {
			text.append(chosen[0]);
		}
		return text.append(mLetters).toString();
	}

	private void add(String word, int used) {
		// A duplicate keeps its first position, which is its longest-prefix one, and nothing is
		// added past 40.
		if (mResults.size() < MAX_RESULTS && !mResults.contains(word)) {
			mResults.add(word);
			mUsed.add(used);
		}
	}

	private void update() {
		mResults.clear();
		mUsed.clear();
		String letters = mLetters.toString();
		// Longest prefix first: for "xian", the entries under "xian" come before those under "xia"
		// and "xi", when the table has them.
		for (int i = letters.length(); i > 0; i--) {
			String[] words = mMap.get(letters.substring(0, i));
			if (words != null) {
				for (String word : words) {
					add(word, i);
				}
			}
		}
		if (mResults.isEmpty() && letters.length() > 0) {
			// This fallback runs only when no prefix is a table key. tailMap starts at the letters
			// in sorted key order and stops at the first key that does not begin with them. Each
			// matching syllable contributes its first word, and each such word consumes all the
			// letters.
			for (Map.Entry<String, String[]> entry : mMap.tailMap(letters).entrySet()) {
				if (!entry.getKey().startsWith(letters)) {
					break;
				}
				add(entry.getValue()[0], letters.length());
			}
			if (mResults.isEmpty()) {
				// With no syllable at all, the letters themselves become the only candidate, so
				// selecting it commits them.
				add(letters, letters.length());
			}
		}
		String label = letters.length() > 0 ? mContext.getString(R.string.label_action_key_enter)
				: null;
		mListener.onMethodUpdate(new ListResults(mResults, composing()), label);
	}
}

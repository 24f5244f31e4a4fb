/*
 * English typing. Letters build the current word in mWord, and each change pushes the word as
 * composing text and re-runs update. update lists the word itself, then the dictionary words it
 * begins. Any non-letter commits the word with that character appended. Selecting a candidate, the
 * action key and reset all empty mWord, so mWord only ever holds the uncommitted word.
 */
package com.iflytek.xiri.ime.english;

import android.content.Context;

import com.iflytek.xiri.R;
import com.iflytek.xiri.ime.MethodType;

import java.util.ArrayList;
import java.util.List;

/**
 * English: the word being typed is composed in the editor; the candidates are the word as typed
 * and the words of R.raw.en_map that it begins.
 */
public class MethodEnglish extends MethodType {
	private static final int MAX_RESULTS = 20;

	private final List<String> mWords = new ArrayList<String>();
	private final StringBuilder mWord = new StringBuilder();
	private final List<String> mResults = new ArrayList<String>();

	public MethodEnglish(Context context, Listener listener) {
		super(context, listener);
		// Only the first field of each table line is kept, and candidates appear in the table's
		// line order.
		for (String[] line : readRaw(context, R.raw.en_map)) {
			mWords.add(line[0]);
		}
	}

	@Override
	public void doType(char key) {
		if (isLetter(key)) {
			mWord.append(key);
			mListener.onMethodComposingUpdate(mWord.toString());
			update();
		} else {
			// With no word pending this commits only the key itself, for example a space.
			String text = mWord.toString() + key;
			mWord.setLength(0);
			mListener.onMethodCommitText(text);
		}
	}

	/** Each letter of a 12-key pad is composed alone; the service commits it when the key rests. */
	@Override
	public void doMulType(char key, int count) {
		// The previous multitap letter is not kept in mWord, so candidates come from this one
		// letter alone.
		mWord.setLength(0);
		mListener.onMethodComposingUpdate(String.valueOf(mulChar(MULTI_KEYS, key, count)));
		update();
	}

	@Override
	public void doSelect(int index) {
		if (index >= 0 && index < mResults.size()) {
			String text = mResults.get(index);
			mWord.setLength(0);
			mListener.onMethodCommitText(text);
		}
	}

	@Override
	public boolean doDelete() {
		if (mWord.length() == 0) {
			return false;
		}
		mWord.deleteCharAt(mWord.length() - 1);
		mListener.onMethodComposingUpdate(mWord.toString());
		update();
		return true;
	}

	@Override
	public boolean doAction() {
		if (mWord.length() == 0) {
			return false;
		}
		String text = mWord.toString();
		mWord.setLength(0);
		mListener.onMethodCommitText(text);
		return true;
	}

	@Override
	public void reset() {
		mWord.setLength(0);
		update();
	}

	private void update() {
		mResults.clear();
		String word = mWord.toString();
		if (word.length() > 0) {
			mResults.add(word);
			String lower = word.toLowerCase();
			for (String w : mWords) {
				if (mResults.size() >= MAX_RESULTS) {
					break;
				}
				// Matching uses the lowercased word, but the typed prefix keeps its own case:
				// "Hel" against "hello" gives "Hel" + "lo" = "Hello". Only strictly longer words
				// match, so the typed word never appears twice. The typed word counts toward
				// MAX_RESULTS, leaving at most 19 dictionary words.
				if (w.length() > lower.length() && w.startsWith(lower)) {
					mResults.add(word + w.substring(word.length()));
				}
			}
		}
		// The enter label is shown only while a word is pending, just as doAction returns false
		// when mWord is empty.
		String label = word.length() > 0 ? mContext.getString(R.string.label_action_key_enter)
				: null;
		mListener.onMethodUpdate(new ListResults(mResults, word), label);
	}
}

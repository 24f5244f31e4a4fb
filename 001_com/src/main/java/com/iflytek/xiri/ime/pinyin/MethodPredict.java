/*
 * Next-character suggestions. doInput replaces the candidates with the table row for the last
 * character of the committed text and reports them with empty composing. Choosing a candidate
 * commits it and leaves the list unchanged. Delete and the action key both clear the list, and
 * their return values tell the service whether the key was used up here.
 */
package com.iflytek.xiri.ime.pinyin;

import android.content.Context;

import com.iflytek.xiri.R;
import com.iflytek.xiri.ime.Method;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Predictions: after text is committed, what most often follows its last character
 * (R.raw.st_map: character -> following characters, most used first).
 */
public class MethodPredict extends Method {
	private final Map<String, String[]> mMap = new HashMap<String, String[]>();
	private final List<String> mResults = new ArrayList<String>();

	public MethodPredict(Context context, Listener listener) {
		super(context, listener);
		for (String[] line : readRaw(context, R.raw.st_map)) {
			String[] words = new String[line.length - 1];
			System.arraycopy(line, 1, words, 0, words.length);
			mMap.put(line[0], words);
		}
	}

	public void doInput(String text) {
		mResults.clear();
		if (text != null && text.length() > 0) {
			// Only the last char is the lookup key, so for "ab" the key is "b".
			String[] words = mMap.get(text.substring(text.length() - 1));
			if (words != null) {
				for (String word : words) {
					mResults.add(word);
				}
			}
		}
		mListener.onMethodUpdate(new ListResults(mResults, ""), null);
	}

	@Override
	public void doSelect(int index) {
		if (index >= 0 && index < mResults.size()) {
			mListener.onMethodCommitText(mResults.get(index));
		}
	}

	/** Delete first takes the predictions away, then the editor's text. */
	@Override
	public boolean doDelete() {
		// The shown state is read before reset empties the list. A first delete returns true and
		// only hides the predictions; a second one returns false.
		boolean shown = !mResults.isEmpty();
		reset();
		return shown;
	}

	@Override
	public boolean doAction() {
		reset();
		// Always false: the list is dropped, and the key still goes to the editor.
		return false;
	}

	@Override
	public void reset() {
		mResults.clear();
		mListener.onMethodUpdate(new ListResults(mResults, ""), null);
	}
}

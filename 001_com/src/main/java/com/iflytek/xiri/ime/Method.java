/*
 * The base of every input method. The service feeds it key-level calls: select, delete, action and
 * reset here, plus typing calls in subclasses. The method answers only through its Listener, with
 * committed text, a composing update, or a fresh Results snapshot together with an action-key
 * label. Each subclass keeps its own state and builds a new ListResults each time that state
 * changes. readRaw loads a subclass's word table once, in its constructor.
 */
package com.iflytek.xiri.ime;

import android.content.Context;

import com.iflytek.xiri.ime.util.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * An input method: turns what the view sends into candidates and committed text, reported to its
 * Listener (the service).
 */
public abstract class Method {
	private static final String TAG = "Method";

	/**
	 * A read-only snapshot of the candidates given to onMethodUpdate; valid indexes run from 0 to
	 * getResultCount() - 1.
	 */
	public interface Results {
		int getResultCount();

		String getResult(int index);

		/** What is being composed (letters not yet turned into text), shown above the candidates. */
		String getComposing();
	}

	public interface Listener {
		void onMethodCommitText(String text, boolean associate);

		void onMethodCommitText(String text);

		void onMethodComposingUpdate(String text);

		/**
		 * The subclasses shown pass null as actionLabel whenever nothing is pending, and the enter
		 * label otherwise.
		 */
		void onMethodUpdate(Method.Results results, String actionLabel);
	}

	protected final Context mContext;
	protected final Listener mListener;

	public Method(Context context, Listener listener) {
		mContext = context;
		mListener = listener;
	}

	public abstract void reset();

	public abstract void doSelect(int index);

	/** Returns false when there was nothing of the method's own to delete. */
	public abstract boolean doDelete();

	/** Returns false when the action key is the editor's. */
	public abstract boolean doAction();

	protected static class ListResults implements Results {
		private final List<String> mList;
		private final String mComposing;

		public ListResults(List<String> list, String composing) {
			// The list is copied so the snapshot stays fixed, because the subclasses clear and
			// refill their own result lists on the next update.
			mList = new ArrayList<String>(list);
			mComposing = composing;
		}

		@Override
		public int getResultCount() {
			return mList.size();
		}

		@Override
		public String getResult(int index) {
			return mList.get(index);
		}

		@Override
		public String getComposing() {
			return mComposing;
		}
	}

	/** The lines of a raw data file, split at spaces; lines starting with '#' are comments. */
	protected static List<String[]> readRaw(Context context, int id) {
		List<String[]> lines = new ArrayList<String[]>();
		try {
			InputStream in = context.getResources().openRawResource(id);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.length() > 0 && !line.startsWith("#")) {
						// The pattern " +" splits at runs of spaces, so "a  b c" gives
						// {"a","b","c"}. The trim above keeps leading spaces from producing an
						// empty first field.
						lines.add(line.split(" +"));
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			DebugLog.e(TAG, "readRaw: " + e);
		}
		return lines;
	}
}

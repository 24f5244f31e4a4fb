/*
 * Builds and drives the keyboard window for a TV remote. The owning service calls show or
 * showLite, passes keys in through sendKey and sendMultKey, pushes conversion results through
 * update, and calls hide. In return, every meaningful action goes out through the Listener. Focus
 * is a "selected" key chosen from rows(): the candidate bar, then the rows of the current page,
 * then the function row. moveFocus steps through these rows, and OK clicks the focused key. The
 * speech panel starts a streaming recogniser fed by a Recorder thread. The handwriting canvas
 * reports strokes as they are drawn. Both panels replace the key area while they are open.
 */
package com.iflytek.xiri.ime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.iflytek.speech.RecognizerListener;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SpeechRecognizer;
import com.iflytek.xiri.Constants;
import com.iflytek.xiri.R;
import com.iflytek.xiri.ime.util.DebugLog;
import com.iflytek.xiri.ime.util.IMEAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The keyboard window (an input-method window on the service's token): the candidate bar, and
 * below it the letter, number or symbol page with a row of function keys; in its place the speech
 * panel or the handwriting canvas. The remote moves a focus over the keys (arrows) and presses the
 * focused one (OK); what the keys mean goes to the Listener.
 */
public class InputMethodView {
	private static final String TAG = "InputMethodView";
	/**
	 * Number of candidates shown at once. Left and right at the bar's ends page by this amount.
	 */
	private static final int PAGE_SIZE = 8;
	/**
	 * Keys per row on a symbol page. The last row is padded to this count.
	 */
	private static final int SYMBOLS_PER_ROW = 10;
	private static final int SAMPLE_RATE = 16000;
	private static final String SPEECH_ENGINE = "sms";
	private static final String SPEECH_PARAMS = "plain_result=true,vad_enable=0";

	public interface Listener {
		void onViewInput(String text);

		void onViewType(char key);

		void onViewHcrBegin(int width, int height);

		void onViewHcrAddStroke(List<Point> points, int wordcount, int complete);

		void onViewHcrEnd(List<Point> points, int wordcount, int complete);

		/** index of the candidate; -1 is the space key. */
		void onViewSelect(int index);

		void onViewDelete();

		void onViewAction();

		void onViewCancel();

		/** 0 pinyin, 1 English, 2 numbers. */
		void onViewChangeMethod(int methodtype);

		void onViewMulType(char key, int count);

		void onViewReset();

		/** true when the user opened the whole keyboard, false when only the candidate bar is wanted. */
		void onViewChange(boolean shiftclick);

		/** A key was taken with a meta key held (shift + letter). */
		void onViewMetaed();

		void onViewSpeech(String text);
	}

	/**
	 * True while the handwriting panel is inside mRoot. While set, sendKey handles only BACK.
	 */
	public boolean isHandWriting = false;

	private final Context mContext;
	private final Listener mListener;
	private final LayoutInflater mInflater;
	private final WindowManager mWindowManager;
	private final WindowManager.LayoutParams mParams;

	private final LinearLayout mRoot;
	private final ImageView mIcon;
	private final TextView mPrompt;
	private final LinearLayout mCandidates;
	private final View mKeyboard;
	private final FrameLayout mPageFrame;
	private final ViewGroup mFunctionRow;
	private final TextView mActionKey;
	private final ViewGroup mLetters;
	private final ViewGroup mNumbers;
	private final ViewGroup mSymbols;
	private final ViewGroup mSymbolTitle;
	private final ViewGroup mSymbolKeys;
	/**
	 * Each array's element 0 is the tab title, and the remaining elements are that page's symbol
	 * keys.
	 */
	private final List<String[]> mSymbolPages;
	/**
	 * The page currently inside mPageFrame, compared in showPage to avoid re-adding the same view.
	 */
	private ViewGroup mPage;

	private final View mSpeechPanel;
	private final TextView mSpeechLabel;
	private final TextView mSpeechText;
	private final ProgressBar mSpeechVolume;
	private final ViewGroup mHcrPanel;
	private final HcrCanvas mHcrCanvas;

	private boolean mShown = false;
	/**
	 * Tracks whether mRoot is in the window manager, so addView and removeView are each called
	 * only once.
	 */
	private boolean mAttached = false;
	/**
	 * Lite mode shows only the candidate bar and prompt. OK or an up/down key past the edge then
	 * goes to the editor.
	 */
	private boolean mLite = false;
	private boolean mShift = false;
	private boolean mSymbolPage = false;
	/**
	 * Set when open switched to numbers because the editor is numeric, so the next non-numeric
	 * editor switches back to pinyin.
	 */
	private boolean mAutoNum = false;
	private boolean mReleaseDownUp = false;
	/**
	 * Current method: 0 pinyin, 1 English, 2 numbers, as passed to onViewChangeMethod.
	 */
	private int mMethodIndex = 0;

	private Method.Results mResults;
	/**
	 * Index in mResults of the first candidate on the visible page, always a multiple of
	 * PAGE_SIZE.
	 */
	private int mFirst = 0;
	private View mFocus;
	/**
	 * The last focused key outside the candidate bar. defaultKey restores it because candidate
	 * views are rebuilt on every update.
	 */
	private View mLastKey;

	private SpeechRecognizer mRecognizer;
	private Recorder mRecorder;
	private boolean mSpeechShowing = false;
	/**
	 * mListening is true while microphone audio is being written. mRecognizing stays true until
	 * onEnd or a cancel, so closeSpeech knows whether the recogniser must be cancelled.
	 */
	private boolean mListening = false;
	private boolean mRecognizing = false;
	private final StringBuilder mSpeechResult = new StringBuilder();

	public InputMethodView(Context context, Listener listener, IBinder token) {
		mContext = context;
		mListener = listener;
		mInflater = LayoutInflater.from(context);
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// The window never takes key focus, so remote keys reach this view only through sendKey.
		// The token from the service is required; without a valid one, attach's addView throws
		// BadTokenException.
		mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_INPUT_METHOD,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		mParams.token = token;
		mParams.gravity = Gravity.BOTTOM;

		mRoot = (LinearLayout) mInflater.inflate(R.layout.softinput, null);
		mIcon = (ImageView) mRoot.findViewById(R.id.main_icon);
		mPrompt = (TextView) mRoot.findViewById(R.id.main_prompt);
		mCandidates = (LinearLayout) mRoot.findViewById(R.id.main_candidates);
		mKeyboard = mRoot.findViewById(R.id.main_soft_keyboard);
		mPageFrame = (FrameLayout) mRoot.findViewById(R.id.main_input_keyboard);
		mActionKey = (TextView) mRoot.findViewById(R.id.main_key_action);
		// The function row is the action key's parent. All its children share mFunctionClick,
		// which tells them apart by id.
		mFunctionRow = (ViewGroup) mActionKey.getParent();
		for (int i = 0; i < mFunctionRow.getChildCount(); i++) {
			mFunctionRow.getChildAt(i).setOnClickListener(mFunctionClick);
		}

		// Pages are inflated with mPageFrame only for layout params. showPage is what actually
		// puts one inside the frame.
		mLetters = (ViewGroup) mInflater.inflate(R.layout.softboard_abc, mPageFrame, false);
		mNumbers = (ViewGroup) mInflater.inflate(R.layout.keyboard_num, mPageFrame, false);
		bindKeys(mLetters);
		bindKeys(mNumbers);
		mSymbols = (ViewGroup) mInflater.inflate(R.layout.keyboard_symbol, mPageFrame, false);
		mSymbolTitle = (ViewGroup) mSymbols.findViewById(R.id.symbol_title);
		mSymbolKeys = (ViewGroup) mSymbols.findViewById(R.id.symbol_key_layout);
		// The tabs must exist before showSymbols(0), which activates tab 0 among mSymbolTitle's
		// children.
		mSymbolPages = Method.readRaw(context, R.raw.key_sym);
		for (int i = 0; i < mSymbolPages.size(); i++) {
			TextView tab = newKey(mSymbolPages.get(i)[0]);
			tab.setTag(i);
			tab.setOnClickListener(mTabClick);
			mSymbolTitle.addView(tab);
		}
		showSymbols(0);

		// Both panels are built once, and later added at index 1 of mRoot only while they are
		// open.
		mSpeechPanel = mInflater.inflate(R.layout.speech, mRoot, false);
		mSpeechLabel = (TextView) mSpeechPanel.findViewById(R.id.speech_label);
		mSpeechText = (TextView) mSpeechPanel.findViewById(R.id.label_speech_text);
		mSpeechVolume = (ProgressBar) mSpeechPanel.findViewById(R.id.speech_volume);
		mHcrPanel = (ViewGroup) mInflater.inflate(R.layout.hcr_canvas, mRoot, false);
		mHcrCanvas = new HcrCanvas(context);
		mHcrPanel.addView(mHcrCanvas, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Places the letters page and gives the first key the initial focus.
		showPage();
	}

	public boolean isVisible() {
		return mShown;
	}

	public void show(EditorInfo info) {
		mLite = false;
		open(info);
	}

	/** Only the candidate bar; OK opens the keyboard. */
	public void showLite(EditorInfo info) {
		mLite = true;
		open(info);
	}

	public void hide() {
		// Speech and handwriting are closed first, so a pending recognition is cancelled and drawn
		// strokes are reported through onViewHcrEnd before the reset.
		closeSpeech();
		closeHcr();
		mListener.onViewReset();
		mShown = false;
		if (mAttached) {
			mWindowManager.removeView(mRoot);
			mAttached = false;
		}
	}

	/** The editor shows its own completions: up and down are left to it. */
	public void isReleaseDownUp(boolean release) {
		mReleaseDownUp = release;
	}

	public boolean sendKey(int keyCode, KeyEvent event) {
		// While the speech panel is open, only BACK (close) and OK (stop listening) are taken.
		// Every other key returns false and goes back to the editor.
		if (mSpeechShowing) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				closeSpeech();
				return true;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				endSpeech();
				return true;
			}
			return false;
		}
		if (isHandWriting && keyCode == KeyEvent.KEYCODE_BACK) {
			closeHcr();
			return true;
		}
		if (keyCode == IMEAdapter.KEYCODE_IME_CHANGE) {
			changeMethod(mMethodIndex + 1);
			return true;
		}
		// When the editor shows its own completions, up and down are returned as unhandled so it
		// can use them.
		if (mReleaseDownUp && (keyCode == KeyEvent.KEYCODE_DPAD_UP
				|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
			return false;
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return moveFocus(keyCode);
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			// OK clicks the focused key. With no focus in lite mode, it opens the full keyboard
			// and tells the listener so.
			if (mFocus != null) {
				mFocus.performClick();
				return true;
			}
			if (mLite) {
				mLite = false;
				showPage();
				mListener.onViewChange(true);
				return true;
			}
			return false;
		case KeyEvent.KEYCODE_DEL:
			mListener.onViewDelete();
			return true;
		case KeyEvent.KEYCODE_SPACE:
			space();
			return true;
		case KeyEvent.KEYCODE_BACK:
			mListener.onViewCancel();
			return true;
		}
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			char c = (char) ('0' + keyCode - KeyEvent.KEYCODE_0);
			// Digits from a multi-tap pad start a tap sequence with count 0. Other devices type
			// the digit directly.
			if ((IMEAdapter.getInputDevice(keyCode, event) & IMEAdapter.DEVICE_MULTITAP) != 0) {
				mListener.onViewMulType(c, 0);
			} else {
				mListener.onViewType(c);
			}
			return true;
		}
		if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
			// mShift sets the case, and a held hardware shift flips it for this key. For example,
			// with mShift false and shift held, KEYCODE_B types 'B' and onViewMetaed fires.
			boolean upper = mShift;
			if (event != null && event.isShiftPressed()) {
				upper = !upper;
				mListener.onViewMetaed();
			}
			mListener.onViewType((char) ((upper ? 'A' : 'a') + keyCode - KeyEvent.KEYCODE_A));
			return true;
		}
		// Any other key with a printable Unicode character (above space) is typed. Control keys
		// and keys with no character return false.
		int unicode = event == null ? 0 : event.getUnicodeChar();
		if (unicode > ' ') {
			mListener.onViewType((char) unicode);
			return true;
		}
		return false;
	}

	/** A digit pressed count + 1 times in a row on a 12-key pad. */
	public boolean sendMultKey(int keyCode, int count, KeyEvent event) {
		// Only digits carry the repeat count. All other keys take the normal sendKey path.
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			mListener.onViewMulType((char) ('0' + keyCode - KeyEvent.KEYCODE_0), count);
			return true;
		}
		return sendKey(keyCode, event);
	}

	/** selected: these results follow a choice, so the focus goes to them. */
	public void update(Method.Results results, String label, boolean selected) {
		// This must be checked before fillCandidates, because refilling removes the old candidate
		// views that mFocus may point to.
		boolean inCandidates = mFocus != null && mFocus.getParent() == mCandidates;
		mResults = results;
		// New results always start at the first candidate page.
		mFirst = 0;
		fillCandidates();
		String composing = results == null || results.getComposing() == null ? ""
				: results.getComposing();
		// In lite mode, an empty composing string is replaced by the hint text, so the bar is
		// never blank.
		if (composing.length() == 0 && mLite) {
			composing = mContext.getString(R.string.label_nosoftkey_text);
		}
		mPrompt.setText(composing);
		if (label != null) {
			mActionKey.setText(label);
		}
		// The first candidate takes focus after a selection, when focus was already on the bar, or
		// in lite mode. Otherwise focus stays where it is while still reachable, or falls back to
		// defaultKey.
		if (mCandidates.getChildCount() > 0 && (selected || inCandidates || mLite)) {
			setFocus(mCandidates.getChildAt(0));
		} else if (!inRows(mFocus)) {
			setFocus(defaultKey());
		}
	}

	public void showHcr() {
		closeSpeech();
		if (!isHandWriting) {
			isHandWriting = true;
			// Added only once per opening. showPage then hides the key area, because isHandWriting
			// is set.
			mRoot.addView(mHcrPanel, 1);
		}
		mShown = true;
		showPage();
		attach();
	}

	public void closeHcr() {
		if (isHandWriting) {
			// The collected strokes are reported before the panel is removed, and the canvas is
			// cleared for the next opening.
			mHcrCanvas.finish();
			mRoot.removeView(mHcrPanel);
			isHandWriting = false;
			showPage();
		}
	}

	/** Opens the speech panel and starts listening; while listening it ends the speech instead. */
	public void showSpeech() {
		// A second call while listening acts as "done speaking" rather than starting over.
		if (mListening) {
			endSpeech();
			return;
		}
		closeHcr();
		if (!mSpeechShowing) {
			mSpeechShowing = true;
			mRoot.addView(mSpeechPanel, 1);
		}
		mSpeechLabel.setText(R.string.label_speech_start);
		mSpeechText.setText("");
		mSpeechVolume.setProgress(0);
		mShown = true;
		showPage();
		attach();

		mSpeechResult.setLength(0);
		if (mRecognizer == null) {
			// The recogniser is created once and reused for every session. Each session restarts
			// it with recognizeStream, and the Recorder supplies the audio.
			mRecognizer = SpeechRecognizer.createRecognizer(mContext, Constants.REC_INIT_PARA);
		}
		mRecognizer.recognizeStream(mRecognizerListener, SPEECH_ENGINE, SPEECH_PARAMS, null);
		mListening = true;
		mRecognizing = true;
		// A new Recorder thread is started for each session. stopRecorder only flags the old one
		// and drops the reference.
		mRecorder = new Recorder();
		mRecorder.start();
	}

	public boolean speechShowing() {
		return mSpeechShowing;
	}

	/** The user has finished speaking: the recognised text comes back through onViewSpeech. */
	public void endSpeech() {
		// Audio input ends here, but mRecognizing stays true until the recogniser calls onEnd with
		// the final text.
		if (mListening) {
			mListening = false;
			stopRecorder();
			mRecognizer.stopListening();
			mSpeechLabel.setText(R.string.label_speech_text);
		}
	}

	public void closeSpeech() {
		mListening = false;
		stopRecorder();
		// The recogniser is cancelled only if it has not ended yet. onEnd clears mRecognizing
		// before calling this, so a finished session is not cancelled.
		if (mRecognizing) {
			mRecognizing = false;
			mRecognizer.cancel();
		}
		if (mSpeechShowing) {
			mSpeechShowing = false;
			mRoot.removeView(mSpeechPanel);
			showPage();
		}
	}

	private void open(EditorInfo info) {
		// A null EditorInfo counts as class 0, which is not numeric.
		int type = info == null ? 0 : info.inputType & InputType.TYPE_MASK_CLASS;
		boolean number = type == InputType.TYPE_CLASS_NUMBER || type == InputType.TYPE_CLASS_PHONE
				|| type == InputType.TYPE_CLASS_DATETIME;
		// mAutoNum is set after changeMethod, because changeMethod clears it.
		if (number && mMethodIndex != 2) {
			changeMethod(2);
			mAutoNum = true;
		} else if (!number && mAutoNum) {
			changeMethod(0);
		}
		mShown = true;
		showPage();
		// Redraws the existing results and the focus for the newly opened editor.
		update(mResults, null, false);
		attach();
	}

	private void attach() {
		if (!mAttached) {
			try {
				mWindowManager.addView(mRoot, mParams);
				mAttached = true;
			} catch (WindowManager.BadTokenException e) {
				DebugLog.e(TAG, "addView: " + e);
			}
		}
	}

	private void changeMethod(int index) {
		// Methods cycle 0, 1, 2, then back to 0. For example, index 3 becomes 0. Switching method
		// always leaves the symbol page.
		mMethodIndex = index % 3;
		mAutoNum = false;
		mSymbolPage = false;
		mListener.onViewChangeMethod(mMethodIndex);
		showPage();
	}

	/** Puts the page of the current method (or the symbols) in place and shows what is open. */
	private void showPage() {
		ViewGroup page = mSymbolPage ? mSymbols : mMethodIndex == 2 ? mNumbers : mLetters;
		if (page != mPage) {
			mPageFrame.removeAllViews();
			mPageFrame.addView(page);
			mPage = page;
		}
		int icon = R.drawable.ime_pinyin2;
		if (isHandWriting) {
			icon = R.drawable.ime_hcr2;
		} else if (mSymbolPage) {
			icon = R.drawable.ime_symbol;
		} else if (mMethodIndex == 1) {
			icon = mShift ? R.drawable.ime_en_upper_lock_abc2 : R.drawable.ime_en_lower_abc2;
		} else if (mMethodIndex == 2) {
			icon = R.drawable.ime_digit;
		}
		mIcon.setImageResource(icon);
		// The key area is shown only when no lite mode, speech panel or handwriting panel is
		// active. rows() relies on this visibility to decide what focus can reach.
		boolean keys = !mLite && !mSpeechShowing && !isHandWriting;
		mKeyboard.setVisibility(keys ? View.VISIBLE : View.GONE);
		// When the page changes, the old focus may no longer be reachable, so focus moves to
		// defaultKey.
		if (mFocus == null || !inRows(mFocus)) {
			setFocus(defaultKey());
		}
	}

	private void showSymbols(int index) {
		mSymbolKeys.removeAllViews();
		String[] symbols = mSymbolPages.get(index);
		LinearLayout row = null;
		// Starts at 1 because element 0 is the tab title. New rows begin every SYMBOLS_PER_ROW
		// keys.
		for (int i = 1; i < symbols.length; i++) {
			if (row == null || row.getChildCount() == SYMBOLS_PER_ROW) {
				row = new LinearLayout(mContext);
				mSymbolKeys.addView(row);
			}
			TextView key = newKey(symbols[i]);
			key.setOnClickListener(mSymbolClick);
			row.addView(key);
		}
		// The last row is filled with empty weight-1 views so its keys keep the same width as full
		// rows. For example, 23 symbols give rows of 10, 10 and 3, plus 7 fillers.
		while (row != null && row.getChildCount() < SYMBOLS_PER_ROW) {
			row.addView(new View(mContext), new LinearLayout.LayoutParams(0, 0, 1));
		}
		for (int i = 0; i < mSymbolTitle.getChildCount(); i++) {
			mSymbolTitle.getChildAt(i).setActivated(i == index);
		}
	}

	private TextView newKey(String text) {
		TextView key = (TextView) mInflater.inflate(R.layout.candidate_item, null, false);
		key.setText(text);
		key.setBackgroundResource(R.drawable.key_bg);
		// Zero width with weight 1 makes all keys in a row share its width equally.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		// The 2 dp margin is converted to pixels using the screen density.
		int margin = Math.round(2 * mContext.getResources().getDisplayMetrics().density);
		params.setMargins(margin, margin, margin, margin);
		key.setLayoutParams(params);
		return key;
	}

	private void bindKeys(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup) {
				bindKeys((ViewGroup) child);
			} else {
				// Every leaf view of the page becomes a key that types its label's first
				// character.
				child.setOnClickListener(mTypeClick);
			}
		}
	}

	private void space() {
		if (mResults != null && mResults.getResultCount() > 0) {
			// With candidates present, space selects: index -1 means the space key, as the
			// Listener documents.
			mListener.onViewSelect(-1);
		} else {
			mListener.onViewInput(" ");
		}
	}

	private void fillCandidates() {
		mCandidates.removeAllViews();
		int count = mResults == null ? 0 : mResults.getResultCount();
		// Shows at most PAGE_SIZE results starting at mFirst. For example, 20 results with mFirst
		// = 16 show 16..19.
		for (int i = mFirst; i < count && i < mFirst + PAGE_SIZE; i++) {
			TextView item = (TextView) mInflater.inflate(R.layout.candidate_item, mCandidates,
					false);
			item.setText(mResults.getResult(i));
			// The tag holds the absolute result index, not the position on the page.
			item.setTag(i);
			item.setOnClickListener(mCandidateClick);
			mCandidates.addView(item);
		}
	}

	private List<List<View>> rows() {
		List<List<View>> rows = new ArrayList<List<View>>();
		// The candidate row is always first. An empty bar adds no row, so row 0 is then the first
		// key row.
		addRow(rows, mCandidates);
		if (mKeyboard.getVisibility() == View.VISIBLE) {
			addRows(rows, mPage);
			addRow(rows, mFunctionRow);
		}
		return rows;
	}

	private static void addRows(List<List<View>> rows, ViewGroup group) {
		// A group whose first child is a leaf is taken as one row. Otherwise only its child groups
		// are searched, and any leaves mixed in among them are skipped.
		if (group.getChildCount() > 0 && !(group.getChildAt(0) instanceof ViewGroup)) {
			addRow(rows, group);
			return;
		}
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof ViewGroup) {
				addRows(rows, (ViewGroup) group.getChildAt(i));
			}
		}
	}

	private static void addRow(List<List<View>> rows, ViewGroup group) {
		List<View> row = new ArrayList<View>();
		for (int i = 0; i < group.getChildCount(); i++) {
			View key = group.getChildAt(i);
			// Only visible, clickable views can take focus.
			if (key.getVisibility() == View.VISIBLE && key.isClickable()) {
				row.add(key);
			}
		}
		if (!row.isEmpty()) {
			rows.add(row);
		}
	}

	private boolean inRows(View view) {
		// The rows are rebuilt on every call, so the check always reflects the current page and
		// visibility.
		for (List<View> row : rows()) {
			if (row.contains(view)) {
				return true;
			}
		}
		return false;
	}

	private View defaultKey() {
		// Prefers the last keyboard key. Otherwise it takes the first key of the page when the
		// keyboard is shown, otherwise the first candidate, or null when there is none.
		if (mLastKey != null && inRows(mLastKey)) {
			return mLastKey;
		}
		if (mKeyboard.getVisibility() == View.VISIBLE) {
			List<List<View>> rows = new ArrayList<List<View>>();
			addRows(rows, mPage);
			return rows.get(0).get(0);
		}
		return mCandidates.getChildCount() > 0 ? mCandidates.getChildAt(0) : null;
	}

	private void setFocus(View view) {
		if (mFocus != null) {
			mFocus.setSelected(false);
		}
		mFocus = view;
		if (view != null) {
			// The selected state is what marks focus on screen. Candidates are not remembered in
			// mLastKey, because their views are replaced on every update.
			view.setSelected(true);
			if (view.getParent() != mCandidates) {
				mLastKey = view;
			}
		}
	}

	private boolean moveFocus(int keyCode) {
		List<List<View>> rows = rows();
		int r = -1;
		int c = -1;
		for (int i = 0; i < rows.size() && r < 0; i++) {
			c = rows.get(i).indexOf(mFocus);
			if (c >= 0) {
				r = i;
			}
		}
		// A focus that is not on any reachable row jumps to the first key of the first row.
		if (r < 0) {
			if (rows.isEmpty()) {
				return false;
			}
			setFocus(rows.get(0).get(0));
			return true;
		}
		List<View> row = rows.get(r);
		boolean candidates = mFocus.getParent() == mCandidates;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (c > 0) {
				setFocus(row.get(c - 1));
			} else if (candidates && mFirst > 0) {
				mFirst -= PAGE_SIZE;
				fillCandidates();
				setFocus(mCandidates.getChildAt(mCandidates.getChildCount() - 1));
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (c < row.size() - 1) {
				setFocus(row.get(c + 1));
			} else if (candidates && mFirst + PAGE_SIZE < mResults.getResultCount()) {
				mFirst += PAGE_SIZE;
				fillCandidates();
				setFocus(mCandidates.getChildAt(0));
			}
			return true;
		default:
			int next = r + (keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
			if (next < 0 || next >= rows.size()) {
				// Moving past the top or bottom row is consumed on the full keyboard. In lite mode
				// it returns false, so the editor receives the key.
				return !mLite;
			}
			List<View> to = rows.get(next);
			// The column is mapped by proportion and clamped to the target row. For example,
			// column 5 of a 10-key row moving into a 7-key row lands on 5 * 7 / 10 = 3.
			setFocus(to.get(Math.min(to.size() - 1, c * to.size() / row.size())));
			return true;
		}
	}

	private final View.OnClickListener mTypeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Sends the label's first character, so the relabel done by shift decides the case.
			mListener.onViewType(((TextView) v).getText().charAt(0));
		}
	};

	private final View.OnClickListener mSymbolClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mListener.onViewInput(((TextView) v).getText().toString());
		}
	};

	private final View.OnClickListener mTabClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showSymbols((Integer) v.getTag());
		}
	};

	private final View.OnClickListener mCandidateClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mListener.onViewSelect((Integer) v.getTag());
		}
	};

	private final View.OnClickListener mFunctionClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.main_key_change) {
				changeMethod(mMethodIndex + 1);
			} else if (id == R.id.main_key_shift) {
				mShift = !mShift;
				// Shift rewrites the letter keys' labels and then refreshes the English icon
				// between upper and lower case.
				relabel(mLetters);
				showPage();
			} else if (id == R.id.main_key_symbol) {
				// Toggles between the symbol page and the current method's page.
				mSymbolPage = !mSymbolPage;
				showPage();
			} else if (id == R.id.main_key_space) {
				space();
			} else if (id == R.id.main_key_delete) {
				mListener.onViewDelete();
			} else if (id == R.id.main_key_action) {
				mListener.onViewAction();
			}
		}
	};

	private void relabel(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup) {
				relabel((ViewGroup) child);
			} else {
				String text = ((TextView) child).getText().toString();
				((TextView) child).setText(mShift ? text.toUpperCase() : text.toLowerCase());
			}
		}
	}

	private final RecognizerListener mRecognizerListener = new RecognizerListener() {
		@Override
		public void onBeginOfSpeech() {
			mSpeechLabel.setText(R.string.label_release_text);
		}

		@Override
		public void onVolumeChanged(int volume) {
			mSpeechVolume.setProgress(volume);
		}

		@Override
		public void onEndOfSpeech() {
		}

		@Override
		public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
			for (RecognizerResult result : results) {
				mSpeechResult.append(result.text);
			}
			// Partial results accumulate in mSpeechResult, and the panel shows the whole text so
			// far.
			mSpeechText.setText(mSpeechResult);
		}

		@Override
		public void onEnd(SpeechError error) {
			// mRecognizing is cleared first, so closeSpeech does not cancel a session that has
			// already ended.
			mRecognizing = false;
			String text = mSpeechResult.toString();
			if (error != null) {
				DebugLog.d(TAG, "speech ended: " + error.getErrorCode());
			}
			closeSpeech();
			// Text goes to the listener only after the panel is closed, only without an error, and
			// only when something was recognised.
			if (error == null && text.length() > 0) {
				mListener.onViewSpeech(text);
			}
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, String obj) {
		}
	};

	private void stopRecorder() {
		if (mRecorder != null) {
			// The thread notices the flag after its current read and then releases the recorder.
			// The reference is dropped so the next session can start a new one.
			mRecorder.mRun = false;
			mRecorder = null;
		}
	}

	/** Reads the microphone into the recogniser until stopped. */
	private class Recorder extends Thread {
		volatile boolean mRun = true;

		@Override
		public void run() {
			AudioRecord record = null;
			try {
				// The buffer is at least the platform minimum for 16 kHz mono 16-bit PCM.
				int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 6400);
				record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
				record.startRecording();
				byte[] buffer = new byte[640];
				while (mRun) {
					int read = record.read(buffer, 0, buffer.length);
					// A read of zero or an error code ends recording.
					if (read <= 0) {
						break;
					}
					// Re-checked after the blocking read, so audio captured after a stop is not
					// written to the recogniser.
					if (mRun) {
						mRecognizer.writeAudio(buffer, 0, read);
					}
				}
			} catch (RuntimeException e) {
				DebugLog.e(TAG, "record: " + e);
			} finally {
				if (record != null) {
					record.release();
				}
			}
		}
	}

	/** The handwriting canvas: draws the strokes and hands each one to the Listener. */
	private class HcrCanvas extends View {
		private final Paint mPaint = new Paint();
		private final Path mPath = new Path();
		/**
		 * mPoints holds every point of every stroke since the last finish. mStroke holds the
		 * stroke being drawn.
		 */
		private final List<Point> mPoints = new ArrayList<Point>();
		private List<Point> mStroke = new ArrayList<Point>();

		HcrCanvas(Context context) {
			super(context);
			mPaint.setColor(Color.WHITE);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(6);
			mPaint.setAntiAlias(true);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(mPath, mPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			Point point = new Point((int) event.getX(), (int) event.getY());
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Only the first stroke after a finish reports onViewHcrBegin with the canvas
				// size.
				if (mPoints.isEmpty()) {
					mListener.onViewHcrBegin(getWidth(), getHeight());
				}
				mStroke = new ArrayList<Point>();
				mPath.moveTo(point.x, point.y);
				break;
			case MotionEvent.ACTION_MOVE:
				mPath.lineTo(point.x, point.y);
				break;
			case MotionEvent.ACTION_UP:
				mPath.lineTo(point.x, point.y);
				mStroke.add(point);
				mPoints.addAll(mStroke);
				// Each finished stroke is reported with complete 0. Only finish reports the whole
				// set with complete 1.
				mListener.onViewHcrAddStroke(mStroke, 0, 0);
				invalidate();
				return true;
			}
			// Down and move points are added to the current stroke here. The up point is added in
			// its own case.
			mStroke.add(point);
			invalidate();
			return true;
		}

		void finish() {
			if (!mPoints.isEmpty()) {
				// A copy is passed because mPoints is cleared right after.
				mListener.onViewHcrEnd(new ArrayList<Point>(mPoints), 0, 1);
			}
			mPoints.clear();
			mPath.reset();
			invalidate();
		}
	}
}

/*
 * Tests the input method service the way the framework drives it. Before each test, the service's
 * interface gets a token and is started on a focused single-line EditText with a search action.
 * Tests then send keys, click in the keyboard window, or send broadcasts, and check the editor's
 * text, the candidate bar and the editor actions received. The keyboard window is found among the
 * window manager's views by its input-method type. key() sends each key down and up and advances
 * the looper 200 ms, so delayed candidate and focus updates have run before the next assertion.
 */
package com.iflytek.xiri.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.AbstractInputMethodService;
import android.os.Binder;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.iflytek.speech.SpeechRecognizer;
import com.iflytek.xiri.R;
import com.iflytek.xiri.custom.app.AppsTestUtil;
import com.iflytek.xiri.ime.util.IMEAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The keyboard service as the framework drives it: token, an editor's connection, keys, broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ImeTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private InputMethod ime;
	private AbstractInputMethodService.AbstractInputMethodImpl binding;
	private EditText edit;
	/**
	 * Action codes the editor's listener received, in order. The listener returns add's result,
	 * true, so each action counts as handled.
	 */
	private final List<Integer> actions = new ArrayList<Integer>();

	@Before
	public void bindToAnEditor() {
		// The platform lets an app targeting SDK 19 replace the session interface (change 148086656
		// is enabled from SDK 33 on); Robolectric enables every change it does not know.
		Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(),
				Collections.singleton(148086656L)));
		ime = Robolectric.buildService(InputMethod.class).create().get();
		// startInput uses the EditText's own input connection, so text the service commits lands
		// in edit.
		binding = ime.onCreateInputMethodInterface();
		binding.attachToken(new Binder());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
		edit = new EditText(activity);
		activity.setContentView(edit);
		edit.requestFocus();
		edit.setSingleLine();
		edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		edit.setOnEditorActionListener((v, action, event) -> actions.add(action));
		EditorInfo info = new EditorInfo();
		binding.startInput(edit.onCreateInputConnection(info), info);
	}

	@After
	public void clear() {
		// The override and the speech property are process-wide, so both are cleared to keep them
		// out of later tests.
		Compatibility.clearOverrides();
		System.clearProperty(SpeechRecognizer.INPUT_PROPERTY);
	}

	private void show() {
		binding.showSoftInput(android.view.inputmethod.InputMethod.SHOW_EXPLICIT, null);
	}

	private void key(int... codes) {
		for (int code : codes) {
			ime.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
			ime.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		}
	}

	private View window() {
		WindowManager wm = (WindowManager) ime.getSystemService(Context.WINDOW_SERVICE);
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			// Returns the first view whose layout type is the input-method window, or null while
			// the keyboard window has never been added. The voice test relies on that null to mean
			// hidden.
			if (((WindowManager.LayoutParams) view.getLayoutParams()).type
					== WindowManager.LayoutParams.TYPE_INPUT_METHOD) {
				return view;
			}
		}
		return null;
	}

	private List<String> candidates() {
		List<String> texts = new ArrayList<String>();
		// Reads every child of the candidate bar as a TextView. This throws if the keyboard window
		// is absent.
		ViewGroup bar = (ViewGroup) window().findViewById(R.id.main_candidates);
		for (int i = 0; i < bar.getChildCount(); i++) {
			texts.add(((TextView) bar.getChildAt(i)).getText().toString());
		}
		return texts;
	}

	private String text() {
		return edit.getText().toString();
	}

	@Test
	public void pinyinCandidatesCommitThenPredictionsDeleteAndAction() {
		show();
		// Pinyin letters only compose: candidates appear, and the editor stays empty until one is
		// chosen.
		key(KeyEvent.KEYCODE_Z, KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_N,
				KeyEvent.KEYCODE_G);
		assertEquals("中", candidates().get(0));
		assertTrue(candidates().contains("钟"));
		assertEquals("", text());

		// up from the keys to the candidate bar, OK chooses; predictions follow and take the focus
		key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("中", text());
		assertEquals("国", candidates().get(0));
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("中国", text());

		// delete takes the predictions away first, then the editor's text
		key(KeyEvent.KEYCODE_DEL);
		assertTrue(candidates().isEmpty());
		assertEquals("中国", text());
		key(KeyEvent.KEYCODE_DEL);
		assertEquals("中", text());

		// the action key commits the letters as typed, then is the editor's action
		key(KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_I);
		// With letters still composing, the first click commits them as typed and fires no editor
		// action. Only the second click reaches the listener, with the search action set in setUp.
		window().findViewById(R.id.main_key_action).performClick();
		assertEquals("中ni", text());
		assertTrue(actions.isEmpty());
		window().findViewById(R.id.main_key_action).performClick();
		assertEquals(EditorInfo.IME_ACTION_SEARCH, (int) actions.get(0));
	}

	@Test
	public void englishAndNumbersByTheSwitchKey() {
		show();
		// In English mode, letters go straight into the editor, and the typed word stays as the
		// first candidate with completions after it. After DPAD_UP the focus is on position 0, so
		// hello presses of DPAD_RIGHT reach "hello", and choosing it replaces "hel".
		key(IMEAdapter.KEYCODE_IME_CHANGE);
		key(KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_L);
		assertEquals("hel", text());
		assertEquals("hel", candidates().get(0));
		int hello = candidates().indexOf("hello");
		assertTrue(hello > 0);
		key(KeyEvent.KEYCODE_DPAD_UP);
		for (int i = 0; i < hello; i++) {
			key(KeyEvent.KEYCODE_DPAD_RIGHT);
		}
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("hello", text());

		// The second switch gives digits with no candidates. The third switch returns to pinyin,
		// where "de" composes again.
		key(IMEAdapter.KEYCODE_IME_CHANGE);
		key(KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_2);
		assertEquals("hello422", text());
		assertTrue(candidates().isEmpty());

		key(IMEAdapter.KEYCODE_IME_CHANGE);
		key(KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_E);
		assertEquals("的", candidates().get(0));
	}

	@Test
	public void numberFieldsOpenOnTheNumberPage() {
		EditorInfo info = new EditorInfo();
		info.inputType = InputType.TYPE_CLASS_NUMBER;
		// The number type comes from the EditorInfo passed to startInput, while the connection is
		// created from a fresh one. The keyboard opens on its number page.
		binding.startInput(edit.onCreateInputConnection(new EditorInfo()), info);
		show();
		assertTrue(window().findViewById(R.id.num5).isShown());
		key(KeyEvent.KEYCODE_5);
		assertEquals("5", text());
	}

	@Test
	public void remoteBroadcastsReachTheEditor() throws Exception {
		// Submitted text and simulated input are appended in the order sent. The remote DEL then
		// removes one character.
		app.sendBroadcast(new Intent(IMEAdapter.REMOTE_SUBMIT_TEXT).putExtra("text", "abc"));
		app.sendBroadcast(new Intent(IMEAdapter.SIMULATION_INPUT_ACTION).putExtra("input_content", "你好"));
		ShadowLooper.idleMainLooper();
		assertEquals("abc你好", text());
		app.sendBroadcast(new Intent(IMEAdapter.REMOTE_KEY).putExtra("keycode", KeyEvent.KEYCODE_DEL));
		ShadowLooper.idleMainLooper();
		assertEquals("abc你", text());
		// another app, without the input permission, reaches nothing
		AppsTestUtil.install("com.example.other", "其他");
		app.createPackageContext("com.example.other", 0)
				.sendBroadcast(new Intent(IMEAdapter.REMOTE_SUBMIT_TEXT).putExtra("text", "abc"));
		ShadowLooper.idleMainLooper();
		assertEquals("abc你", text());
	}

	@Test
	public void voiceKeyStartsTheVoiceSessionWhileHiddenElseTheSpeechPanel() {
		// With the keyboard hidden, the voice key starts the session service with START and then
		// KEYUP, and no keyboard window is created.
		key(IMEAdapter.KEYCODE_IME_VOICE);
		Intent start = Shadows.shadowOf(app).getNextStartedService();
		assertEquals("com.iflytek.vocmd.START", start.getAction());
		assertEquals("com.iflytek.xiri", start.getPackage());
		assertEquals("com.iflytek.xiri.KEYUP", Shadows.shadowOf(app).getNextStartedService().getAction());
		assertNull(window());

		// with the keyboard open the key speaks into the editor instead
		show();
		// The property is the recogniser's result. A key down alone opens the speech panel in
		// place of the soft keyboard, and DPAD_CENTER commits the speech and brings the keyboard
		// back.
		System.setProperty(SpeechRecognizer.INPUT_PROPERTY, "明天见");
		ime.onKeyDown(IMEAdapter.KEYCODE_IME_VOICE, new KeyEvent(KeyEvent.ACTION_DOWN, IMEAdapter.KEYCODE_IME_VOICE));
		assertTrue(window().findViewById(R.id.speech_label).isShown());
		assertFalse(window().findViewById(R.id.main_soft_keyboard).isShown());
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("明天见", text());
		assertTrue(window().findViewById(R.id.main_soft_keyboard).isShown());
		// the next speech lands after the last one
		System.setProperty(SpeechRecognizer.INPUT_PROPERTY, "再会");
		ime.onKeyDown(IMEAdapter.KEYCODE_IME_VOICE, new KeyEvent(KeyEvent.ACTION_DOWN, IMEAdapter.KEYCODE_IME_VOICE));
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("明天见再会", text());
	}
}

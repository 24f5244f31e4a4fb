/*
 * Constants and helpers shared by the keyboard and its outside callers: broadcast actions, the
 * remote's key codes and two checks on input. getInputDevice classifies a key press so the service
 * can choose multitap typing. isSymbol tells a punctuation mark apart from text.
 */
package com.iflytek.xiri.ime.util;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

/**
 * The keyboard's outside protocol: the broadcast actions it listens to and sends, the remote's
 * special keys and the kind of device a key comes from.
 */
public class IMEAdapter {
	public static final String HCR_START_ACTION = "com.iflytek.xiri.ime.HCR_STATE_CHANGED";
	public static final String VOICE_START_ACTION = "com.iflytek.xiri.ime.VOICE_START";
	public static final String VIOCE_STOP_ACTIONS = "com.iflytek.xiri.ime.VOICE_STOP";
	public static final String REMOTE_KEY = "com.iflytek.xiri.ime.REMOTE_KEY";
	public static final String REMOTE_SUBMIT_TEXT = "com.iflytek.xiri.ime.REMOTE_SUBMIT_TEXT";
	public static final String SIMULATION_INPUT_ACTION = "com.iflytek.xiri.ime.SIMULATION_INPUT";
	public static final String EDITOR_STATUS = "com.iflytek.xiri.ime.EDITOR_STATUS";

	/**
	 * Every action the keyboard registers for, including several written out directly instead of
	 * through the constants above.
	 */
	public static final String[] ACTIONS_REGISTER = {
			HCR_START_ACTION,
			"com.iflytek.smartcontrol.WRITE_STATE_CHANGED",
			"com.iflytek.dmt.itv.voiceplatform.voicedetect.inputstart",
			VOICE_START_ACTION,
			"com.iflytek.dmt.itv.voiceplatform.voicedetect.inputstop",
			VIOCE_STOP_ACTIONS,
			REMOTE_KEY,
			REMOTE_SUBMIT_TEXT,
			SIMULATION_INPUT_ACTION,
			"com.changhong.dmt.itv.tvpartner.closeimeui",
			"com.changhong.system.systemkeyfor3rd",
			"com.inesa.imeui.close",
			"com.inesa.imeui.switch" };

	/** Handwriting mode the last start request asked for (extra "model"). */
	public static int HCR_MODEL = 0;

	/**
	 * The remote's voice key and language-switch key, taken from the platform's key codes.
	 */
	public static final int KEYCODE_IME_VOICE = KeyEvent.KEYCODE_VOICE_ASSIST;
	public static final int KEYCODE_IME_CHANGE = KeyEvent.KEYCODE_LANGUAGE_SWITCH;

	/** Bit of getInputDevice: the key comes from a 12-key pad, whose digits type letters by repeat. */
	public static final int DEVICE_MULTITAP = 1;

	public static int getInputDevice(int keyCode, KeyEvent event) {
		int device = 0;
		// Only digit keys can be multitap; any other key, or a null event, gives 0.
		if (event != null && keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			try {
				int type = event.getKeyCharacterMap().getKeyboardType();
				// NUMERIC and PREDICTIVE are the platform's 12-key keyboard types; on a full
				// keyboard, digits stay plain digits.
				if (type == KeyCharacterMap.NUMERIC || type == KeyCharacterMap.PREDICTIVE) {
					device |= DEVICE_MULTITAP;
				}
			} catch (RuntimeException e) {
				DebugLog.e("IMEAdapter", "getInputDevice: " + e);
			}
		}
		return device;
	}

	/** True for a punctuation mark or other sign: no letter, digit or space in it. */
	public static boolean isSymbol(String text) {
		if (text == null || text.length() == 0) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Any letter, digit or whitespace anywhere means the text is not a symbol: "?!" gives
			// true and "a!" gives false.
			if (Character.isLetterOrDigit(c) || Character.isWhitespace(c)) {
				return false;
			}
		}
		return true;
	}
}

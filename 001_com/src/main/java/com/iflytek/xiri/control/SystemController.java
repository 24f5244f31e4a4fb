/*
 * Handles control intents; only SENDKEY does anything. It injects a key-down and then a key-up
 * event for the given keycode through InputManager's injectInputEvent, reached by reflection. The
 * result is only logged.
 */
package com.iflytek.xiri.control;

import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.lang.reflect.Method;

/**
 * Runs inside the system app (002's ControlService loads it from this app's APK and calls
 * systemControl with each start intent), so what it does has system rights.
 */
public class SystemController {
	private static final String TAG = "SystemController";

	public static void systemControl(Context context, Intent intent) {
		String action = intent.getStringExtra(EventManager.EXTRA_ACTION);
		Log.d(TAG, "systemControl " + action);
		if (EventManager.ACTION_SENDKEY.equals(action)) {
			// A missing keycode extra injects KEYCODE_UNKNOWN.
			int keycode = intent.getIntExtra(EventManager.EXTRA_KEYCODE, KeyEvent.KEYCODE_UNKNOWN);
			boolean down = injectKey(context, KeyEvent.ACTION_DOWN, keycode);
			// The up event is always attempted, even when the down event failed, because both
			// calls run before their results are combined.
			boolean up = injectKey(context, KeyEvent.ACTION_UP, keycode);
			Log.d(TAG, "key " + keycode + " injected " + (down && up));
		}
	}

	/** InputManager.injectInputEvent (hidden API, needs INJECT_EVENTS: a system app has it). */
	private static boolean injectKey(Context context, int action, int keycode) {
		long now = SystemClock.uptimeMillis();
		// Both the down time and the event time are now. The event has no repeat, meta state,
		// scancode or flags, and marks a virtual keyboard device with keyboard source.
		KeyEvent event = new KeyEvent(now, now, action, keycode, 0, 0,
				KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD);
		try {
			InputManager im = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
			Method inject = InputManager.class.getMethod("injectInputEvent", InputEvent.class, int.class);
			return (Boolean) inject.invoke(im, event, 0);
		} catch (Exception e) {
			// Reflection, security or framework failures all give false.
			Log.e(TAG, "inject " + keycode + ": " + e);
			return false;
		}
	}
}

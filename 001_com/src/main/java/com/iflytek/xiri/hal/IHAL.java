/*
 * Single entry point through which the app asks vendor hardware code to perform an action,
 * exchanging values through a Bundle.
 */
package com.iflytek.xiri.hal;

import android.content.Context;
import android.os.Bundle;

/**
 * The TV maker's hardware layer. action is one of the com.iflytek.xiri2.hal.* actions in
 * Constants; values go in and come back through data (e.g. "volume", "brightness", "mute",
 * "keycode", "signalsource"). Returns false when the action is not done.
 */
public interface IHAL {
	boolean control(Context context, String action, Bundle data);
}

/*
 * Holds one shared constant, the Chinese locale used as the application locale.
 */
package com.iflytek.xiri.utility;

import java.util.Locale;

public class ApkSettings {

	// /////////
	// Locale
	// /////////

	public static final Locale appLocale = Locale.CHINA;

}

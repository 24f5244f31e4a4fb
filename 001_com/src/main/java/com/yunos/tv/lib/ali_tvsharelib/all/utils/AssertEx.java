/*
 * Throws IllegalStateException with the message when a condition is false; the one-argument form
 * supplies a fixed message.
 */
package com.yunos.tv.lib.ali_tvsharelib.all.utils;

/** Logic assertions of the library: a failed one is a programming error. */
public class AssertEx {

	public static void logic(boolean condition) {
		logic("logic assertion failed", condition);
	}

	public static void logic(String msg, boolean condition) {
		if (!condition) {
			throw new IllegalStateException(msg);
		}
	}
}

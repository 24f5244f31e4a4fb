package com.iflytek;

/**
 * Stand-in for the speech SDK's global settings (com.iflytek.Setting); no package serves the SDK.
 * It keeps what is set and does nothing else: this stand-in writes no log file and probes no network.
 */
public class Setting {

	public enum LOG_LEVEL { all, detail, normal, low, none }

	private static boolean sShowLogcat = false;
	private static LOG_LEVEL sLogLevel = LOG_LEVEL.none;
	private static String sLogFile = "";
	private static boolean sCheckNetwork = true;

	public static void showLogcat(boolean show) {
		sShowLogcat = show;
	}

	public static void saveLogFile(LOG_LEVEL level, String file) {
		sLogLevel = level;
		sLogFile = file;
	}

	public static void checkNetwork(boolean check) {
		sCheckNetwork = check;
	}
}

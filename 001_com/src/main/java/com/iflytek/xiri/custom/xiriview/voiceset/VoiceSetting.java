/*
 * Preference screen loaded from the settings XML resource. Its "version" entry's summary is filled
 * with the installed package's versionName. If the package lookup fails, the exception is
 * swallowed and the summary stays as the XML defines it.
 */
package com.iflytek.xiri.custom.xiriview.voiceset;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.iflytek.xiri.R;

/**
 * The voice settings screen (res/xml/settings.xml), opened from the help panel, the help menu and
 * the spoken "voice settings" command.
 */
public class VoiceSetting extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			findPreference("version").setSummary(version);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
}

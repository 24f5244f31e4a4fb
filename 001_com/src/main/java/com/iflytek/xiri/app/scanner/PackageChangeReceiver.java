/*
 * Forwards package broadcasts to FuzzyAppScanner.notifyAppChange, with the flag true only for
 * ACTION_PACKAGE_ADDED; every other action passes false. Broadcasts are ignored while the voice
 * service instance is absent.
 */
package com.iflytek.xiri.app.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.iflytek.xiri.Xiri;

/**
 * Keeps FuzzyAppScanner current: an installed app's declaration is read and checked, a removed
 * app's is dropped. The data is "package:<name>". Only while the voice service runs (the scanner
 * answers for it and shows its tips).
 */
public class PackageChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("FuzzyAppScanner", "package change " + intent.getAction() + " " + intent.getDataString());
        // Without the service the change is not recorded at all, not even deferred.
        if (Xiri.getInstance() == null) {
            return;
        }
        FuzzyAppScanner.getInstance(context).notifyAppChange(intent,
                Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()));
    }
}

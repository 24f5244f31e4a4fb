/*
 * Both entry points append the intent to the static EXECUTED list in call order. Nothing here
 * clears the list, so a test that checks it should clear it first.
 */
package com.example.tvvideo;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The plugin code of the test's video app, by the plugin convention (README). Under Robolectric a
 * dex file can't be loaded, so Xiri's DexClassLoader finds this class through its parent loader.
 */
public class XiriPlugin {
    public static final List<Intent> EXECUTED = new ArrayList<>();

    public static void onExecute(Context context, Intent intent) {
        EXECUTED.add(intent);
    }

    public static void onSceneExecute(Context context, Intent intent) {
        EXECUTED.add(intent);
    }
}

/*
 * Caches the parsed scene data of each package, built from the declaration texts stored in
 * SharedPreferences. getFuzzyGlobleSceneData compares the stored text with the text the cached
 * data came from. It parses again only when the text has changed, and drops entries whose text is
 * gone. init fills the cache for every stored package. The singleton keeps the context of its
 * first caller.
 */
package com.iflytek.xiri.app.scanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each app's accepted global declaration as a scene of that app. The texts are the ones
 * FuzzyAppScanner stores in XIRI_LOCAL_PRE_NAME_FUZZY (package -> accepted text), so only
 * declarations that passed the signature check (or came from a plugin) are used.
 */
public class FuzzyAppLocalScanner {
    private final static String TAG = "FuzzyAppLocalScanner";
    private static final String PREFERENCE_NAME = "XIRI_LOCAL_PRE_NAME_FUZZY";

    /**
     * Created by the first getInstance call; later context arguments are ignored.
     */
    private static FuzzyAppLocalScanner mLocalScanner = null;

    private Context mContext;
    private SharedPreferences mSp;
    // package -> the text its data was built from, and the data
    private HashMap<String, String> mTextMap = new HashMap<String, String>();
    private HashMap<String, FuzzyGlobalSceneData> mSceneDataMap = new HashMap<String, FuzzyGlobalSceneData>();

    public static FuzzyAppLocalScanner getInstance(Context context) {
        if (mLocalScanner == null) {
            mLocalScanner = new FuzzyAppLocalScanner(context);
        }
        return mLocalScanner;
    }

    private FuzzyAppLocalScanner(Context context) {
        mContext = context;
        mSp = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    // 载入上次保存的声明
    public void init() {
        Map<String, ?> all = mSp.getAll();
        for (String pkg : all.keySet()) {
            // Called only for its caching side effect; the result is discarded.
            getFuzzyGlobleSceneData(pkg);
        }
    }

    /**
     * Returns null when the package has no accepted declaration. The data is rebuilt when the
     * stored text has changed (install, update, plugin).
     */
    public synchronized FuzzyGlobalSceneData getFuzzyGlobleSceneData(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        String text = mSp.getString(packageName, null);
        // A missing or empty text removes any cached data, so a dropped package returns null.
        if (TextUtils.isEmpty(text)) {
            mTextMap.remove(packageName);
            mSceneDataMap.remove(packageName);
            return null;
        }
        if (!text.equals(mTextMap.get(packageName))) {
            // The text is recorded before parsing. When parsing fails, the same text is not parsed
            // again on later calls, and null is returned until the text changes.
            mTextMap.put(packageName, text);
            try {
                mSceneDataMap.put(packageName, new FuzzyGlobalSceneData(text));
            } catch (Exception e) {
                Log.d(TAG, "Exception here is " + e.getMessage());
                mSceneDataMap.remove(packageName);
            }
        }
        return mSceneDataMap.get(packageName);
    }
}

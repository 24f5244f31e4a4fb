package com.iflytek.xiri.nlp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.app.manager.TopActivityManager;
import com.iflytek.xiri.app.scanner.FuzzyAppLocalScanner;
import com.iflytek.xiri.app.scanner.FuzzyGlobalSceneData;
import com.iflytek.xiri.utility.Collector;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 前台应用的全局词: the raw text is exactly one of the listed words of the foreground app's own
 * declaration; the command goes to that app as a local one ("_localtype"), as NlpManager's
 * startGlobleSceneIntent does.
 */
public class GlobalFuzzyWord extends Xiri.NLPHandler {
    private static final String TAG = "GlobalFuzzyWord";

    private Context mContext;

    public GlobalFuzzyWord(Context context) {
        mContext = context;
    }

    @Override
    public boolean onbegin(Document doc) {
        Element rawtextElement = (Element) doc.getElementsByTagName("rawtext").item(0);
        if (rawtextElement == null) {
            return false;
        }
        String packageName = TopActivityManager.getInstance(mContext).getTopActivityPkgName();
        FuzzyGlobalSceneData sceneData = FuzzyAppLocalScanner.getInstance(mContext).getFuzzyGlobleSceneData(packageName);
        if (sceneData == null) {
            return false;
        }
        HashMap<String, String> returnMap = sceneData.getKeyFromRawText(rawtextElement.getTextContent());
        if (returnMap == null) {
            return false;
        }
        Intent intent = new Intent(NlpManager.FUZZY_APP_SERVICE_ACTION);
        intent.setPackage(packageName);
        intent.putExtra("_localtype", "localtype");
        intent.putExtra("_command", returnMap.get("key"));
        intent.putExtra("_token", getTalkid());
        intent.putExtra(returnMap.get("value_key"), returnMap.get("value"));
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put(returnMap.get("value_key"), returnMap.get("value"));
        if (Xiri.getInstance().hasPlugin(packageName)) {
            Xiri.getInstance().pluginOnSceneExecute(intent);
        } else {
            mContext.startService(intent);
        }
        Collector.getInstance(mContext).uploadNlpInfo(returnMap.get("key"), "local", packageName, null, hashMap);
        Log.d(TAG, Uri.decode(intent.toURI()));
        return true;
    }
}

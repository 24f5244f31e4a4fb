package com.iflytek.xiri.nlp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.app.scanner.FuzzyAppScanner;
import com.iflytek.xiri.app.scanner.FuzzyGlobalData;
import com.iflytek.xiri.utility.Collector;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 原话匹配: the raw text is exactly one of the listed words (the "id" form of "_fuzzy_words") of
 * an app's global declaration; the command goes to that app as NlpManager's global dispatch does.
 */
public class RawText extends Xiri.NLPHandler {
    private static final String TAG = "RawText";

    private Context mContext;

    public RawText(Context context) {
        mContext = context;
    }

    @Override
    public boolean onbegin(Document doc) {
        Element rawtextElement = (Element) doc.getElementsByTagName("rawtext").item(0);
        if (rawtextElement == null) {
            return false;
        }
        String rawtext = rawtextElement.getTextContent();
        HashMap<String, FuzzyGlobalData> bestApp = FuzzyAppScanner.getInstance(mContext).getBestApp(rawtext);
        if (bestApp.isEmpty()) {
            return false;
        }
        String packageName = bestApp.keySet().iterator().next();
        HashMap<String, String> returnMap = bestApp.get(packageName).getKeyFromRawText(rawtext);

        Intent intent = new Intent(NlpManager.FUZZY_APP_SERVICE_ACTION);
        intent.setPackage(packageName);
        intent.putExtra("_command", returnMap.get("key"));
        intent.putExtra("_token", getTalkid());
        intent.putExtra(returnMap.get("value_key"), returnMap.get("value"));
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put(returnMap.get("value_key"), returnMap.get("value"));
        if (Xiri.getInstance().hasPlugin(packageName)) {
            Xiri.getInstance().pluginOnExecute(packageName, intent);
        } else {
            mContext.startService(intent);
        }
        Collector.getInstance(mContext).uploadNlpInfo(returnMap.get("key"), "global", packageName, null, hashMap);
        Log.d(TAG, Uri.decode(intent.toURI()));
        return true;
    }
}

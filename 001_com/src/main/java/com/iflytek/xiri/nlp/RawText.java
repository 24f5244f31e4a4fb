/*
 * Asks FuzzyAppScanner which app's global declaration best fits the raw text. That app's data then
 * maps the raw text to a key map, and NlpManager.startGlobleIntent dispatches it to the app's
 * package. An empty scanner result or no key match returns false.
 */
package com.iflytek.xiri.nlp;

import android.content.Context;

import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.app.scanner.FuzzyAppScanner;
import com.iflytek.xiri.app.scanner.FuzzyGlobalData;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 原话匹配: the raw text is exactly one of the listed words (the "id" form of "_fuzzy_words") of
 * an app's global declaration; the command goes to that app through NlpManager's global dispatch.
 */
public class RawText extends Xiri.NLPHandler {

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
        // Only the first key of the returned map is used. If the map holds several packages, which
        // one comes first follows HashMap iteration order.
        String packageName = bestApp.keySet().iterator().next();
        HashMap<String, String> returnMap = bestApp.get(packageName).getKeyFromRawText(rawtext);
        if (returnMap == null) {
            return false;
        }
        NlpManager.getInstance(mContext).startGlobleIntent(returnMap, packageName);
        return true;
    }
}

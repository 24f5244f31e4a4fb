/*
 * Matches the raw text against the fuzzy scene data that the scanner holds for whichever package
 * is in the foreground. On a match, NlpManager starts that package's scene intent with the matched
 * key map. A missing raw text, missing scene data or no match each return false.
 */
package com.iflytek.xiri.nlp;

import android.content.Context;

import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.app.manager.TopActivityManager;
import com.iflytek.xiri.app.scanner.FuzzyAppLocalScanner;
import com.iflytek.xiri.app.scanner.FuzzyGlobalSceneData;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 前台应用的全局词: the raw text is exactly one of the listed words of the foreground app's own
 * declaration; the command goes to that app as a local one ("_localtype") through NlpManager's
 * startGlobleSceneIntent.
 */
public class GlobalFuzzyWord extends Xiri.NLPHandler {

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
        // The package is read at call time, so switching the foreground app between requests
        // changes which declaration gets matched.
        String packageName = TopActivityManager.getInstance(mContext).getTopActivityPkgName();
        FuzzyGlobalSceneData sceneData = FuzzyAppLocalScanner.getInstance(mContext).getFuzzyGlobleSceneData(packageName);
        if (sceneData == null) {
            return false;
        }
        HashMap<String, String> returnMap = sceneData.getKeyFromRawText(rawtextElement.getTextContent());
        if (returnMap == null) {
            return false;
        }
        NlpManager.getInstance(mContext).startGlobleSceneIntent(returnMap, packageName);
        return true;
    }
}

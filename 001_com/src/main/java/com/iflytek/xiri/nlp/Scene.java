/*
 * Built for one scene with that scene's fuzzy data, target package and token. It maps the raw text
 * to a command and sends the scene service action to that package. The intent goes through Xiri's
 * plugin path when the package is a plugin, and otherwise as a broadcast. The command is then
 * logged with the Collector under the scene type.
 */
package com.iflytek.xiri.nlp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.app.scanner.FuzzyLocalData;
import com.iflytek.xiri.utility.Collector;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 当前场景的本地处理: the raw text is exactly one of the scene's listed words (the "id" form of
 * "_fuzzy_words"); the command goes to the scene as NlpManager's scene dispatch does.
 */
public class Scene extends Xiri.NLPHandler {
    private static final String TAG = "Scene";

    private Context mContext;
    private FuzzyLocalData mSceneData;
    private String mPackageName;
    private String mToken;

    public Scene(Context context, FuzzyLocalData sceneData, String pkg, String token) {
        mContext = context;
        mSceneData = sceneData;
        mPackageName = pkg;
        mToken = token;
    }

    @Override
    public boolean onbegin(Document doc) {
        // A Scene built without scene data never handles any document.
        if (mSceneData == null) {
            return false;
        }
        Element rawtextElement = (Element) doc.getElementsByTagName("rawtext").item(0);
        if (rawtextElement == null) {
            return false;
        }
        HashMap<String, String> returnMap = mSceneData.getKeyFromRawText(rawtextElement.getTextContent());
        if (returnMap == null) {
            return false;
        }
        Intent intent = new Intent(NlpManager.FUZZY_SCENE_SERVICE_ACTION);
        // setPackage restricts the broadcast to the scene's own app.
        intent.setPackage(mPackageName);
        // _scene is added only for a non-empty scene string. The constructor's token goes as
        // _objhash and the matched key as _command.
        if (!mSceneData.getSceneString().isEmpty()) {
            intent.putExtra("_scene", mSceneData.getSceneString());
        }
        intent.putExtra("_objhash", mToken);
        intent.putExtra("_command", returnMap.get("key"));
        intent.putExtra("_token", getTalkid());
        // The matched value is sent under the extra name that the match itself supplies
        // (value_key), and the same pair is what gets logged below.
        intent.putExtra(returnMap.get("value_key"), returnMap.get("value"));
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put(returnMap.get("value_key"), returnMap.get("value"));
        if (Xiri.getInstance().hasPlugin(mPackageName)) {
            Xiri.getInstance().pluginOnSceneExecute(intent);
        } else {
            mContext.sendBroadcast(intent);
        }
        Collector.getInstance(mContext).uploadNlpInfo(returnMap.get("key"), "scene", mPackageName,
                mSceneData.getSceneString(), hashMap);
        Log.d(TAG, Uri.decode(intent.toURI()));
        return true;
    }
}

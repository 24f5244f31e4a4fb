/*
 * Adapts the declaration of an on-screen scene to FuzzyGlobalData's parser. Before super runs,
 * withNames fills the fields the parser takes from a global declaration. The scene name is then
 * read from the original text, so the JSON is parsed twice. The accessors delegate to
 * FuzzyGlobalData's pre-scene and command lookups.
 */
package com.iflytek.xiri.app.scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The declaration of the scene on screen, as its app answers the query: the global.xiri shape
 * ("_commands", "_fuzzy_words", optional "_pre_scene"...) plus "_scene", the scene's name, and
 * without "_appname"/"_appid". Parsed and matched by the same rules as FuzzyGlobalData; the scene
 * name stands for the app name.
 */
public class FuzzyLocalData extends FuzzyGlobalData {

    private String mSceneString = "";

    public FuzzyLocalData(String sceneJson) throws JSONException {
        // withNames is static because it must run before the super call. For example,
        // {"_scene":"player"} becomes {"_scene":"player","_appname":"player","_appid":""}.
        super(withNames(sceneJson), null);
        // optString gives "" when "_scene" is absent.
        mSceneString = new JSONObject(sceneJson).optString("_scene");
    }

    private static String withNames(String sceneJson) throws JSONException {
        JSONObject object = new JSONObject(sceneJson);
        // An _appname or _appid the scene already declares is kept as is.
        if (!object.has("_appname")) {
            object.put("_appname", object.optString("_scene"));
        }
        if (!object.has("_appid")) {
            object.put("_appid", "");
        }
        return object.toString();
    }

    public String getSceneString() {
        return mSceneString;
    }

    // 场景的focus,如"_VIDEO",取法同全局的_pre_scene
    public String getmSceneFocus() {
        // Passes null to FuzzyGlobalData's lookup for the declared _pre_scene value.
        return getmPreScene(null);
    }

    public boolean isContainCmd(String cmd) {
        return isContainDefList(cmd);
    }
}

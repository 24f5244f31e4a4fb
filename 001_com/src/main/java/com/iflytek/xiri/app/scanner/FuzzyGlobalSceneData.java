/*
 * Parses a declaration through FuzzyGlobalData, with a null second argument, and converts it with
 * changeToFuzzyList at construction, so every instance is in converted form; a JSONException from
 * parsing reaches the caller.
 */
package com.iflytek.xiri.app.scanner;

import org.json.JSONException;

/**
 * The foreground app's own global declaration, matched as a scene of that app while it is on top
 * (NlpManager sends its commands with "_localtype"). Same text and same rules as FuzzyGlobalData;
 * built ready to match.
 */
public class FuzzyGlobalSceneData extends FuzzyGlobalData {

    public FuzzyGlobalSceneData(String jsonString) throws JSONException {
        super(jsonString, null);
        changeToFuzzyList();
    }
}

/*
 * Lets a screen or view supply its scene declaration to Scene and receive the commands matched
 * against it.
 */
package com.iflytek.xiri.scene;

import android.content.Intent;

/**
 * The owner of a voice scene. onQuery returns the scene declaration (the JSON that
 * FuzzyLocalData reads: "_scene", "_commands", "_fuzzy_words"), or "" when it offers none;
 * onExecute receives the matched command (extras "_scene", "_command" and the slot values).
 */
public interface ISceneListener {
	String onQuery();

	void onExecute(Intent intent);
}

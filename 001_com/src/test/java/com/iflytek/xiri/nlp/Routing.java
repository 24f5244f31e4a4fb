/*
 * Shared helpers of the routing tests. `start` resets and starts the session, `sent` and `last`
 * look up the intents Robolectric recorded, `say` feeds a document holding only raw text, and
 * `cmd` builds a focus cmd result for `HandlersTest.process`.
 */
package com.iflytek.xiri.nlp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.iflytek.xiri.custom.app.AppsTestUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.shadows.ShadowLooper;

/** Helpers of the routing tests (CommandTest, LocalMatchTest, ...). */
class Routing {

    /** Starts the session service on fresh singletons and waits for its first scan of the apps. */
    static void start() throws Exception {
        AppsTestUtil.startSession();
    }

    /** The intents of the action (null: none) sent so far as broadcasts (broadcast) or service starts. */
    static List<Intent> sent(String action, boolean broadcast) {
        // `Objects.equals` lets a null action match intents that have no action, such as the
        // volume-key starts that `CommandTest` reads.
        List<Intent> found = new ArrayList<>();
        for (Intent i : broadcast ? shadowOf(AppsTestUtil.app()).getBroadcastIntents()
                : shadowOf(AppsTestUtil.app()).getAllStartedServices()) {
            if (Objects.equals(action, i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    static Intent last(String action, boolean broadcast) {
        List<Intent> found = sent(action, broadcast);
        // The most recent match, or null when there is none.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Routes what the speech stand-in gives for plain text: a document with the raw text only. */
    static boolean say(String rawtext) throws Exception {
        // There is no version or result element, so `NlpManager` has only the raw text to match
        // locally.
        String xml = "<nlp><rawtext>" + rawtext + "</rawtext></nlp>";
        boolean done = NlpManager.getInstance(AppsTestUtil.app()).process(DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
        ShadowLooper.idleMainLooper();
        return done;
    }

    /**
     * Callers may append elements after the keycode, as `CommandTest` does with id.
     */
    static String cmd(String keycode) {
        return "<focus>cmd</focus><object><keycode>" + keycode + "</keycode></object>";
    }
}

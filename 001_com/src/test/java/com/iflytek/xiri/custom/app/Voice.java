/*
 * Simulates one push-to-talk voice session. The recogniser's result is handed over in a system
 * property, and the session service gets a start command and then a key-up command. Between and
 * after them, the main looper is advanced in simulated time so the scene's answer can arrive.
 * replied() scans the Robolectric log for the session's feedback line.
 */
package com.iflytek.xiri.custom.app;

import android.content.Intent;
import android.os.Looper;

import com.iflytek.xiri.Xiri;

import java.time.Duration;

import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import stubs.server.ReplacementServer;

import static org.robolectric.Shadows.shadowOf;

/** The scene side of a voice command, as the session and NlpManager drive a screen's scene. */
public class Voice {

    /**
     * Says something in a voice session: the session asks the shown scene for its declaration and
     * routes the recogniser's result to it. "<nlp>..." is a whole result document, other "<...>" the
     * object of a cmd result, other text what the recogniser heard.
     */
    public static void say(ServiceController<Xiri> xiri, String input) throws Exception {
        ReplacementServer.ensureStarted(); // the recogniser's network probe
        // Text not starting with "<" is the heard text. A "<nlp>" document only gains the XML
        // declaration. Any other markup, such as <id>3</id>, becomes the object of a version 3.0
        // cmd result.
        System.setProperty("xiri.speech.input", !input.startsWith("<") ? input
                : "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + (input.startsWith("<nlp>") ? input
                : "<nlp><version>3.0</version><rawtext>说</rawtext><result><focus>cmd</focus><object>" + input
                + "</object></result></nlp>"));
        try {
            // Start and key-up use start ids 1 and 2. 700 ms are simulated after the start and
            // 1500 ms after the key-up.
            xiri.withIntent(new Intent(Xiri.ACTION_START)).startCommand(0, 1);
            run(700);
            xiri.withIntent(new Intent(Xiri.ACTION_KEYUP)).startCommand(0, 2);
            run(1500);
        } finally {
            // Cleared in finally, so a failing command cannot leak its input into the next
            // session.
            System.clearProperty("xiri.speech.input");
        }
    }

    /** Whether the session replied the text. */
    public static boolean replied(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The log builds up over the whole test, so a reply from an earlier command also
            // matches.
            if (item.msg.contains("feedback") && item.msg.endsWith(text)) {
                return true;
            }
        }
        return false;
    }

    static void run(long ms) throws InterruptedException {
        // Each step sleeps 5 ms of real time for worker threads, then advances the main looper's
        // clock by 100 ms. For example, 700 ms means seven steps.
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}

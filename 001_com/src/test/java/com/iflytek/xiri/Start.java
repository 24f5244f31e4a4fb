/*
 * Drives one full voice session inside Robolectric and prints what it produced. It builds the Xiri
 * service and marks the speech engine ready. It sends the start command, advances the looper clock
 * one second, then sends key-up. It keeps advancing until the overlay logs its hide message or 30
 * seconds of looper time pass. Results come from shared Robolectric records: MainView log lines,
 * the engine's spoken list, and the application's started activities, services and broadcasts.
 */
package com.iflytek.xiri;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

import stubs.server.ReplacementServer;

/**
 * The README's start of the main app: the host (Robolectric) starts the voice session as the IME
 * does (com.iflytek.vocmd.START, the voice key held for a second, com.iflytek.xiri.KEYUP), the
 * speech stand-in hears what -Dxiri.speech.input holds (plain text or a result document; nothing:
 * no speech), the replacement server answers; then it prints what the overlay showed, what was
 * spoken and the intents and broadcasts the app sent.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ReplacementServer.ensureStarted();
        // Any date or time of day the app derives from the current time will match the real date.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli()); // the TV's clock
        Application app = RuntimeEnvironment.getApplication();
        // The engine read below is the last instance created, so the service must be built first;
        // the test then fires its stored init listener with SUCCESS itself.
        ServiceController<Xiri> xiri = Robolectric.buildService(Xiri.class).create();
        ((ShadowTextToSpeech) Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance()))
                .getOnInitListener().onInit(TextToSpeech.SUCCESS);

        xiri.withIntent(new Intent(Xiri.ACTION_START)).startCommand(0, 1);
        // One second of holding the key is ten 100 ms looper steps, each with a 5 ms real sleep so
        // worker threads can progress.
        run(1000);
        xiri.withIntent(new Intent(Xiri.ACTION_KEYUP)).startCommand(0, 2);
        // Polls at most 300 steps of 100 ms. The LogItem list's toString includes each message, so
        // the substring check finds the hide entry.
        for (int i = 0; i < 300 && !ShadowLog.getLogsForTag("MainView").toString().contains("msg='hide'"); i++) {
            run(100);
        }
        // One more second lets work queued after hide run before the records are read.
        run(1000);

        System.out.println("== said: " + System.getProperty("xiri.speech.input", "(nothing)"));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainView")) {
            System.out.println("== overlay: " + item.msg);
        }
        for (String text : ((ShadowTextToSpeech) Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance()))
                .getSpokenTextList()) {
            System.out.println("== spoken: " + text);
        }
        // getNextStartedActivity removes each intent it returns, so this loop drains the queue;
        // the broadcasts below are only read.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("== activity: " + Uri.decode(i.toUri(0)));
        }
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("== service: " + Uri.decode(i.toUri(0)));
        }
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            System.out.println("== broadcast: " + Uri.decode(i.toUri(0)));
        }
    }

    private static void run(long ms) throws InterruptedException {
        // Counts in whole 100 ms steps rounded up: run(250) makes three steps and advances the
        // clock 300 ms.
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}

/*
 * Checks App, the helper a program uses to take part in a voice session. begin stores the _token
 * of the starting intent, and every request it broadcasts carries that token. A reply is taken
 * only when its key matches the token. Sent broadcasts are read from the shadow application.
 * Replies are delivered by broadcasting them and idling the main looper, which runs the registered
 * receivers.
 */
package com.iflytek.xiri.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Application context = RuntimeEnvironment.getApplication();

    private List<Intent> sent() {
        return Shadows.shadowOf(context).getBroadcastIntents();
    }

    /**
     * Returns the last broadcast with that action, or null. Several requests are sent before it is
     * called, so only the newest of each action is checked.
     */
    private Intent lastSent(String action) {
        Intent found = null;
        for (Intent i : sent()) {
            if (action.equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    @Test
    public void requestsCarryTheTokenAndASelectionComesBack() {
        App app = new App(context);
        app.begin(new Intent().putExtra("_token", 42));
        app.showText("你好", true, 0, false);
        app.speakText("说话");
        final List<Integer> selected = new ArrayList<>();
        app.showSelect("选哪个", new String[] {"甲", "乙"}, selected::add);

        Intent text = lastSent(App.ACTION_APP_SHOWTEXT);
        assertEquals(42, text.getIntExtra("_token", 0));
        assertEquals("你好", text.getStringExtra("text"));
        Intent speak = lastSent(App.ACTION_APP_SPEAK);
        assertEquals(42, speak.getIntExtra("_token", 0));
        assertEquals("说话", speak.getStringExtra("text"));
        Intent select = lastSent(App.ACTION_APP_SHOWSELECT);
        assertEquals(42, select.getIntExtra("_token", 0));
        assertArrayEquals(new String[] {"甲", "乙"}, select.getStringArrayExtra("selectResult"));

        // a reply for another session and a malformed index are dropped
        context.sendBroadcast(new Intent(App.ACTION_ONSELECT).putExtra("talkKey", 7).putExtra("index", "0"));
        context.sendBroadcast(new Intent(App.ACTION_ONSELECT).putExtra("talkKey", 42).putExtra("index", "x"));
        context.sendBroadcast(new Intent(App.ACTION_ONSELECT).putExtra("talkKey", 42).putExtra("index", "1"));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(1), selected);
    }

    @Test
    public void waitSpeakAsksAndRunsOnceOnSpeakComplete() {
        App app = new App(context);
        app.begin(new Intent().putExtra("_token", 5));
        final int[] runs = {0};
        // waitSpeak both sends ACTION_APP_WAITSPEAK and holds the runnable until speech completes.
        app.waitSpeak(() -> runs[0]++);
        assertEquals(5, lastSent(App.ACTION_APP_WAITSPEAK).getIntExtra("_token", 0));

        context.sendBroadcast(new Intent(App.ACTION_ONSPEAKCOMPLETE).putExtra("_token", 5));
        // The second completion finds no runnable left, so the count stays at 1.
        context.sendBroadcast(new Intent(App.ACTION_ONSPEAKCOMPLETE).putExtra("_token", 5));
        ShadowLooper.idleMainLooper();
        assertEquals(1, runs[0]);
    }
}

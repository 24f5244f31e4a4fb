/*
 * Runs one voice session end to end through App, the helper an outside program uses to take part
 * in it. The session starts from an ACTION_START intent, and its talk id becomes the token that
 * every App request carries. Results are read back from lines logged under the Xiri tag and from
 * the views of open windows. One case sends text and a choice list, then checks what is shown,
 * spoken and returned. The other checks the closing delay. Each case calls Routing.start() before
 * the service starts.
 */
package com.iflytek.xiri.nlp;

import static com.iflytek.xiri.custom.app.AppsTestUtil.app;
import static com.iflytek.xiri.nlp.HandlersTest.feedback;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.custom.app.AppsTestUtil;
import com.iflytek.xiri.utility.App;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** An app drives the session with the com.iflytek.vocmd.* broadcasts (utility/App; Epg answers). */
@RunWith(RobolectricTestRunner.class)
public class VocmdTest {

    @Test
    public void anAppsTextIsShownAndSpokenAndItsChoiceComesBack() throws Exception {
        Routing.start();
        Xiri.getInstance().onStartCommand(new Intent(Xiri.ACTION_START), 0, 1);
        // This talk id belongs to the session just started; an App begun with any other value, as
        // stale is with token + 1, belongs to another session.
        int token = Xiri.getInstance().getTalkid();
        App player = new App(app());
        player.begin(new Intent().putExtra("_token", token));
        App stale = new App(app());
        stale.begin(new Intent().putExtra("_token", token + 1));

        player.showText("为您找到两部影片", true, 0, false);
        stale.showText("别的会话", true, 0, false); // another session's request is dropped
        // Requests are broadcasts, so nothing is shown or logged until the main looper runs their
        // receivers.
        ShadowLooper.idleMainLooper();
        assertEquals("为您找到两部影片", feedback());
        assertTrue(ShadowLog.getLogsForTag("Xiri").stream().anyMatch(l -> l.msg.equals("speak 为您找到两部影片")));

        List<Integer> picked = new ArrayList<>();
        player.showSelect("选择影片", new String[] {"甲", "乙"}, picked::add);
        ShadowLooper.idleMainLooper();
        ArrayList<View> items = new ArrayList<>();
        for (View window : AppsTestUtil.windows()) {
            // Items are numbered from 1 in their text, so "2. 乙" is the second entry, and its
            // zero-based index 1 is what reaches the callback.
            window.findViewsWithText(items, "2. 乙", View.FIND_VIEWS_WITH_TEXT);
        }
        items.get(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(1), picked);
        assertEquals("乙", feedback());
    }

    @Test
    public void closeDelayEndsTheSessionAfterTheUsualDelay() throws Exception {
        Routing.start();
        Xiri.getInstance().onStartCommand(new Intent(Xiri.ACTION_START), 0, 1);
        App.closeDelay(app());
        // Idling to 100 ms short of Xiri.DEFAULT_EXIT_TIME, then 200 ms more, requires "exit" to
        // be logged inside a 200 ms window around that delay.
        ShadowLooper.idleMainLooper(Xiri.DEFAULT_EXIT_TIME - 100, TimeUnit.MILLISECONDS);
        assertTrue(ShadowLog.getLogsForTag("Xiri").stream().noneMatch(l -> l.msg.equals("exit")));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(ShadowLog.getLogsForTag("Xiri").stream().anyMatch(l -> l.msg.equals("exit")));
    }
}

/*
 * Tests channel results (focus tvchannel). Each processed result with a name or a number starts
 * `XiriVideoService` with the tvchannel action, and a result with neither starts nothing, so
 * exactly two starts are recorded. The second test drives the `Tv` helper instead: it reports a
 * look-back app as on, then sends an empty channel-name list.
 */
package com.iflytek.xiri.nlp;

import static com.iflytek.xiri.nlp.HandlersTest.process;
import static com.iflytek.xiri.nlp.Routing.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.iflytek.xiri.video.Tv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Channels (focus tvchannel) go to XiriVideoService. */
@RunWith(RobolectricTestRunner.class)
public class TVChannelTest {

    @Test
    public void channelByNamesOrByNumber() throws Exception {
        Routing.start();
        assertTrue(process("山西卫视", "<focus>tvchannel</focus><object><name>陕西卫视</name><name>山西卫视</name>"
                + "<category>卫视</category></object>"));
        assertTrue(process("五频道", "<focus>tvchannel</focus><object><channel_id>5</channel_id></object>"));
        assertTrue(process("换台", "<focus>tvchannel</focus>")); // nothing to change to: no intent

        List<Intent> sent = sent("com.iflytek.xiri.tvchannel", false);
        // Only the first two results produced a start.
        assertEquals(2, sent.size());
        assertEquals("com.iflytek.xiri.video.XiriVideoService", sent.get(0).getComponent().getClassName());
        assertEquals("山西卫视", sent.get(0).getStringExtra("channelName"));
        // Of the two names, only the one equal to the raw text is kept in the list.
        assertEquals(Arrays.asList("山西卫视"), sent.get(0).getStringArrayListExtra("channelnameList"));
        assertEquals("卫视", sent.get(0).getStringExtra("category"));
        assertEquals("5", sent.get(1).getStringExtra("channelIndex"));
    }

    @Test
    public void anEmptyNameListInLookBackAsksForAChannel() throws Exception {
        Tv.start();
        Tv.report("tv_back", "com.example.tvback", "ON", "湖南卫视");
        Tv.say(new Intent("com.iflytek.xiri.tvchannel").putStringArrayListExtra("channelnameList", new ArrayList<String>()));
        assertEquals("请指定要播放的频道！", Tv.feedback());
        // Reported off again so the look-back state does not carry over into other tests.
        Tv.report("tv_back", "com.example.tvback", "OFF", "");
    }
}

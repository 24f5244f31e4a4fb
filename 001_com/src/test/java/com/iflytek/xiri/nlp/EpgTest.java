/*
 * Tests programme-guide results (focus epg). `date` builds a datetime element a given number of
 * days from today, so the expectations hold on any day the tests run. Each result is checked
 * through the last service start of its action. A channel guide, a named programme on a future or
 * past day, and a look-back request each go to their own action.
 */
package com.iflytek.xiri.nlp;

import static com.iflytek.xiri.nlp.HandlersTest.process;
import static com.iflytek.xiri.nlp.Routing.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The programme guide (focus epg) goes to XiriVideoService. */
@RunWith(RobolectricTestRunner.class)
public class EpgTest {

    /**
     * Both `date` and `date_orig` hold the ISO form of today plus `days`; negative days give past
     * dates.
     */
    private static String date(int days) {
        LocalDate d = LocalDate.now().plusDays(days);
        return "<datetime><date>" + d + "</date><date_orig>" + d + "</date_orig></datetime>";
    }

    @Test
    public void guideProgramOnLaterOrPastAndLookBack() throws Exception {
        Routing.start();
        assertTrue(process("湖南卫视的节目单", "<focus>epg</focus><object><tvchannel>湖南卫视</tvchannel>"
                + "<category>节目</category></object>"));
        assertEquals("湖南卫视", last("com.iflytek.xiri.video.epg", false).getStringExtra("channelName"));

        // a named programme: from a future day on it is in the guide, from a past day on demand
        assertTrue(process("快乐大本营", "<focus>epg</focus><object><name>快乐大本营</name>" + date(2) + date(5)
                + "</object>"));
        // With dates two and five days ahead, `starttime` is the first date at midnight.
        Intent later = last("com.iflytek.xiri.epg.video", false);
        assertEquals("快乐大本营", later.getStringExtra("name"));
        assertEquals(LocalDate.now().plusDays(2) + " 00:00:00", later.getStringExtra("starttime"));
        assertTrue(process("快乐大本营", "<focus>epg</focus><object><name>快乐大本营</name>" + date(-3) + "</object>"));
        // A date three days back gives an on-demand search whose `eendday` is one day after that
        // date.
        Intent past = last("com.iflytek.xiri.video.ondemandsearch", false);
        assertEquals(String.valueOf(LocalDate.now().plusDays(-2)), past.getStringExtra("eendday"));

        assertTrue(process("回看湖南卫视", "<focus>epg</focus><action><operation>look_back</operation></action>"
                + "<object><tvchannel>湖南卫视</tvchannel>" + date(-1) + "</object>"));
        assertEquals("湖南卫视", last("com.iflytek.xiri.video.lookback", false).getStringExtra("channelname"));
    }
}

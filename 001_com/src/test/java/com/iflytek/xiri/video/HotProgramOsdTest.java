package com.iflytek.xiri.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.iflytek.xiri.R;
import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.custom.app.AppsTestUtil;
import com.iflytek.xiri.custom.app.Voice;
import com.iflytek.xiri.custom.epg.HotProgramLiveSearchOsdView;
import com.iflytek.xiri.custom.xiriview.HelpListView;
import com.iflytek.xiri.video.channel.ShadowTargetSdkContextImpl;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The hot programme OSD: opened from the help panel, paged and played by voice. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTargetSdkContextImpl.class)
public class HotProgramOsdTest {

    /** The programme slots the OSD shows now. */
    private static int shown(HotProgramLiveSearchOsdView osd) {
        ViewGroup page = (ViewGroup) ((ViewGroup) osd.findViewById(R.id.channelsearch_osd_view_flipper)).getChildAt(0);
        int n = 0;
        for (int id : new int[] {R.id.gridlayout_1, R.id.gridlayout_2, R.id.gridlayout_3, R.id.gridlayout_4,
                R.id.gridlayout_5, R.id.gridlayout_6}) {
            n += page.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return n;
    }

    @Test
    public void fromTheHelpPanelPagedAndPlayedThenBackOnReturn() throws Exception {
        Tv.start();
        Tv.liveApp("中央一台", "中央二台", "中央五台", "中央六台", "湖南卫视", "浙江卫视", "东方卫视", "北京卫视");
        new HelpListView(Xiri.getInstance()).getHelpMenu().findViewById(R.id.help_item_more).performClick();
        HotProgramLiveSearchOsdView osd = HotProgramLiveSearchOsdView.getProgramLiveSearchOsdView(AppsTestUtil.app());
        assertTrue(AppsTestUtil.windows().contains(osd));
        assertEquals("正在热播的节目", ((TextView) osd.findViewById(R.id.channelsearch_osd_view_title)).getText());

        // what each of the 8 channels airs now: two pages
        ViewGroup dots = (ViewGroup) osd.findViewById(R.id.channelsearch_osd_view_pagechange);
        AppsTestUtil.waitFor(() -> dots.getChildCount() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(6, shown(osd));

        Thread.sleep(1000); // the OSD turns a page at most once a second
        Voice.say(Tv.xiri, "<keycode>KON00013</keycode>"); // 下一页
        assertTrue(Voice.replied("下一页"));
        assertEquals(2, shown(osd));

        Voice.say(Tv.xiri, "<keycode>KON00128</keycode><id>2</id>"); // 第二个
        Intent play = Tv.lastNotified();
        assertEquals(Tv.LIVE, play.getPackage());
        assertEquals("CHANGECHANNEL", play.getStringExtra("_action"));
        assertFalse(AppsTestUtil.windows().contains(osd));

        // the live-TV app's back key returns to the OSD
        Tv.call(new Intent().putExtra("_action", "RETURN").putExtra("_windowid", play.getStringExtra("_windowid")));
        assertTrue(AppsTestUtil.windows().contains(osd));
    }
}

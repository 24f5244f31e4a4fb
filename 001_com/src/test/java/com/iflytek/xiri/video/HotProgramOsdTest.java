/*
 * Exercises the hot programme OSD and the help panel rows that lead to it. Cases start the session
 * and video service through Tv and register a live-TV app with eight channels. They then read the
 * OSD's views: the six grid slots of the current page, the page dots and the title. Voice commands
 * go through Voice.say, and a channel change reaches the live-TV app as a notify intent read back
 * with Tv.lastNotified. Data come from the server or the hotvideo SharedPreferences, or are pushed
 * into the OSD's private listener by reflection.
 */
package com.iflytek.xiri.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.iflytek.xiri.R;
import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.custom.app.AppsTestUtil;
import com.iflytek.xiri.custom.app.Voice;
import com.iflytek.xiri.custom.epg.HotProgramLiveSearchOsdView;
import com.iflytek.xiri.custom.xiriview.HelpListView;
import com.iflytek.xiri.utility.ServerHelper;
import com.iflytek.xiri.video.channel.ShadowTargetSdkContextImpl;

import java.lang.reflect.Field;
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
        // Only the first child of the view flipper is inspected, and each visible grid slot counts
        // as one. Eight channels therefore give 6 on the first page and 2 on the second.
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
        // Two dots mean the channel list arrived and was split into two pages.
        AppsTestUtil.waitFor(() -> dots.getChildCount() == 2);
        // Runs whatever the main looper has due in the next 400 ms, so the page is filled before
        // slots are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(6, shown(osd));

        Thread.sleep(1000); // the OSD turns a page at most once a second
        Voice.say(Tv.xiri, "<keycode>KON00013</keycode>"); // 下一页
        assertTrue(Voice.replied("下一页"));
        assertEquals(2, shown(osd));

        Voice.say(Tv.xiri, "<keycode>KON00128</keycode><id>2</id>"); // 第二个
        // The play intent's _windowid is quoted later by RETURN to come back to the OSD.
        Intent play = Tv.lastNotified();
        assertEquals(Tv.LIVE, play.getPackage());
        assertEquals("CHANGECHANNEL", play.getStringExtra("_action"));
        // Playing a channel closes the OSD.
        assertFalse(AppsTestUtil.windows().contains(osd));

        // the live-TV app's back key returns to the OSD
        Tv.call(new Intent().putExtra("_action", "RETURN").putExtra("_windowid", play.getStringExtra("_windowid")));
        assertTrue(AppsTestUtil.windows().contains(osd));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void helpRowsWithoutAProgrammeAndTheStoredListAfterNoUpdate() throws Exception {
        Tv.start();
        long now = java.time.Instant.now().toEpochMilli();
        // The session's clock and the stored times share the same now. A hotvideo_nreqtime an hour
        // ahead means no new request is due, so the stored list is used.
        SystemClock.setCurrentTimeMillis(now); // the TV's clock
        SharedPreferences sp = AppsTestUtil.app().getSharedPreferences("hotvideo", 0);
        // An idx of 5 points past the two videos, so that row shows 暂无节目 with an empty tag. An idx
        // of 1 gives 《歌手》 and an idx of 0 gives 《新闻联播》.
        for (int row = 2; row <= 3; row++) { // stored: row 2, then row 3, points past the two videos
            sp.edit().putLong("hotvideo_nreqtime", now + 3600000).putString("hot_video", "{\"hots\":[{\"starttime\":0,"
                    + "\"endtime\":" + (now + 3600000) + ",\"hot\":[{\"chname\":\"中央一台\",\"idx\":0},{\"chname\":"
                    + "\"湖南卫视\",\"idx\":" + (row == 2 ? 5 : 1) + "},{\"chname\":\"浙江卫视\",\"idx\":" + (row == 3 ? 5 : 1)
                    + "}]}],\"videos\":[{\"name\":\"新闻联播\"},{\"name\":\"歌手\"}]}").commit();
            View menu = new HelpListView(Xiri.getInstance()).getHelpMenu();
            assertEquals("《新闻联播》", text(menu, R.id.help_item_1_tiptv));
            assertEquals("中央一台", menu.findViewById(R.id.item1_layout).getTag());
            assertEquals("暂无节目", text(menu, row == 2 ? R.id.help_item_2_title : R.id.help_item_3_title));
            assertEquals("", menu.findViewById(row == 2 ? R.id.item2_layout : R.id.item3_layout).getTag());
            assertEquals("《歌手》", text(menu, row == 2 ? R.id.help_item_3_title : R.id.help_item_2_title));
        }

        // the server's list is stored; after a restart with the request due it answers "no update"
        sp.edit().clear().commit();
        // With the store cleared, the panel has to ask the server; row 1 shows a 《 》 title once
        // the answer arrives.
        View first = new HelpListView(Xiri.getInstance()).getHelpMenu();
        AppsTestUtil.waitFor(() -> text(first, R.id.help_item_1_tiptv).startsWith("《"));
        String row1 = text(first, R.id.help_item_1_tiptv);
        // A next-request time of 1 is long past, so the new panel asks again. The wait ends once
        // row 1 leaves its 精彩 text, and it must then match the stored row, since the answer
        // brought no update.
        sp.edit().putLong("hotvideo_nreqtime", 1).commit();
        View again = new HelpListView(Xiri.getInstance()).getHelpMenu();
        AppsTestUtil.waitFor(() -> !text(again, R.id.help_item_1_tiptv).startsWith("精彩"));
        assertEquals(row1, text(again, R.id.help_item_1_tiptv));
    }

    @Test
    public void aResultWithAnIncompleteChannelShowsNoProgrammesAndKeepsItOnPageKeys() throws Exception {
        HotProgramLiveSearchOsdView osd = new HotProgramLiveSearchOsdView(AppsTestUtil.app());
        StringBuilder channels = new StringBuilder();
        // Channel 2 is built without its logo key; every channel has an empty video object.
        for (int i = 0; i < 8; i++) { // the third lacks its logo
            channels.append(i == 0 ? "" : ",").append("{\"name\":\"台").append(i).append(i == 2 ? "\"," : "\",\"logo\":\"\",")
                    .append("\"epg\":{\"title\":\"节目").append(i).append("\",\"video\":{}}}");
        }
        // The private listener's onOK is called directly with the JSON, so no network request is
        // involved.
        Field listener = HotProgramLiveSearchOsdView.class.getDeclaredField("mServerListener");
        listener.setAccessible(true);
        ((ServerHelper.ServerListener) listener.get(osd)).onOK("{\"channel\":[" + channels + "]}");
        // The page key must leave the result as it is: the page's first child reads 无相关节目.
        osd.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup page = (ViewGroup) ((ViewGroup) osd.findViewById(R.id.channelsearch_osd_view_flipper)).getChildAt(0);
        assertEquals("无相关节目", ((TextView) page.getChildAt(0)).getText());
    }
}

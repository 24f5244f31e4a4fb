/*
 * Checks live TV channel changes, look-back and programme-guide answers. It sends the intents that
 * voice commands produce and reads what the TV manager passes on. Tv.start runs the session before
 * each test. After each say() the test reads the last notify intent sent to an app and the
 * feedback text. tearDown reports both the live and the look-back app off, so playing status never
 * carries into the next test.
 */
package com.iflytek.xiri.app.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.iflytek.xiri.custom.app.AppsTestUtil;
import com.iflytek.xiri.video.Tv;
import com.iflytek.xiri.video.channel.ShadowTargetSdkContextImpl;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Live TV, look-back and the guide, from the intents TVChannel, Command and Epg send. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTargetSdkContextImpl.class)
public class TVManagerTest {
    /**
     * Look-back app package, declared in one test and reported off after every test.
     */
    static final String BACK = "com.example.tvback";

    @Before
    public void setUp() throws Exception {
        Tv.start();
    }

    @After
    public void tearDown() {
        Tv.report("tv_live", Tv.LIVE, "OFF", "");
        Tv.report("tv_back", BACK, "OFF", "");
    }

    @Test
    public void channelsByNameListNumberNextAndPrevious() throws Exception {
        Tv.liveApp("中央一台", "湖南卫视");
        assertTrue(TVManager.isLiveStatus());
        assertEquals("中央一台", TVManager.getLiveChannelName());

        // the app gets the name of the list it knows
        Tv.say(new Intent("com.iflytek.xiri.tvchannel").putExtra("channelName", "湖南台")
                .putStringArrayListExtra("channelnameList", new ArrayList<>(Arrays.asList("湖南台", "湖南卫视"))));
        // The spoken name is matched against the list and sent as the name the live app reported,
        // not as spoken.
        Intent in = Tv.lastNotified();
        assertEquals(Tv.LIVE, in.getPackage());
        assertEquals("_tv_live", in.getStringExtra("_command"));
        assertEquals("CHANGECHANNEL", in.getStringExtra("_action"));
        assertEquals("湖南卫视", in.getStringExtra("channelname"));
        assertEquals("湖南卫视", Tv.feedback());

        Tv.say(new Intent("com.iflytek.xiri.tvchannel").putExtra("channelName", "火星台"));
        // An unknown channel sends nothing; only the feedback reports it.
        assertNull(Tv.lastNotified());
        assertEquals("没有找到火星台频道！", Tv.feedback());

        Tv.say(new Intent("com.iflytek.xiri.tvchannel").putExtra("channelIndex", "5"));
        // The index arrives as the string "5" and is passed on as the int extra channelnum.
        assertEquals(5, Tv.lastNotified().getIntExtra("channelnum", 0));
        Tv.say(new Intent("com.iflytek.xiri.video.NEXTCHANNEL"));
        assertEquals("NEXTCHANNEL", Tv.lastNotified().getStringExtra("_action"));
        Tv.say(new Intent("com.iflytek.xiri.video.PREVCHANNEL"));
        assertEquals("PREVCHANNEL", Tv.lastNotified().getStringExtra("_action"));

        // the app left live TV: next channel means nothing any more
        Tv.report("tv_live", Tv.LIVE, "OFF", "");
        Tv.say(new Intent("com.iflytek.xiri.video.NEXTCHANNEL"));
        // After the OFF report, next-channel sends nothing and the refusal is the feedback.
        assertNull(Tv.lastNotified());
        assertEquals("该界面下暂不支持此功能", Tv.feedback());
    }

    @Test
    public void lookBackOnTheChannelsTheServerReplays() throws Exception {
        Tv.app(BACK, "回看", "{\"_appname\":\"回看\",\"_appid\":\"back01\",\"_tv_back\":{}}");
        // what the scanner asks for a look-back app
        TVBackManager.getChannelList(AppsTestUtil.app(), "http://tv.example/v3/replaychannels/?config=c&appid=back01");
        AppsTestUtil.waitFor(() -> AppsTestUtil.app().getSharedPreferences("tvback_channellist", 0).contains("back01"));

        // LocalDate prints yyyy-MM-dd, so this is yesterday at 20:00 in the form starttime uses.
        String yesterday = LocalDate.now().minusDays(1) + " 20:00:00";
        Tv.say(new Intent("com.iflytek.xiri.video.lookback").putExtra("channelname", "湖南卫视")
                .putExtra("starttime", yesterday).putExtra("startinfo", "昨天晚上八点"));
        Intent in = Tv.lastNotified();
        assertEquals(BACK, in.getPackage());
        assertEquals("LOOKBACK", in.getStringExtra("_action"));
        assertEquals("湖南卫视", in.getStringExtra("channelname"));
        assertEquals(yesterday, in.getStringExtra("starttime"));
        // The feedback joins the look-back word, the channel name and startinfo.
        assertEquals("回看湖南卫视昨天晚上八点", Tv.feedback());

        Tv.say(new Intent("com.iflytek.xiri.video.lookback").putExtra("channelname", "北京卫视"));
        assertNull(Tv.lastNotified());
        // This channel is not in the replay list, so nothing is sent.
        assertEquals("北京卫视暂不支持回看！", Tv.feedback());

        // while the app plays back, a channel name and a time alone stay in look-back
        Tv.report("tv_back", BACK, "ON", "湖南卫视");
        // While look-back plays, a channel name with an empty category is sent to the look-back
        // app rather than switching live TV.
        Tv.say(new Intent("com.iflytek.xiri.tvchannel").putExtra("channelName", "浙江卫视").putExtra("category", ""));
        assertEquals("浙江卫视", Tv.lastNotified().getStringExtra("channelname"));
        Tv.say(new Intent("com.iflytek.xiri.video.lookback").putExtra("starttime", yesterday));
        // A time alone reuses the channel that was reported playing.
        assertEquals("湖南卫视", Tv.lastNotified().getStringExtra("channelname"));
        Tv.say(new Intent("com.iflytek.xiri.video.NEXTCHANNEL"));
        assertEquals("_tv_back", Tv.lastNotified().getStringExtra("_command"));
    }

    @Test
    public void guideFromTheEpgAppElseFromTheServer() throws Exception {
        String today = LocalDate.now() + " 00:00:00";
        // Replies are counted before each question so replyAfter returns only the new answer.
        int n = Tv.replies();
        Tv.say(new Intent("com.iflytek.xiri.video.epg").putExtra("channelName", "CCTV1").putExtra("starttime", today)
                .putExtra("dateorig", "今天"));
        String answer = Tv.replyAfter(n);
        // With no guide app declared, the answer is built from server data.
        assertTrue(answer, answer.startsWith("CCTV1今天的节目：00:00 晚间新闻，06:00 朝闻天下"));

        n = Tv.replies();
        Tv.say(new Intent("com.iflytek.xiri.epg.video").putExtra("name", "快乐大本营").putExtra("starttime", today));
        // substring(5) drops the year and its dash, leaving MM-dd as the answer shows it.
        assertTrue(Tv.replyAfter(n).startsWith("快乐大本营的播出时间：" + LocalDate.now().toString().substring(5) + " 10:00 湖南卫视"));

        n = Tv.replies();
        Tv.say(new Intent("com.iflytek.xiri.epg.video").putExtra("name", "不存在的节目"));
        assertEquals("最近没有不存在的节目的播出信息！", Tv.replyAfter(n));

        // an app that declares the guide gets the question instead
        Tv.app("com.example.epg", "节目指南", "{\"_appname\":\"节目指南\",\"_appid\":\"epg01\","
                + "\"_commands\":{\"guide\":[\"$P(_EPG)\"]}}");
        n = Tv.replies();
        Tv.say(new Intent("com.iflytek.xiri.video.epg").putExtra("channelName", "湖南卫视"));
        Intent in = Tv.lastNotified();
        assertEquals("com.example.epg", in.getPackage());
        assertEquals("CHANNELEPG", in.getStringExtra("_action"));
        assertEquals("湖南卫视", in.getStringExtra("channelname"));
        // Waits briefly so that any server answer would have arrived; the count must stay
        // unchanged once the app took the question.
        Thread.sleep(300);
        assertEquals(n, Tv.replies());
    }
}

/*
 * Tests the focus handlers by feeding one-result documents to `NlpManager` and checking the
 * service starts, activities, broadcasts and replies that follow. The static helpers are shared
 * with the other routing tests. `process` wraps a result in a version 2.0 document, `feedback`
 * reads the last reply from the Xiri log tag, and `started` finds the last service start with a
 * given action. `setUp` starts the session before every test, so each test runs on fresh
 * singletons.
 */
package com.iflytek.xiri.nlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.iflytek.xiri.custom.app.AppsTestUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The focus handlers, each from a result document fed to the running app. */
@RunWith(RobolectricTestRunner.class)
public class HandlersTest {

    /** Starts the session service on fresh singletons (earlier tests built theirs on their own app). */
    static void start() throws Exception {
        AppsTestUtil.startSession();
    }

    /** Routes a document of one result (its inner xml) as the cloud would send it. */
    static boolean process(String rawtext, String result) throws Exception {
        // Both strings are inserted as they are, so they must be well-formed XML. A result may
        // close and reopen result elements to send several results, as the scene test does.
        String xml = "<nlp><version>2.0</version><rawtext>" + rawtext + "</rawtext><result>" + result
                + "</result></nlp>";
        // The document is parsed from UTF-8 bytes so the Chinese text survives. The looper is then
        // idled so that posted replies and starts happen before the method returns.
        boolean done = NlpManager.getInstance(app()).process(DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
        ShadowLooper.idleMainLooper();
        return done;
    }

    /** The text of the session's last reply. */
    static String feedback() {
        // Every log message starting with "feedback " overwrites `text`, so the last reply wins;
        // the result is null when there was none.
        String text = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Xiri")) {
            if (item.msg.startsWith("feedback ")) {
                // Strips the 11-character prefix "feedback 0 ", which assumes exactly one
                // character between the two spaces.
                text = item.msg.substring("feedback 0 ".length());
            }
        }
        return text;
    }

    /** Lets the main looper run until the last reply starts with prefix (server answers). */
    static void waitForFeedback(String prefix) throws InterruptedException {
        // Polls up to 250 times with 20 ms sleeps, about five seconds in all, idling the looper
        // each time so that replies posted from other threads get delivered.
        for (int i = 0; i < 250 && (feedback() == null || !feedback().startsWith(prefix)); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Fails with the last reply as the message if the prefix never appears.
        assertTrue(feedback(), feedback() != null && feedback().startsWith(prefix));
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the last started service with the action, or null; earlier matches are overwritten.
     */
    private static Intent started(String action) {
        Intent found = null;
        for (Intent i : shadowOf(app()).getAllStartedServices()) {
            if (action.equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    @Before
    public void setUp() throws Exception {
        start();
    }

    @Test
    public void videoAndMatchAreOnDemandSearches() throws Exception {
        // The actor goes to personlist and the raw text to info. Of the two categories, the second
        // becomes category and the first becomes modifier.
        assertTrue(process("刘德华的动作电影", "<focus>video</focus><object><actor>刘德华</actor>"
                + "<category>动作</category><category>电影</category></object>"));
        Intent video = started("com.iflytek.xiri.video.ondemandsearch");
        assertEquals("com.iflytek.xiri.video.XiriVideoService", video.getComponent().getClassName());
        assertEquals("刘德华的动作电影", video.getStringExtra("info"));
        assertEquals("电影", video.getStringExtra("category"));
        assertEquals("动作", video.getStringExtra("modifier"));
        assertEquals(Arrays.asList("刘德华"), video.getStringArrayListExtra("personlist"));

        // Cleared so that `started` returns the match search and not the earlier video search.
        shadowOf(app()).clearStartedServices();
        assertTrue(process("中国对日本的足球比赛", "<focus>match</focus><object><team>中国</team><team>日本</team>"
                + "<category>足球</category></object>"));
        Intent match = started("com.iflytek.xiri.video.ondemandsearch");
        assertEquals("中国对日本的足球比赛", match.getStringExtra("info"));
        assertEquals(Arrays.asList("中国", "日本"), match.getStringArrayListExtra("teamlist"));
    }

    @Test
    public void aSceneFocusWithoutHandlerLeavesTheResultToTheOthers() throws Exception {
        // The scene has a pre-scene and no commands. The second result's focus has no handler, and
        // the video result is still handled.
        NlpManager.getInstance(app()).initSceneData("{\"_scene\":\"table\",\"_pre_scene\":\"_MAHJONG\","
                + "\"_commands\":{}}", "com.example.mahjong", "obj1");
        assertTrue(process("刘德华的电影", "<focus>video</focus><object><actor>刘德华</actor><category>电影</category>"
                + "</object></result><result><focus>mahjong</focus>"));
        assertEquals("电影", started("com.iflytek.xiri.video.ondemandsearch").getStringExtra("category"));
    }

    @Test
    public void domainsNoAppDeclaresAreAnswered() throws Exception {
        // No installed app declares these domains, so each gets a reply that no app can do it;
        // air_control without the bridge is answered as unsupported.
        assertTrue(process("播放刘德华的冰雨", "<focus>music</focus><object><song>冰雨</song><singer>刘德华</singer></object>"));
        assertEquals("没有可用的应用播放音乐！", feedback());
        assertTrue(process("明天合肥到北京的航班", "<focus>flight</focus><object><location><city_s>合肥</city_s></location>"
                + "<location><city_s>北京</city_s></location><datetime><date>2024-05-02</date>"
                + "<date_orig>明天</date_orig></datetime></object>"));
        assertEquals("没有可用的应用查询明天合肥到北京的航班！", feedback());
        assertTrue(process("明天八点提醒我开会", "<focus>schedule</focus><object><datetime><date>2024-05-02</date>"
                + "<time>08:00:00</time></datetime><content>开会</content></object>"));
        assertEquals("没有可用的应用添加提醒！", feedback());
        assertTrue(process("打开空调", "<focus>air_control</focus><object><operation>poweron</operation></object>"));
        assertEquals("暂不支持此功能", feedback());

        // with the air-conditioner bridge installed the slots go out as its broadcast
        PackageInfo bridge = new PackageInfo();
        // Installing a package with this name is what switches air_control to a broadcast. The
        // operation slot goes out as an extra, and the raw text is spoken back.
        bridge.packageName = "com.iflytek.showcome";
        shadowOf(app().getPackageManager()).installPackage(bridge);
        assertTrue(process("打开空调", "<focus>air_control</focus><object><operation>poweron</operation></object>"));
        Intent air = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals("com.iflytek.TVDCS.AIR", air.getAction());
        assertEquals("poweron", air.getStringExtra("operation"));
        assertEquals("打开空调", feedback());
    }

    @Test
    public void searchShoppingWebsiteAndMapOpenTheBrowserOrMap() throws Exception {
        // Focus other opens a web search with the URL-encoded raw text.
        assertTrue(process("量子力学是什么", "<focus>other</focus>"));
        assertEquals("http://www.baidu.com/s?wd=" + android.net.Uri.encode("量子力学是什么"),
                shadowOf(app()).getNextStartedActivity().getDataString());
        assertTrue(process("我要买电视机", "<focus>merchandise</focus><object><name>电视机</name></object>"));
        assertEquals("正在为您查找电视机", feedback());
        assertTrue(shadowOf(app()).getNextStartedActivity().getDataString().endsWith(android.net.Uri.encode("电视机")));
        // The site URL gets an http scheme in front.
        assertTrue(process("打开新浪网", "<focus>website</focus><object><name>新浪网</name><url>www.sina.com.cn</url></object>"));
        Intent site = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.sina.com.cn", site.getDataString());
        // The map query uses the poi, not the city.
        assertTrue(process("天安门在哪", "<focus>map</focus><object><location><city>北京</city><poi>天安门</poi></location></object>"));
        assertEquals("geo:0,0?q=" + android.net.Uri.encode("天安门"), shadowOf(app()).getNextStartedActivity().getDataString());
        // nothing to look for
        assertTrue(process("地图", "<focus>map</focus>"));
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(feedback().startsWith("请说出要查找的地点"));
    }

    @Test
    public void dialogAndCinemasSayTheAnswer() throws Exception {
        // The answer text is spoken as the reply; cinemas without an answer is unsupported.
        assertTrue(process("你好", "<focus>dialog</focus><answer><text>你好，有什么可以帮您？</text></answer>"));
        assertEquals("你好，有什么可以帮您？", feedback());
        assertTrue(process("最近有什么电影", "<focus>cinemas</focus><answer><text>正在上映：流浪地球</text></answer>"));
        assertEquals("正在上映：流浪地球", feedback());
        assertTrue(process("附近的电影院", "<focus>cinemas</focus>"));
        assertEquals("暂不支持查询影讯", feedback());
    }
}

/*
 * Checks that an on-demand video request reaches the foreground app that declares a _video
 * handler, in each of the four declared modes, and that the assistant refuses when no app declares
 * one. Each case registers a declaration through Tv.app, makes that package the top task of the
 * shadowed ActivityManager, sends the request with Tv.say and polls Tv.notified until an Intent
 * arrives. The Intent's _action and extras are then checked against the mode. The loop's cases
 * share the scanner's definition list, so each case removes its own package before the next one
 * starts.
 */
package com.iflytek.xiri.app.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.iflytek.xiri.app.scanner.FuzzyAppScanner;
import com.iflytek.xiri.custom.app.AppsTestUtil;
import com.iflytek.xiri.recommend.RecommendProcess;
import com.iflytek.xiri.video.Tv;
import com.iflytek.xiri.video.channel.ShadowTargetSdkContextImpl;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** On-demand video (com.iflytek.xiri.video.ondemandsearch from Video and Epg). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTargetSdkContextImpl.class)
public class VideoManagerTest {

    @Before
    public void setUp() throws Exception {
        Tv.start();
    }

    /**
     * The same request is used in every case: the whole phrase in info, the title in name and the
     * one actor in personlist. The extras asserted below (name, person, text) and the spoken
     * feedback are all built from these three values.
     */
    private static Intent ask() {
        return new Intent("com.iflytek.xiri.video.ondemandsearch").putExtra("info", "吴京的流浪地球")
                .putExtra("name", "流浪地球").putStringArrayListExtra("personlist", new ArrayList<>(Arrays.asList("吴京")));
    }

    /** The user is in the app (it is the foreground activity). */
    static void foreground(String pkg) {
        // A single running task whose top activity is pkg/pkg.Main. setTasks replaces the whole
        // list, so only this package counts as foreground.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, pkg + ".Main");
        ActivityManager am = (ActivityManager) AppsTestUtil.app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    @Test
    public void eachModeOfTheAppsDeclaration() throws Exception {
        // Each mode gets its own package and an app id of "v" plus the mode, so the four
        // declarations never share a key.
        for (String mode : new String[] {"intent", "search", "item", "text"}) {
            String pkg = "com.example.video." + mode;
            // mode selects how the request is delivered to the app, and fields names the request
            // parts the app wants to receive.
            Tv.app(pkg, "视频", "{\"_appname\":\"视频\",\"_appid\":\"v" + mode + "\",\"_video\":{\"mode\":\"" + mode
                    + "\",\"fields\":[\"name\",\"person\"]}}");
            foreground(pkg);
            Tv.say(ask());
            List<Intent> sent = new ArrayList<>();
            // Whatever Tv.notified returns is added to sent on every poll, so an Intent seen on an
            // earlier poll is kept. If nothing arrives within waitFor's 200 rounds, sent.get(0)
            // below throws.
            AppsTestUtil.waitFor(() -> {
                sent.addAll(Tv.notified());
                return !sent.isEmpty();
            });
            Intent in = sent.get(0);
            assertEquals(pkg, in.getPackage());
            assertEquals("_video", in.getStringExtra("_command"));
            // The feedback is 点播 followed by the info extra.
            assertEquals("点播吴京的流浪地球", Tv.feedback());
            if ("intent".equals(mode)) {
                assertEquals("EXECUTE", in.getStringExtra("_action"));
                assertEquals("流浪地球", in.getStringExtra("name"));
                assertEquals("吴京", in.getStringExtra("person"));
            } else if ("search".equals(mode)) {
                assertEquals("SEARCH", in.getStringExtra("_action"));
                String url = in.getStringExtra("url");
                // In search mode the app receives a search address rather than the items
                // themselves. The test fetches that address to see the result list an app would
                // get.
                assertTrue(url, url.startsWith("http://api.video-search.example/v3/videosearch/?config="));
                // what the app gets from the search address
                JSONArray videos = new JSONObject(get(url)).getJSONArray("videos");
                assertEquals(2, videos.length());
                assertEquals("流浪地球2", videos.getJSONObject(0).getString("name"));
                assertTrue(videos.getJSONObject(1).getString("person").contains("吴京"));
            } else if ("item".equals(mode)) {
                assertEquals("OPENITEM", in.getStringExtra("_action"));
                // In item mode the app is told to open one item. Its extrac extra is a JSON text
                // whose videoid names the matched item.
                assertEquals("v1001", new JSONObject(in.getStringExtra("extrac")).getString("videoid"));
            } else {
                assertEquals("EXECUTE", in.getStringExtra("_action"));
                // Text mode sends one string: the person list, then the name, each followed by a
                // space, which explains the trailing space.
                assertEquals("吴京 流浪地球 ", in.getStringExtra("text"));
            }
            // Drops this package's definitions, so the declaration does not carry over into the
            // next mode's case.
            FuzzyAppScanner.getInstance(AppsTestUtil.app()).getAllDefAppLists().remove(pkg);
        }
    }

    @Test
    public void noAppPlaysIt() throws Exception {
        // no app declares _video and no recommendation is there: none kept, the request not answered
        AppsTestUtil.app().getSharedPreferences("recommend", Context.MODE_PRIVATE).edit().clear().commit();
        // Clears the static instance through reflection, so the next use builds RecommendProcess
        // afresh over the just-cleared preferences instead of reusing one that still holds an
        // earlier recommendation.
        Field f = RecommendProcess.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
        Tv.say(ask());
        assertTrue(Tv.notified().isEmpty());
        assertEquals("没有可用的应用点播吴京的流浪地球！", Tv.feedback());
    }

    /**
     * Reads the whole response body as UTF-8. try-with-resources closes the stream even when
     * reading fails.
     */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

/*
 * Checks the app chooser. When several installed or recommended apps could take a request, a
 * chooser window opens and the user's choice receives the request, or gets downloaded when not
 * installed. Apps are installed and declared through AppsTestUtil, and plugins and recommendations
 * come from the replacement server. Results are read from the last added window, the intents
 * recorded in XiriPlugin.EXECUTED, and the APP_SELECTOR preferences. Singletons are reset before
 * each test so no chooser or scanner state carries over.
 */
package com.iflytek.xiri.app.manager;

import static com.iflytek.xiri.custom.app.AppsTestUtil.app;
import static com.iflytek.xiri.custom.app.AppsTestUtil.declare;
import static com.iflytek.xiri.custom.app.AppsTestUtil.install;
import static com.iflytek.xiri.custom.app.AppsTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.example.tvvideo.XiriPlugin;
import com.iflytek.xiri.R;
import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.app.scanner.FuzzyAppScanner;
import com.iflytek.xiri.custom.app.AppsTestUtil;
import com.iflytek.xiri.custom.app.Voice;
import com.iflytek.xiri.custom.app.manager.AppSelectView;
import com.iflytek.xiri.recommend.RecommendProcess;
import com.iflytek.xiri.video.Tv;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class MultiSelectManagerTest {
    private ServiceController<Xiri> xiri;

    @Before
    public void setUp() throws Exception {
        AppsTestUtil.resetSingletons();
        ReplacementServer.ensureStarted();
    }

    @Test
    public void theChooserOpensAndTheChoiceBecomesTheDefault() throws Exception {
        // two music apps whose plugins (from the plugin server) declare $P(_MUSIC)
        install("com.example.karaoke", "点歌", 10);
        install("com.example.musicbox", "音乐盒");
        // Both plugins declare $P(_MUSIC), so the music request below has two candidates.
        xiri = AppsTestUtil.startWithPlugins("com.example.karaoke", "com.example.musicbox");
        Voice.say(xiri, "<nlp><version>3.0</version><rawtext>放首歌</rawtext><result><focus>music</focus>"
                + "<object><song>茉莉花</song></object></result></nlp>");

        assertTrue(AppSelectView.getInstance(app()).isShow());
        // The chooser is the most recently added window.
        View chooser = AppsTestUtil.windows().get(AppsTestUtil.windows().size() - 1);
        // The test does not fix the option order; it reads which name sits second and derives the
        // expected package from it.
        String second = ((TextView) chooser.findViewById(R.id.app_choose_text_two)).getText().toString();
        Voice.say(xiri, "<keycode>KON00128</keycode><id>2</id>"); // 第二个

        String chosen = "点歌".equals(second) ? "com.example.karaoke" : "com.example.musicbox";
        // waitFor polls until the plugin has recorded the intent it was sent.
        waitFor(() -> !XiriPlugin.EXECUTED.isEmpty());
        Intent music = XiriPlugin.EXECUTED.get(0);
        assertEquals(chosen, music.getPackage());
        // Each plugin names its own command for the slot, music for one and play for the other.
        assertEquals("点歌".equals(second) ? "music" : "play", music.getStringExtra("_command"));
        assertEquals("茉莉花", music.getStringExtra("song"));
        SharedPreferences prefs = app().getSharedPreferences("APP_SELECTOR", Context.MODE_PRIVATE);
        // The default is stored under the slot name, with a select time beside it that must differ
        // from the 0 fallback.
        assertEquals(chosen, prefs.getString("$P(_MUSIC)", ""));
        assertNotEquals("0", prefs.getString("$P(_MUSIC)_select_time", "0"));
    }

    @Test
    public void installedAppsNewerThanTheirRecommendationAreOfferedWithoutIt() throws Exception {
        xiri = Robolectric.buildService(Xiri.class).create();
        install("com.example.ktcp", "云视听极光", 9);
        install("com.example.mangotv", "芒果TV", 9);
        AppsTestUtil.startScanned();
        declare("com.example.ktcp", "{\"_appname\":\"云视听极光\",\"_appid\":\"ktcp\",\"_video\":{\"mode\":\"search\",\"fields\":[\"name\"]}}");
        declare("com.example.mangotv", "{\"_appname\":\"芒果TV\",\"_appid\":\"mangotv\",\"_video\":{\"mode\":\"search\",\"fields\":[\"name\"]}}");
        // The chooser is asked for only after the recommendations for _video have loaded.
        waitFor(() -> RecommendProcess.getInstance(app()).getDataByCategory("_video") != null);

        // The listener's answers are ignored here; only the chooser's contents are checked.
        MultiSelectManager.getInstance(app()).onMultiAppSelectViewShow("_video", new MultiSelectManager.IDOListener() {
            public void onNothingSupport() {
            }

            public void onArgusNotSupport(List<String> fields) {
            }

            public void onDo(String pkg) {
            }
        }, null);
        // Runs the main looper so the chooser gets displayed.
        ShadowLooper.idleMainLooper();

        assertTrue(AppSelectView.getInstance(app()).isShow());
        View chooser = AppsTestUtil.windows().get(AppsTestUtil.windows().size() - 1);
        List<String> offered = new ArrayList<>();
        for (int id : new int[] {R.id.app_choose_text_one, R.id.app_choose_text_two, R.id.app_choose_text_three}) {
            offered.add(((TextView) chooser.findViewById(id)).getText().toString());
        }
        // The two installed apps fill the first two places and a recommended app the third.
        assertEquals(Arrays.asList("云视听极光", "芒果TV", "秀控视频"), offered);
    }

    @Test
    public void aForegroundAppWhoseDeclarationWasNotReadIsPassedOver() throws Exception {
        xiri = Robolectric.buildService(Xiri.class).create();
        install("com.example.ktcp", "云视听极光", 9);
        install("com.example.mangotv", "芒果TV", 9);
        AppsTestUtil.startScanned();
        // the app in front lists _video, but the scanner holds no declaration of it
        FuzzyAppScanner.getInstance(app()).getAllDefAppLists().put("com.example.ktcp", Arrays.asList("_video"));
        VideoManagerTest.foreground("com.example.ktcp");
        List<String> said = new ArrayList<>();
        MultiSelectManager.IDOListener lsner = new MultiSelectManager.IDOListener() {
            public void onNothingSupport() {
                said.add("nothing");
            }

            public void onArgusNotSupport(List<String> fields) {
                said.add("fields " + fields);
            }

            public void onDo(String pkg) {
                said.add(pkg);
            }
        };
        MultiSelectManager.getInstance(app()).onMultiAppSelectViewShow("_video", lsner, Arrays.asList("name"));
        // With the front app passed over and no other candidate, only onNothingSupport is called.
        assertEquals(Arrays.asList("nothing"), said);

        // another app takes the request
        declare("com.example.mangotv", "{\"_appname\":\"芒果TV\",\"_appid\":\"mangotv\",\"_video\":{\"mode\":\"search\",\"fields\":[\"name\"]}}");
        // Once the second app declares _video, the same call opens the chooser and the listener is
        // not called again.
        MultiSelectManager.getInstance(app()).onMultiAppSelectViewShow("_video", lsner, Arrays.asList("name"));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("nothing"), said);
        assertTrue(AppSelectView.getInstance(app()).isShow());
    }

    @Test
    public void withNoAppInstalledTheChooserOffersTheRecommendedOnesAndDownloadsTheChosen() throws Exception {
        // Counted before start, so only the requests this start makes are seen.
        int asked = recommendRequests();
        Tv.start(); // the session service asks for the recommended apps when it starts
        waitFor(() -> recommendRequests() > asked);
        assertTrue(recommendRequests() > asked);
        waitFor(() -> RecommendProcess.getInstance(app()).getDataByCategory("_video") != null);
        // An on-demand search with nothing installed must go through the chooser.
        Tv.say(new Intent("com.iflytek.xiri.video.ondemandsearch").putExtra("info", "流浪地球").putExtra("name", "流浪地球"));

        assertTrue(AppSelectView.getInstance(app()).isShow());
        View chooser = AppsTestUtil.windows().get(AppsTestUtil.windows().size() - 1);
        TextView second = chooser.findViewById(R.id.app_choose_text_two);
        assertEquals("云视听极光", second.getText().toString());
        // Choosing an app that is not installed downloads it and starts a VIEW intent for the
        // package installer type.
        second.performClick();
        Intent[] install = new Intent[1];
        // Keeps the first VIEW intent and skips any other activities started in between.
        waitFor(() -> {
            Intent i = AppsTestUtil.nextActivity();
            install[0] = i != null && Intent.ACTION_VIEW.equals(i.getAction()) ? i : install[0];
            return install[0] != null;
        });
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        File apk = new File(install[0].getData().getPath());
        assertEquals("com.example.ktcp.apk", apk.getName());
        // The served APK carries its download path in assets/name.txt, showing which file was
        // fetched.
        try (ZipFile zip = new ZipFile(apk)) {
            assertEquals("/download/video/Ktcp-TV.apk", new String(zip.getInputStream(zip.getEntry("assets/name.txt"))
                    .readAllBytes(), StandardCharsets.UTF_8));
        }
        // Choosing a download leaves no stored default for _video.
        assertEquals("", app().getSharedPreferences("APP_SELECTOR", Context.MODE_PRIVATE).getString("_video", ""));
    }

    private static int recommendRequests() {
        // Counts the requests the replacement server has seen under the recommend path.
        return (int) ReplacementServer.requests().stream().filter(r -> r.path.startsWith("/v3/recommend/")).count();
    }
}

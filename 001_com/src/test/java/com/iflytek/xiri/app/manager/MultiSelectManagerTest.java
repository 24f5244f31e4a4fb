package com.iflytek.xiri.app.manager;

import static com.iflytek.xiri.custom.app.AppsTestUtil.app;
import static com.iflytek.xiri.custom.app.AppsTestUtil.declare;
import static com.iflytek.xiri.custom.app.AppsTestUtil.install;
import static com.iflytek.xiri.custom.app.AppsTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.iflytek.xiri.R;
import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.custom.IMulti;
import com.iflytek.xiri.custom.app.AppsTestUtil;
import com.iflytek.xiri.custom.app.Voice;
import com.iflytek.xiri.custom.app.manager.AppSelectView;
import com.iflytek.xiri.nlp.NlpManager;
import com.iflytek.xiri.recommend.RecommendProcess;
import com.iflytek.xiri.video.Tv;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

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

    private static final String TRAIN_APP = "{\"_appname\":\"%s\",\"_appid\":\"%s\",\"_commands\":{\"ticket\":[\"$P(_TRAIN)\"]}}";

    @Before
    public void setUp() throws Exception {
        AppsTestUtil.resetSingletons();
        ReplacementServer.ensureStarted();
        xiri = Robolectric.buildService(Xiri.class).create();
    }

    @Test
    public void theChooserOpensAndTheChoiceBecomesTheDefault() throws Exception {
        install("com.example.train1", "火车票甲");
        install("com.example.train2", "火车票乙");
        NlpManager nlp = AppsTestUtil.startScanned();
        declare("com.example.train1", String.format(TRAIN_APP, "火车票甲", "train1"));
        declare("com.example.train2", String.format(TRAIN_APP, "火车票乙", "train2"));
        String xml = "<nlp><rawtext>合肥到北京的火车票</rawtext><result><focus>train</focus><object>"
                + "<location><city>合肥市</city><city_s>合肥</city_s></location>"
                + "<location><city>北京市</city><city_s>北京</city_s></location></object></result></nlp>";
        assertTrue(nlp.process(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))));
        ShadowLooper.idleMainLooper();

        assertTrue(AppSelectView.getInstance(app()).isShow());
        View chooser = AppsTestUtil.windows().get(AppsTestUtil.windows().size() - 1);
        String second = ((TextView) chooser.findViewById(R.id.app_choose_text_two)).getText().toString();
        Voice.say(xiri, "<keycode>KON00128</keycode><id>2</id>"); // 第二个

        String chosen = "火车票甲".equals(second) ? "com.example.train1" : "com.example.train2";
        Intent ticket = shadowOf(app()).getNextStartedService();
        assertEquals("com.iflytek.xiri2.app.NOTIFY", ticket.getAction());
        assertEquals(chosen, ticket.getPackage());
        assertEquals("ticket", ticket.getStringExtra("_command"));
        assertEquals("北京", ticket.getStringExtra("to"));
        SharedPreferences prefs = app().getSharedPreferences("APP_SELECTOR", Context.MODE_PRIVATE);
        assertEquals(chosen, prefs.getString("$P(_TRAIN)", ""));
        assertNotEquals("0", prefs.getString("$P(_TRAIN)_select_time", "0"));
    }

    @Test
    public void installedAppsNewerThanTheirRecommendationAreOfferedWithoutIt() throws Exception {
        install("com.example.ktcp", "云视听极光", 9);
        install("com.example.mangotv", "芒果TV", 9);
        AppsTestUtil.startScanned();
        declare("com.example.ktcp", "{\"_appname\":\"云视听极光\",\"_appid\":\"ktcp\",\"_video\":{\"mode\":\"search\",\"fields\":[\"name\"]}}");
        declare("com.example.mangotv", "{\"_appname\":\"芒果TV\",\"_appid\":\"mangotv\",\"_video\":{\"mode\":\"search\",\"fields\":[\"name\"]}}");
        waitFor(() -> RecommendProcess.getInstance(app()).getDataByCategory("_video") != null);

        final List<List<String>> offered = new ArrayList<>();
        IMulti.IMultiListener byDefault = IMulti.getInstance().getiMultiListener();
        IMulti.getInstance().setiMultiListener(store -> new MultiSelectManager.IViewListener() {
            public boolean isShow() {
                return false;
            }

            public void onSelectApp(Context c, List<String> apps, List<String> recommended,
                    MultiSelectManager.IMultiAppListener l, long time) {
                offered.add(apps);
                offered.add(recommended);
            }

            public void dismiss() {
            }
        });
        try {
            MultiSelectManager.getInstance(app()).onMultiAppSelectViewShow("_video", new MultiSelectManager.IDOListener() {
                public void onNothingSupport() {
                }

                public void onArgusNotSupport(List<String> fields) {
                }

                public void onDo(String pkg) {
                    offered.add(Arrays.asList(pkg));
                }
            }, null);
        } finally {
            IMulti.getInstance().setiMultiListener(byDefault);
        }
        assertEquals(2, offered.get(0).size());
        assertEquals(Arrays.asList("com.zbmv"), offered.get(1));
    }

    @Test
    public void withNoAppInstalledTheChooserOffersTheRecommendedOnesAndDownloadsTheChosen() throws Exception {
        Tv.start();
        waitFor(() -> RecommendProcess.getInstance(app()).getDataByCategory("_video") != null);
        Tv.say(new Intent("com.iflytek.xiri.video.ondemandsearch").putExtra("info", "流浪地球").putExtra("name", "流浪地球"));

        assertTrue(AppSelectView.getInstance(app()).isShow());
        View chooser = AppsTestUtil.windows().get(AppsTestUtil.windows().size() - 1);
        TextView second = chooser.findViewById(R.id.app_choose_text_two);
        assertEquals("云视听极光", second.getText().toString());
        second.performClick();
        Intent[] install = new Intent[1];
        waitFor(() -> {
            Intent i = AppsTestUtil.nextActivity();
            install[0] = i != null && Intent.ACTION_VIEW.equals(i.getAction()) ? i : install[0];
            return install[0] != null;
        });
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        File apk = new File(install[0].getData().getPath());
        assertEquals("com.example.ktcp.apk", apk.getName());
        try (ZipFile zip = new ZipFile(apk)) {
            assertEquals("/download/video/Ktcp-TV.apk", new String(zip.getInputStream(zip.getEntry("assets/name.txt"))
                    .readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("", app().getSharedPreferences("APP_SELECTOR", Context.MODE_PRIVATE).getString("_video", ""));
    }
}

package com.iflytek.xiri.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.example.tvvideo.XiriPlugin;
import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.app.scanner.FuzzyAppScanner;
import com.iflytek.xiri.custom.app.AppsTestUtil;
import com.iflytek.xiri.nlp.NlpManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ReplacementServer;

/** The plugin that Xiri's updater brings answers the app's voice commands. */
@RunWith(RobolectricTestRunner.class)
public class PluginRunTest {

    @Test
    public void aDownloadedPluginDeclaresTheAppsCommandsAndRunsThem() throws Exception {
        ReplacementServer.ensureStarted();
        AppsTestUtil.resetSingletons();
        AppsTestUtil.install("com.example.tvvideo", "视频", 5);
        XiriPlugin.EXECUTED.clear();
        Robolectric.buildService(Xiri.class).create();

        FuzzyAppScanner scanner = FuzzyAppScanner.getInstance(AppsTestUtil.app());
        AppsTestUtil.waitFor(() -> scanner.getLocalDataFromPackageName("com.example.tvvideo") != null);
        assertTrue(Xiri.getInstance().hasPlugin("com.example.tvvideo"));
        assertTrue(Xiri.getInstance().pluginGetGlobal("com.example.tvvideo").contains("西游记"));

        String xml = "<nlp><version>2.0</version><rawtext>播放西游记</rawtext></nlp>";
        assertTrue(NlpManager.getInstance(AppsTestUtil.app()).process(DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))));
        AppsTestUtil.waitFor(() -> !XiriPlugin.EXECUTED.isEmpty());
        Intent run = XiriPlugin.EXECUTED.get(0);
        assertEquals("com.example.tvvideo", run.getPackage());
        assertEquals("play", run.getStringExtra("_command"));
    }
}

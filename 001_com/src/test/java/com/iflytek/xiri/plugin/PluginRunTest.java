/*
 * Installs a target app in the shadow package manager, starts the session with its plugin loaded,
 * and checks that a spoken sentence reaches the plugin. The plugin's intents are recorded in
 * XiriPlugin.EXECUTED. The first case feeds a parsed document straight to NlpManager and reads the
 * plugin's global word list. The second speaks through Voice, covering both a category handed over
 * by the music handler and a bare listed word. EXECUTED fills asynchronously, so each check first
 * waits until it holds the expected number of intents.
 */
package com.iflytek.xiri.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.example.tvvideo.XiriPlugin;
import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.custom.app.AppsTestUtil;
import com.iflytek.xiri.custom.app.Voice;
import com.iflytek.xiri.nlp.NlpManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The plugin that Xiri's updater brings answers the app's voice commands. */
@RunWith(RobolectricTestRunner.class)
public class PluginRunTest {

    @Test
    public void aDownloadedPluginDeclaresTheAppsCommandsAndRunsThem() throws Exception {
        AppsTestUtil.install("com.example.tvvideo", "视频", 5);
        AppsTestUtil.startWithPlugins("com.example.tvvideo");
        assertTrue(Xiri.getInstance().hasPlugin("com.example.tvvideo"));
        // The title spoken next has to be among the words the plugin declared globally.
        assertTrue(Xiri.getInstance().pluginGetGlobal("com.example.tvvideo").contains("西游记"));

        String xml = "<nlp><version>2.0</version><rawtext>播放西游记</rawtext></nlp>";
        // process only reports whether the document was taken up; the plugin's command runs later,
        // hence the wait that follows.
        assertTrue(NlpManager.getInstance(AppsTestUtil.app()).process(DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))));
        AppsTestUtil.waitFor(() -> !XiriPlugin.EXECUTED.isEmpty());
        Intent run = XiriPlugin.EXECUTED.get(0);
        assertEquals("com.example.tvvideo", run.getPackage());
        assertEquals("play", run.getStringExtra("_command"));
    }

    @Test
    public void aPluginsCategoryAndItsListedWordsReachTheApp() throws Exception {
        AppsTestUtil.install("com.example.karaoke", "点歌", 10);
        ServiceController<Xiri> xiri = AppsTestUtil.startWithPlugins("com.example.karaoke");

        // the music handler hands $P(_MUSIC) to the one app that declares it
        Voice.say(xiri, "<nlp><version>3.0</version><rawtext>放首歌</rawtext><result><focus>music</focus>"
                + "<object><song>茉莉花</song></object></result></nlp>");
        // Waiting for an exact count keeps the second check from reading the first intent.
        AppsTestUtil.waitFor(() -> XiriPlugin.EXECUTED.size() == 1);
        assertEquals("com.example.karaoke", XiriPlugin.EXECUTED.get(0).getPackage());
        assertEquals("music", XiriPlugin.EXECUTED.get(0).getStringExtra("_command"));

        // a listed word said alone: the command that uses its list, with the word's id
        Voice.say(xiri, "小星星");
        AppsTestUtil.waitFor(() -> XiriPlugin.EXECUTED.size() == 2);
        Intent sing = XiriPlugin.EXECUTED.get(1);
        assertEquals("com.example.karaoke", sing.getPackage());
        assertEquals("sing", sing.getStringExtra("_command"));
        // The bare word carries no result element, so the match comes from the plugin's word list,
        // and the intent holds the word's id rather than the spoken title.
        assertEquals("star", sing.getStringExtra("_song"));
    }
}

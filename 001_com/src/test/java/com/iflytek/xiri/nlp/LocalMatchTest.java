/*
 * Tests matching of plain spoken text, sent by `Routing.say` without any cloud result, against the
 * current scene's commands and the installed apps' global declarations. Scene matches go out as
 * `EXECUTE` broadcasts to the scene's package, and app matches as `NOTIFY` service starts. The
 * last test builds a temporary APK holding an unsigned assets/global.xiri and points the installed
 * package at it. It then checks that neither the scan at start nor the package-added broadcast
 * registers those commands, while the app itself stays listed until it is removed.
 */
package com.iflytek.xiri.nlp;

import static com.iflytek.xiri.custom.app.AppsTestUtil.app;
import static com.iflytek.xiri.custom.app.AppsTestUtil.declare;
import static com.iflytek.xiri.custom.app.AppsTestUtil.install;
import static com.iflytek.xiri.nlp.Routing.last;
import static com.iflytek.xiri.nlp.Routing.say;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.iflytek.xiri.app.scanner.FuzzyAppScanner;
import com.iflytek.xiri.app.scanner.FuzzyGlobalData;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Local matching of what was said (no cloud result) against the scene and the apps' declarations. */
@RunWith(RobolectricTestRunner.class)
public class LocalMatchTest {
    private static final String EXECUTE = NlpManager.FUZZY_SCENE_SERVICE_ACTION;
    private static final String NOTIFY = NlpManager.FUZZY_APP_SERVICE_ACTION;
    /**
     * Declaration for com.example.fav that binds the command fav to one literal phrase.
     */
    private static final String FAVORITES = "{\"_appname\":\"收藏夹\",\"_appid\":\"fav\",\"_commands\":{\"fav\":[\"打开收藏夹\"]}}";

    @Test
    public void theScenesCommandsAndListedWords() throws Exception {
        Routing.start();
        // `$W(_item)` is filled from the `_item` word list. `_ep` maps ids to words, so a word
        // matched there is sent as its id.
        NlpManager.getInstance(app()).initSceneData("{\"_scene\":\"films\",\"_commands\":{\"back\":[\"返回\",\"退出\"],"
                + "\"open\":[\"打开$W(_item)\"],\"ep\":[\"$W(_ep)\"]},\"_fuzzy_words\":{\"_item\":[\"第一部\",\"第二部\"],"
                + "\"_ep\":{\"1\":[\"第一集\"],\"2\":[\"第二集\"]}}}", "com.example.films", "obj7");
        assertTrue(say("打开第二部"));
        Intent open = last(EXECUTE, true);
        assertEquals("com.example.films", open.getPackage());
        assertEquals("open", open.getStringExtra("_command"));
        assertEquals("第二部", open.getStringExtra("_item"));
        assertEquals("films", open.getStringExtra("_scene"));
        // The space and the exclamation mark are ignored when matching the back command's phrase.
        assertTrue(say("退 出!"));
        assertEquals("back", last(EXECUTE, true).getStringExtra("_command"));
        assertTrue(say("第二集")); // a listed word stands for its id
        assertEquals("ep", last(EXECUTE, true).getStringExtra("_command"));
        assertEquals("2", last(EXECUTE, true).getStringExtra("_ep"));
    }

    @Test
    public void anAppsGlobalCommand() throws Exception {
        Routing.start();
        install("com.example.fav", "收藏夹");
        install("com.example.other", "其他");
        declare("com.example.fav", FAVORITES);
        declare("com.example.other", "{\"_appname\":\"其他\",\"_appid\":\"o\",\"_commands\":{\"x\":[\"清空历史\"]}}");
        // Only com.example.fav declares this phrase, so only it gets the `NOTIFY` start.
        assertTrue(say("打开收藏夹"));
        Intent fav = last(NOTIFY, false);
        assertEquals("com.example.fav", fav.getPackage());
        assertEquals("fav", fav.getStringExtra("_command"));
    }

    @Test
    public void aDeclarationWithoutCommandsGivesTheMatcherItsWords() throws Exception {
        // Both a missing `_commands` key and an empty one must still yield the word list.
        for (String commands : new String[] {"", "\"_commands\":{},"}) {
            FuzzyGlobalData data = new FuzzyGlobalData("{\"_appname\":\"收藏夹\",\"_appid\":\"fav\"," + commands
                    + "\"_fuzzy_words\":{\"_item\":[\"第一部\"]}}", null);
            // Element 1 of the first list entry is the word array, and its first word is checked.
            JSONArray list = new JSONArray(data.getLsOpenJson(null)).getJSONObject(0).getJSONArray("list");
            assertEquals("第一部", list.getJSONArray(0).getJSONArray(1).getString(0));
        }
    }

    /** The system's package broadcast to the receivers the manifest declares for it. */
    private static void packageBroadcast(String action) throws Exception {
        // Resolves the receiver the manifest declares for the action, requires exactly one,
        // creates it by reflection and calls `onReceive` directly with the intent.
        Intent intent = new Intent(action, Uri.parse("package:com.example.fav"));
        List<ResolveInfo> receivers = app().getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app(), intent);
    }

    @Test
    public void anUnsignedDeclarationIsRefused() throws Exception {
        File apk = File.createTempFile("fav", ".apk");
        // The zip holds only the declaration entry and no signature, so reading it is refused.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/global.xiri"));
            zip.write(FAVORITES.getBytes(StandardCharsets.UTF_8));
        }
        install("com.example.fav", "收藏夹");
        ApplicationInfo ai = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo("com.example.fav").applicationInfo;
        // Both source dirs point at the temp file, so the scanner reads it as the package's APK.
        ai.sourceDir = ai.publicSourceDir = apk.getAbsolutePath();
        Routing.start(); // the scan at start
        assertNull(FuzzyAppScanner.getInstance(app()).getFuzzyGlobleData("com.example.fav"));

        // installed later: the package broadcast reaches the scanner, which lists the app, not its commands
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED);
        assertTrue(FuzzyAppScanner.getInstallAppList(app()).contains("com.example.fav"));
        assertEquals("签名失败", ShadowLog.getLogsForTag("VERSION").get(0).msg); // read, and refused
        assertNull(FuzzyAppScanner.getInstance(app()).getFuzzyGlobleData("com.example.fav"));
        // With no commands registered, the phrase matches nothing and no `NOTIFY` start is made.
        say("打开收藏夹");
        assertNull(last(NOTIFY, false));
        // Removal drops the app from the installed list.
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED);
        assertFalse(FuzzyAppScanner.getInstallAppList(app()).contains("com.example.fav"));
    }
}

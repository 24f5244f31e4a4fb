/*
 * Checks how TriangleWorker keeps the plugin directory in line with installed apps. It queries the
 * ReplacementServer with the installed packages and downloads the plugins offered. It reports each
 * downloaded package to the callback and removes files that are stale or whose app is gone. The
 * expected file name carries the installed version code as its first number, so version 5 gives
 * com.example.tvvideo_5_3_0.apk. The stale file differs only in its second number (1 against 3).
 * The work runs off the test thread, so every check is preceded by a polling wait.
 */
package com.iflytek.xiri.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class TriangleWorkerTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * A CopyOnWriteArrayList lets the callback add from the worker's thread while the test thread
     * reads.
     */
    private final List<String> downloaded = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        ReplacementServer.ensureStarted();
    }

    /**
     * Registers only a PackageInfo with name and version code, which is all the worker is given to
     * go on.
     */
    private void install(String pkg, int versionCode) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = versionCode;
        Shadows.shadowOf(context.getPackageManager()).installPackage(pi);
    }

    private List<String> files() {
        // Sorted so comparisons do not depend on the directory's listing order.
        List<String> names = PluginFileControl.getPluginFiles();
        Collections.sort(names);
        return names;
    }

    /**
     * Each round idles the main looper and then sleeps 25 ms. After 200 rounds, about five
     * seconds, it returns without failing, and the asserts that follow report the problem.
     */
    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
    }

    @Test
    public void installedAppsGetTheirPluginsAndFailedDownloadsLeaveNothing() throws Exception {
        install("com.example.tvvideo", 5);
        install("com.example.broken", 1);
        install("com.example.karaoke", 3); // below the plugin's min_code: none offered
        new TriangleWorker(context, downloaded::add);

        // All three must hold: the good plugin reported, the broken package's download attempted,
        // and exactly one file on disk. Together they show that a failed download leaves no
        // partial file.
        waitFor(() -> downloaded.contains("com.example.tvvideo")
                && ReplacementServer.requests().stream().anyMatch(r -> r.path.startsWith("/d/com.example.broken"))
                && PluginFileControl.getPluginDir().list().length == 1);
        assertEquals(Arrays.asList("com.example.tvvideo"), downloaded);
        assertEquals(Arrays.asList("com.example.tvvideo_5_3_0.apk"), files());
        assertEquals(Arrays.asList("com.example.tvvideo_5_3_0.apk"), Arrays.asList(PluginFileControl.getPluginDir().list()));
        // The package below min_code is still sent in the query; only the offer is withheld.
        assertTrue(ReplacementServer.requests().stream().anyMatch(r -> r.path.equals("/q/") && r.bodyText().contains("com.example.karaoke")));
    }

    @Test
    public void stalePluginsAreReplacedAndRemovedAppsLoseTheirs() throws Exception {
        install("com.example.tvvideo", 5);
        PluginFileControl.init(context);
        File stale = new File(PluginFileControl.getPluginDir(), "com.example.tvvideo_5_1_0.apk");
        assertTrue(stale.createNewFile());
        // The worker is created after the stale file exists, so its first pass sees it.
        new TriangleWorker(context, downloaded::add);

        waitFor(() -> downloaded.contains("com.example.tvvideo"));
        assertEquals(Arrays.asList("com.example.tvvideo_5_3_0.apk"), files());

        Shadows.shadowOf(context.getPackageManager()).removePackage("com.example.tvvideo");
        // The removal broadcast is sent by hand alongside removing the package from the shadow
        // package manager, and the worker's cleanup follows from it.
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.tvvideo")));
        waitFor(() -> files().isEmpty());
        assertEquals(Collections.emptyList(), files());
    }

    @Test
    public void aFailedServerUpdateStillSchedulesTheNextCheck() throws Exception {
        TriangleWorker worker = new TriangleWorker(context, downloaded::add);
        PluginDataBase db = new PluginDataBase(context);
        // Waits until the first server query has written server_v_code, so that pass cannot
        // overwrite the records replaced next.
        waitFor(() -> !"-1".equals(db.getLastVersionCheckTime().get("server_v_code")));

        // the records a failed first query leaves: no app, no server version; the update then fails
        db.replaceWithNewInfo(-1, 0, new HashMap<>());
        // mDateWorker is private; reflection fetches the handler so its looper's clock can be
        // advanced directly.
        Field f = TriangleWorker.class.getDeclaredField("mDateWorker");
        f.setAccessible(true);
        Handler dater = (Handler) f.get(worker);
        // Advancing 21 seconds runs the pending update against the failed-query records; the next
        // check must still be queued afterwards.
        Shadows.shadowOf(dater.getLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(dater.hasMessages(0x2002)); // SERVER_VERSION_CHECK, 12 hours on
    }
}

/*
 * Shared helpers for the app-opening, video and keyboard tests. They clear process-wide
 * singletons, install fake packages with launcher activities in the shadow package manager, and
 * put app declarations into the scanner's maps. They also start the session service and wait for
 * its first scan, build NLP result documents, and pump the main looper until a condition holds.
 * The order matters: resetSingletons runs before services are built, and declare runs only after
 * the first scan, which the helpers detect as the scanner holding a new definition-list object.
 */
package com.iflytek.xiri.custom.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;

import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.app.manager.AppChangeCollector;
import com.iflytek.xiri.app.manager.MultiSelectManager;
import com.iflytek.xiri.app.manager.TopActivityManager;
import com.iflytek.xiri.app.scanner.FuzzyAppLocalScanner;
import com.iflytek.xiri.app.scanner.FuzzyAppScanner;
import com.iflytek.xiri.app.scanner.FuzzyGlobalData;
import com.iflytek.xiri.custom.app.manager.AppSelectView;
import com.iflytek.xiri.custom.epg.HotProgramLiveSearchOsdView;
import com.iflytek.xiri.nlp.NlpManager;
import com.iflytek.xiri.recommend.RecommendProcess;
import com.iflytek.xiri.video.VideoTransit;
import com.iflytek.xiri.video.ViewManager;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.w3c.dom.Document;

import stubs.server.ReplacementServer;

/** Test helpers of the app-opening tests: other apps as installed packages, result documents. */
public class AppsTestUtil {

    /** Drops the process-wide instances an earlier test built on its own application. */
    public static void resetSingletons() throws Exception {
        // For each listed class, nulls every static field whose declared type is exactly that
        // class, which is the field that holds the instance getInstance returns. Fields of other
        // types are left alone. The next getInstance then builds a new instance on the current
        // application.
        for (Class<?> c : new Class<?>[] {NlpManager.class, FuzzyAppScanner.class, FuzzyAppLocalScanner.class,
                TopActivityManager.class, MultiSelectManager.class, VideoTransit.class, ViewManager.class,
                AppSelectView.class, HotProgramLiveSearchOsdView.class, AppChangeCollector.class, RecommendProcess.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs another program with a launcher activity. */
    public static void install(String pkg, String label) throws Exception {
        install(pkg, label, 1);
    }

    /**
     * The label goes into nonLocalizedLabel, so it is the name the package manager reports. The
     * activity pkg + ".Main" gets a MAIN/LAUNCHER filter so that a launch Intent for the package
     * resolves. The two-argument form uses versionCode 1.
     */
    public static void install(String pkg, String label, int versionCode) throws Exception {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = versionCode;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(pi);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /**
     * Gives the app the declaration (global.xiri text) as the scanner keeps what it accepted.
     * Tests cannot sign declarations, so they put them where the signed scan would; call after
     * the first scan (NlpManager's start) is over.
     */
    @SuppressWarnings("unchecked")
    public static void declare(String pkg, String json) throws Exception {
        FuzzyAppScanner scanner = FuzzyAppScanner.getInstance(app());
        // changeToFuzzyList is applied before the data is stored, so the map only ever holds
        // converted data.
        FuzzyGlobalData data = new FuzzyGlobalData(json, null);
        data.changeToFuzzyList();
        // Writes into the scanner's private map through reflection. A second declare for the same
        // package replaces the first.
        Field all = FuzzyAppScanner.class.getDeclaredField("mAllAppHashMap");
        all.setAccessible(true);
        ((HashMap<String, FuzzyGlobalData>) all.get(scanner)).put(pkg, data);
        List<String> defs = new ArrayList<>();
        // Collects definition names: a whole $P(_NAME) placeholder as written, or one of the five
        // quoted reserved keys with its quotes stripped (group 1). For example, a text holding
        // "_video":{…} and $P(_NEXT) yields [_video, $P(_NEXT)]. Repeats are kept.
        Matcher m = Pattern.compile("\\$P\\(_[A-Z_]+\\)|\"(_video|_tv_live|_tv_back|_appstore|_voicekey)\"").matcher(json);
        while (m.find()) {
            defs.add(m.group(1) != null ? m.group(1) : m.group());
        }
        scanner.getAllDefAppLists().put(pkg, defs);
    }

    /** Starts the session service on fresh singletons and waits for its first scan of the apps. */
    public static ServiceController<Xiri> startSession() throws Exception {
        // The server is started and the singletons cleared before anything is built. The
        // definition list's identity is recorded before the service is created, because creating
        // it starts the scan. A different list object is taken as the end of that scan. If the
        // object never changes, waitFor gives up after 200 rounds without failing.
        ReplacementServer.ensureStarted();
        resetSingletons();
        FuzzyAppScanner scanner = FuzzyAppScanner.getInstance(app());
        Object before = scanner.getAllDefAppLists();
        ServiceController<Xiri> xiri = Robolectric.buildService(Xiri.class).create();
        waitFor(() -> scanner.getAllDefAppLists() != before);
        return xiri;
    }

    /** Starts the session service; waits till the plugin server's plugins of the apps are scanned. */
    public static ServiceController<Xiri> startWithPlugins(String... pkgs) throws Exception {
        // Clears the plugin's record of executions, so commands from earlier tests are not
        // counted.
        com.example.tvvideo.XiriPlugin.EXECUTED.clear();
        ServiceController<Xiri> xiri = startSession();
        FuzzyAppScanner scanner = FuzzyAppScanner.getInstance(app());
        // Waits until every given package has local plugin data. With no packages, allMatch is
        // true at once.
        waitFor(() -> Arrays.stream(pkgs).allMatch(p -> scanner.getLocalDataFromPackageName(p) != null));
        return xiri;
    }

    /** Starts NlpManager and waits for its first scan of the installed apps. */
    public static NlpManager startScanned() throws Exception {
        // The scanner's list is read before NlpManager is created, so the wait below compares
        // against the list from before the scan.
        FuzzyAppScanner scanner = FuzzyAppScanner.getInstance(app());
        Object before = scanner.getAllDefAppLists();
        NlpManager nlp = NlpManager.getInstance(app());
        waitFor(() -> scanner.getAllDefAppLists() != before);
        return nlp;
    }

    /** An "open X" result of focus app; apps are xiri_info entries "name|pkg". */
    public static Document openDoc(String name, String... apps) throws Exception {
        StringBuilder info = new StringBuilder();
        for (String a : apps) {
            // Each entry is "name|pkg" split at the bar. An entry without a bar makes f[1] throw.
            // Entries are joined with commas, so openDoc("视频", "视频|com.example.none") gives
            // {"apps":[{"name":"视频","pkg":"com.example.none","logo":""}]}.
            String[] f = a.split("\\|");
            info.append(info.length() == 0 ? "" : ",").append("{\"name\":\"").append(f[0])
                    .append("\",\"pkg\":\"").append(f[1]).append("\",\"logo\":\"\"}");
        }
        // With no apps, the xiri_info element is left out altogether.
        String xml = "<nlp><version>2.0</version><rawtext>打开" + name + "</rawtext><result><focus>app</focus>"
                + "<action><operation>LAUNCH</operation></action><object><name>" + name + "</name></object>"
                + (apps.length > 0 ? "<xiri_info>{\"apps\":[" + info + "]}</xiri_info>" : "")
                + "</result></nlp>";
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** Lets the main looper run until the condition holds (answers come from worker threads). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Checks the condition before each round. Each round sleeps 20 ms of real time for worker
        // threads, then runs the main looper, for at most 200 rounds (about 4 s). It returns
        // quietly if the condition never holds, so callers must assert afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The overlay windows added to the window manager. */
    public static List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService("window"))).getViews();
    }

    public static Intent nextActivity() {
        // Takes and removes the next started activity Intent, or returns null when none is left,
        // so each call sees a different start.
        return shadowOf(app()).getNextStartedActivity();
    }
}

/*
 * Drives the app search screen that opens when an "open <name>" request matches no installed
 * package. The screen posts a search to the stub server, shows the results eight to a page with
 * one dot per page, and reacts to voice commands, keys and clicks. search() feeds a launch
 * document through NlpManager, builds the activity from the Intent that processing started, and
 * waits until either the first item has text or the empty-result view is visible. Voice commands
 * go through the session service created in setUp. A chosen result either launches an installed
 * package or sends a store request to a service.
 */
package com.iflytek.xiri.custom.app;

import static com.iflytek.xiri.custom.app.AppsTestUtil.app;
import static com.iflytek.xiri.custom.app.AppsTestUtil.install;
import static com.iflytek.xiri.custom.app.AppsTestUtil.nextActivity;
import static com.iflytek.xiri.custom.app.AppsTestUtil.openDoc;
import static com.iflytek.xiri.custom.app.AppsTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.xiri.R;
import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.custom.app.manager.AppSearchActivity;
import com.iflytek.xiri.custom.app.manager.AppSelectView;
import com.iflytek.xiri.nlp.AppLauncher;
import com.iflytek.xiri.nlp.NlpManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class AppSearchActivityTest {

    /**
     * Maps a 1-based item position to its text view. text(n) and itemShown(n) subtract one, and
     * the eight ids are the eight cells of a page.
     */
    private static final int[] TEXTS = {R.id.app_item_1_text, R.id.app_item_2_text, R.id.app_item_3_text,
            R.id.app_item_4_text, R.id.app_item_5_text, R.id.app_item_6_text, R.id.app_item_7_text,
            R.id.app_item_8_text};
    private ActivityController<AppSearchActivity> controller;
    private ServiceController<Xiri> xiri;

    @Before
    public void setUp() throws Exception {
        // Singletons are cleared first so NlpManager and the scanners bind to this test's
        // application. The stub server is running before the service is built, because the
        // screen's search requests go to it.
        AppsTestUtil.resetSingletons();
        ReplacementServer.ensureStarted();
        xiri = Robolectric.buildService(Xiri.class).create();
    }

    /** "open <name>" with nothing installed: the search screen the app opens for it. */
    private AppSearchActivity search(String name) throws Exception {
        // The only candidate package, com.example.none, is not installed, so the launch request
        // ends on the search screen. nextActivity() takes the Intent that was started for it.
        NlpManager.getInstance(app()).process(openDoc(name, name + "|com.example.none"));
        controller = Robolectric.buildActivity(AppSearchActivity.class, nextActivity()).setup();
        // Ends on whichever outcome comes first. If neither comes within waitFor's 200 rounds, the
        // assertions that follow fail.
        waitFor(() -> !text(1).isEmpty() || shown(R.id.appchoose_null_text));
        return controller.get();
    }

    private String text(int item) {
        TextView t = controller.get().findViewById(TEXTS[item - 1]);
        return t.getText().toString();
    }

    private boolean shown(int id) {
        return controller.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean itemShown(int item) {
        // Visibility is checked on the item's parent cell, because a short page hides whole cells
        // and not only their text.
        return ((View) controller.get().findViewById(TEXTS[item - 1]).getParent()).getVisibility() == View.VISIBLE;
    }

    @Test
    public void pagesThroughTheResultsTwoRowsAtATime() throws Exception {
        AppSearchActivity activity = search("视频");
        ReplacementServer.Request first = null;
        // Keeps the first recorded request whose path starts with /v3/appsearch/, since the
        // ternary never replaces first once it is set. If no such request was recorded, first
        // stays null and the next line throws.
        for (ReplacementServer.Request r : ReplacementServer.requests()) {
            first = r.path.startsWith("/v3/appsearch/") && first == null ? r : first;
        }
        assertEquals("POST", first.method);
        // start is 1-based, and count 24 asks for up to three pages of eight in a single request.
        assertEquals("1", first.param("start", ""));
        assertEquals("24", first.param("count", ""));
        assertEquals("腾讯视频", text(1));
        assertEquals("CIBN微视听", text(8));
        // ten apps: two pages
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.app_choose_points_inears)).getChildCount());

        // Ten results at eight per page leave page two with results 9 and 10, so cells 3 to 8 are
        // hidden.
        Voice.say(xiri, "<keycode>KON00013</keycode>"); // 下一页
        assertEquals("电视家", text(1));
        assertEquals("云视听极光", text(2));
        assertTrue(!itemShown(3) && !itemShown(8));
        // Asks for position 3 on a page that only has two items, so the screen answers that there
        // is none.
        Voice.say(xiri, "<keycode>KON00128</keycode><id>3</id>");
        assertTrue(Voice.replied("没有第3个应用!"));

        // back by key: left on the first app of the page
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(activity.findViewById(R.id.app_item_1).isFocused());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("腾讯视频", text(1));
        assertTrue(itemShown(8));

        // a new search in the same screen, with nothing found
        controller.newIntent(new Intent(activity.getIntent()).putExtra("postInfo", "{\"keyword\":\"没有这种应用\"}"));
        waitFor(() -> shown(R.id.appchoose_null_text));
        assertTrue(shown(R.id.appchoose_null_text) && !shown(R.id.appchoose_linear));
    }

    @Test
    public void anAppNotInstalledGoesToTheStoreAndAnInstalledOneIsLaunched() throws Exception {
        // One of the results is installed, under the label that is later spoken.
        install("com.example.iqiyi", "爱奇艺");
        AppSearchActivity activity = search("视频");
        // The first result is not installed, so clicking it sends a NOTIFY service Intent to the
        // store package: _appstore, EXECUTE, the app's name, and an extends text that carries its
        // appid.
        activity.findViewById(R.id.app_item_1).performClick();
        Intent store = shadowOf(app()).getNextStartedService();
        assertEquals("com.iflytek.xiri2.app.NOTIFY", store.getAction());
        assertEquals("_appstore", store.getStringExtra("_command"));
        assertEquals("EXECUTE", store.getStringExtra("_action"));
        assertEquals("腾讯视频", store.getStringExtra("name"));
        assertEquals("com.example.appstore", store.getPackage());
        assertTrue(store.getStringExtra("extends").contains("appid"));

        Voice.say(xiri, "爱奇艺");
        assertEquals("com.example.iqiyi", nextActivity().getComponent().getPackageName());
        // Positions are 1-based, so 0 matches nothing, and no store request is sent.
        Voice.say(xiri, "<keycode>KON00128</keycode><id>0</id>");
        assertTrue(Voice.replied("没有第0个应用!"));
        assertEquals(null, shadowOf(app()).getNextStartedService());

        // removed meanwhile: nothing to launch, and once back on the screen it goes to the store
        shadowOf(app().getPackageManager()).removeActivity(new ComponentName("com.example.iqiyi", "com.example.iqiyi.Main"));
        shadowOf(app().getPackageManager()).removePackage("com.example.iqiyi");
        Voice.say(xiri, "爱奇艺");
        assertEquals(null, nextActivity());
        controller.pause().resume();
        Voice.say(xiri, "爱奇艺");
        assertEquals("com.example.appstore", shadowOf(app()).getNextStartedService().getPackage());

        // the chooser: an app without a launcher entry is not started
        AppLauncher.APPInfo info = new AppLauncher.APPInfo();
        info.setAppName("盒子");
        info.setPkg("com.example.nolauncher");
        AppSelectView.getInstance(app()).show(Collections.singletonList(info), "盒子", false);
        List<View> windows = AppsTestUtil.windows();
        windows.get(windows.size() - 1).findViewById(R.id.app_choose_text_one).performClick();
        assertEquals(null, nextActivity());
    }
}

/*
 * Tests how an open-app result is routed. `process` feeds a document built by `openDoc` through
 * the `NlpManager` singleton and idles the main looper, and the test then checks the launched
 * activity or the chooser window. `setUp` resets the shared singletons before creating the `Xiri`
 * service and installing one app, so every test starts with exactly one installed candidate. One
 * installed match launches at once. Several installed matches show `AppSelectView` and wait for a
 * key or voice pick. No installed match opens `AppSearchActivity` with the search request in its
 * extras.
 */
package com.iflytek.xiri.nlp;

import static com.iflytek.xiri.custom.app.AppsTestUtil.app;
import static com.iflytek.xiri.custom.app.AppsTestUtil.install;
import static com.iflytek.xiri.custom.app.AppsTestUtil.nextActivity;
import static com.iflytek.xiri.custom.app.AppsTestUtil.openDoc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.iflytek.xiri.R;
import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.custom.app.AppsTestUtil;
import com.iflytek.xiri.custom.app.Voice;
import com.iflytek.xiri.custom.app.manager.AppSearchActivity;
import com.iflytek.xiri.custom.app.manager.AppSelectView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherTest {
    /**
     * Controller of the service created in `setUp`; `Voice.say` sends spoken commands through it.
     */
    private ServiceController<Xiri> xiri;

    @Before
    public void setUp() throws Exception {
        AppsTestUtil.resetSingletons();
        xiri = Robolectric.buildService(Xiri.class).create();
        install("com.example.tencentvideo", "腾讯视频");
    }

    /**
     * Returns what `NlpManager.process` returned, and idles the looper afterwards so that views
     * shown and activities started by posted messages exist before the assertions run.
     */
    private boolean process(String name, String... apps) throws Exception {
        boolean done = NlpManager.getInstance(app()).process(openDoc(name, apps));
        ShadowLooper.idleMainLooper();
        return done;
    }

    /**
     * The window added last, taken as the chooser; it is only meaningful right after `process` has
     * shown one.
     */
    private View chooser() {
        return AppsTestUtil.windows().get(AppsTestUtil.windows().size() - 1);
    }

    @Test
    public void theOneInstalledAppIsLaunched() throws Exception {
        // Of the two apps in the cloud list only com.example.tencentvideo is installed, so it
        // launches without a chooser.
        assertTrue(process("腾讯视频", "腾讯视频|com.example.tencentvideo", "优酷视频|com.example.youku"));
        assertEquals("com.example.tencentvideo", nextActivity().getComponent().getPackageName());
        // without the cloud's list, the installed app of that name
        assertTrue(process("腾讯视频"));
        assertEquals("com.example.tencentvideo", nextActivity().getComponent().getPackageName());
    }

    @Test
    public void severalInstalledAppsAreOfferedInTheChooser() throws Exception {
        install("com.example.iqiyi", "爱奇艺");
        String[] found = {"腾讯视频|com.example.tencentvideo", "爱奇艺|com.example.iqiyi", "优酷视频|com.example.youku"};
        // Two of the three listed apps are installed, so the chooser holds two entries: the second
        // slot shows the second installed app and the third slot is hidden.
        assertTrue(process("视频", found));
        assertTrue(AppSelectView.getInstance(app()).isShow());
        assertEquals("爱奇艺", ((TextView) chooser().findViewById(R.id.app_choose_text_two)).getText().toString());
        assertEquals(View.INVISIBLE, chooser().findViewById(R.id.app_choose_text_three).getVisibility());
        assertNull(nextActivity());
        // by key: OK on the focused first app
        chooser().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        chooser().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals("com.example.tencentvideo", nextActivity().getComponent().getPackageName());
        assertFalse(AppSelectView.getInstance(app()).isShow());

        // by voice: "第二个"; there is no "第零个"
        process("视频", found);
        // Index 0 leaves the chooser open while index 2 picks the second entry, so the spoken
        // index counts from one.
        Voice.say(xiri, "<keycode>KON00128</keycode><id>0</id>");
        assertTrue(AppSelectView.getInstance(app()).isShow());
        Voice.say(xiri, "<keycode>KON00128</keycode><id>2</id>");
        assertEquals("com.example.iqiyi", nextActivity().getComponent().getPackageName());
        assertFalse(AppSelectView.getInstance(app()).isShow());

        // cancel
        process("视频", found);
        // BACK dismisses the chooser without launching anything.
        chooser().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(AppSelectView.getInstance(app()).isShow());
        assertNull(nextActivity());
    }

    @Test
    public void withNoneInstalledTheStoreSearchOpens() throws Exception {
        // The only listed app is not installed, so the store search activity starts with the name
        // as its title and the keyword inside the JSON post body.
        assertTrue(process("欢乐斗地主", "欢乐斗地主|com.example.doudizhu"));
        Intent search = nextActivity();
        assertEquals(AppSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("欢乐斗地主", search.getStringExtra("title"));
        assertTrue(search.getStringExtra("url").startsWith("http://api.example/v3/appsearch/?"));
        assertTrue(search.getStringExtra("postInfo").contains("\"keyword\":\"欢乐斗地主\""));
    }
}

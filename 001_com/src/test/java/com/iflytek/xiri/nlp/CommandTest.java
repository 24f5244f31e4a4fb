/*
 * Tests TV commands, which are focus cmd results built by `Routing.cmd` and fed through
 * `HandlersTest.process` after `Routing.start` has started the session. The volume test swaps the
 * HAL class named in `HALInfo.mHal` between `DeviceHAL`, `NoVolumeHAL` and none, and `noHal`
 * clears it after every test so that later tests see no HAL. The routing tests set a scene with
 * `initSceneData` or declare apps, then read the last `EXECUTE` broadcast or `NOTIFY` service
 * start to see where a command went. A cleared scene sends play to the single declaring app, and
 * two declaring apps bring up the chooser.
 */
package com.iflytek.xiri.nlp;

import static com.iflytek.xiri.custom.app.AppsTestUtil.app;
import static com.iflytek.xiri.custom.app.AppsTestUtil.declare;
import static com.iflytek.xiri.custom.app.AppsTestUtil.install;
import static com.iflytek.xiri.nlp.HandlersTest.feedback;
import static com.iflytek.xiri.nlp.HandlersTest.process;
import static com.iflytek.xiri.nlp.Routing.cmd;
import static com.iflytek.xiri.nlp.Routing.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.iflytek.xiri.HALInfo;
import com.iflytek.xiri.control.EventManager;
import com.iflytek.xiri.custom.app.manager.AppSelectView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.hal.DeviceHAL;

/** TV commands (focus cmd) from result documents. */
@RunWith(RobolectricTestRunner.class)
public class CommandTest {
    /**
     * Broadcast action carrying commands delivered to the current scene's package.
     */
    private static final String EXECUTE = NlpManager.FUZZY_SCENE_SERVICE_ACTION;
    /**
     * Service action carrying commands delivered to an app that declared them globally.
     */
    private static final String NOTIFY = NlpManager.FUZZY_APP_SERVICE_ACTION;
    /**
     * Declaration template: the app name and app id fill the two %s, and the ctl command is bound
     * to the play placeholder.
     */
    private static final String PLAYER = "{\"_appname\":\"%s\",\"_appid\":\"%s\",\"_commands\":{\"ctl\":[\"$P(_PLAY)\"]}}";

    /**
     * A `DeviceHAL` that reports failure for any action ending in `GetVolume` and passes
     * everything else on, so the volume cannot be read but can still be set.
     */
    public static class NoVolumeHAL extends DeviceHAL {
        @Override
        public boolean control(android.content.Context context, String action, android.os.Bundle data) {
            return !action.endsWith("GetVolume") && super.control(context, action, data);
        }
    }

    @After
    public void noHal() {
        // `HALInfo.mHal` is static and outlives the test, so it is reset to empty here.
        HALInfo.mHal = "";
    }

    @Test
    public void volumeUpThroughTheHalOrTheVolumeKey() throws Exception {
        HALInfo.init(app());
        HALInfo.mHal = DeviceHAL.class.getName();
        DeviceHAL.reset();
        Routing.start(); // the session reads the device's volume range and step from the HAL
        assertTrue(process("声音大一点", cmd("KON00004")));
        // One step up from the level left by `DeviceHAL.reset` must pass 30; if it does not, the
        // message shows the actual value.
        assertTrue(String.valueOf(DeviceHAL.volume), DeviceHAL.volume > 30);
        assertEquals("音量增大", feedback());
        // From 99 a single step clamps at 100, and the reply says the maximum is reached.
        DeviceHAL.volume = 99;
        assertTrue(process("声音大一点", cmd("KON00004")));
        assertEquals(100, DeviceHAL.volume);
        assertEquals("音量已达到最大值", feedback());

        // a HAL that cannot read the volume: the volume key, not a level counted from zero
        HALInfo.mHal = NoVolumeHAL.class.getName();
        // The volume staying at 60 shows that no level was set; a volume-up key event is sent
        // instead.
        DeviceHAL.volume = 60;
        assertTrue(process("声音大一点", cmd("KON00004")));
        assertEquals(60, DeviceHAL.volume);
        assertEquals(KeyEvent.KEYCODE_VOLUME_UP, last(null, false).getIntExtra("keycode", 0));

        // With no HAL at all, the volume-up key goes to the `EventManager` control service.
        HALInfo.mHal = "";
        assertTrue(process("声音大一点", cmd("KON00004")));
        Intent key = last(null, false);
        assertEquals(EventManager.CONTROL_SERVICE, key.getComponent().getClassName());
        assertEquals(KeyEvent.KEYCODE_VOLUME_UP, key.getIntExtra("keycode", 0));
        assertEquals("音量增大", feedback());
    }

    @Test
    public void playGoesToTheSceneThatDeclaresItElseToTheOneApp() throws Exception {
        Routing.start();
        NlpManager nlp = NlpManager.getInstance(app());
        // Scene player from com.example.player with object hash obj1, declaring the play, page and
        // pick commands.
        nlp.initSceneData("{\"_scene\":\"player\",\"_commands\":{\"play\":[\"$P(_PLAY)\"],\"page\":[\"$P(_PAGE)\"],"
                + "\"pick\":[\"$P(_SELECT)\"]}}", "com.example.player", "obj1");
        assertTrue(process("播放", cmd("KON00008")));
        Intent play = last(EXECUTE, true);
        assertEquals("com.example.player", play.getPackage());
        assertEquals("play", play.getStringExtra("_command"));
        assertEquals("PLAY", play.getStringExtra("_action"));
        assertEquals("player", play.getStringExtra("_scene"));
        assertEquals("obj1", play.getStringExtra("_objhash"));
        // The id element carries the page number, which is passed on as the index extra.
        assertTrue(process("第三页", cmd("KON00014").replace("</keycode>", "</keycode><id>3</id>")));
        assertEquals(3, last(EXECUTE, true).getIntExtra("index", 0));
        assertTrue(process("选中", cmd("KON00128"))); // no number: the first, not the page's 3
        assertEquals("pick", last(EXECUTE, true).getStringExtra("_command"));
        assertEquals(0, last(EXECUTE, true).getIntExtra("index", -1));

        // no scene: the one app that declares play; paging has no taker, an unknown code is refused
        nlp.initSceneData("", "", "");
        install("com.example.music", "音乐");
        declare("com.example.music", String.format(PLAYER, "音乐", "music"));
        assertTrue(process("暂停", cmd("KON00009")));
        Intent pause = last(NOTIFY, false);
        assertEquals("com.example.music", pause.getPackage());
        assertEquals("ctl", pause.getStringExtra("_command"));
        assertEquals("PAUSE", pause.getStringExtra("_action"));
        // There is no scene, and no app declares paging, so the session replies that this screen
        // does not support it.
        assertTrue(process("下一页", cmd("KON00013")));
        assertEquals("该界面下暂不支持此功能", feedback());
        // An unknown keycode gets a refusal that names the raw text.
        assertTrue(process("打开3D模式", cmd("KON00999")));
        assertEquals("暂不支持打开3D模式功能", feedback());
    }

    @Test
    public void twoAppsThatPlayGetTheChooser() throws Exception {
        Routing.start();
        install("com.example.music", "音乐");
        install("com.example.radio", "电台");
        declare("com.example.music", String.format(PLAYER, "音乐", "music"));
        declare("com.example.radio", String.format(PLAYER, "电台", "radio"));
        // Both apps declare play, so the chooser shows and no `NOTIFY` start is made.
        assertTrue(process("播放", cmd("KON00008")));
        assertTrue(AppSelectView.getInstance(app()).isShow());
        assertNull(last(NOTIFY, false));
    }
}

/*
 * Runs the Xiri service under Robolectric and drives voice sessions the way the input method does.
 * It then checks what the overlay showed, what the engine spoke and which intents left the app.
 * Each test gets a fresh service in setUp with the engine marked ready; tearDown exits any live
 * session and destroys the service. Speech comes from the INPUT system property, so say() sets it
 * before pressing. Helpers find the overlay among the window manager's views, read its lines from
 * the MainView log tag, and read the last spoken text.
 */
package com.iflytek.xiri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.xiri.custom.xiriview.normal.DialogView;
import com.iflytek.xiri.custom.xiriview.normal.MyView;
import com.iflytek.xiri.recognizer.IFLYRecognizer;
import com.iflytek.xiri.utility.App;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import stubs.server.ReplacementServer;

/** The voice session, started as the IME starts it: com.iflytek.vocmd.START, then KEYUP. */
@RunWith(RobolectricTestRunner.class)
public class XiriTest {
    static final String INPUT = "xiri.speech.input";
    /**
     * A complete understood result whose raw text is the phrase for the next page; the same
     * document is reused by several tests.
     */
    static final String NEXT_PAGE = "<?xml version=\"1.0\" encoding=\"utf-8\"?><nlp><version>3.0</version>"
            + "<rawtext>下一页</rawtext><result><focus>cmd</focus><object><keycode>KON00013</keycode>"
            + "</object></result></nlp>";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt before each test, so every test starts from onCreate.
     */
    ServiceController<Xiri> controller;

    @Before
    public void setUp() throws Exception {
        ReplacementServer.ensureStarted();
        controller = Robolectric.buildService(Xiri.class).create();
        // The speech engine is ready.
        ((ShadowTextToSpeech) Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance()))
                .getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(INPUT);
        // No instance means there is no session left to close.
        if (Xiri.getInstance() != null) {
            Xiri.getInstance().exit();
            // Three seconds of looper time let exit finish its closing work before the service is
            // destroyed.
            run(3000);
            controller.destroy();
        }
    }

    /** Lets the session's clock run ms, giving its worker threads (network, audio) time. */
    static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    void start() {
        controller.withIntent(new Intent(Xiri.ACTION_START)).startCommand(0, 1);
    }

    void keyUp() {
        controller.withIntent(new Intent(Xiri.ACTION_KEYUP)).startCommand(0, 2);
    }

    /** Start, hold the voice key past the long-press time, release. */
    void say(String typed) throws InterruptedException {
        if (typed != null) {
            System.setProperty(INPUT, typed);
        }
        start();
        // 700 ms counts as a long press here; the short-press test holds only 200 ms and gets the
        // help menu instead.
        run(700);
        keyUp();
        run(1500);
    }

    /**
     * Each overlay update is logged under MainView, so the list holds every line shown so far, in
     * order.
     */
    static List<String> shown() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainView")) {
            lines.add(item.msg);
        }
        return lines;
    }

    MyView overlay() {
        // Returns null once the overlay window has been removed, which the tests use to see that a
        // session closed.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService("window"))).getViews()) {
            if (v instanceof MyView) {
                return (MyView) v;
            }
        }
        return null;
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given one, quote marks
     * included; null when none matches.
     */
    static TextView findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Null when no engine was ever created; otherwise the text most recently handed to it.
        return tts == null ? null : ((ShadowTextToSpeech) Shadow.extract(tts)).getLastSpokenText();
    }

    @Test
    public void aSessionShowsWhatWasSaidAndTheSpokenReplyThenCloses() throws Exception {
        say(NEXT_PAGE);
        assertNotNull("overlay window opened", overlay());
        assertTrue(overlay().hasShow());
        assertTrue(shown().toString(), shown().contains("user: 下一页"));
        // Nothing on screen takes pages: the refusal is shown and spoken.
        assertTrue(shown().toString(), shown().contains("reply: 该界面下暂不支持此功能"));
        assertEquals("该界面下暂不支持此功能", spoken());

        // Six more seconds with no input let the session close on its own, and the window is then
        // gone.
        run(6000);
        assertTrue(shown().contains("hide"));
        assertEquals(null, overlay());
    }

    @Test
    public void theForegroundScenesAnswerDecidesWhereTheCommandGoes() throws Exception {
        // The scene answer must carry the token of the coming session, one past the current talk
        // id.
        final int token = Xiri.getInstance().getTalkid() + 1;
        // The player app's side of the protocol (utility/App) answers the scene query.
        App player = new App(app) {
            @Override
            protected void onQueryScene(Bundle results) {
                results.putString("_scene", "{\"_scene\":\"player\",\"_commands\":{\"page\":[\"$P(_PAGE)\"]}}");
                results.putString("_package", "com.example.player");
                results.putString("_objhash", "p1");
            }
        };
        // begin() with that token makes the app answer the scene query; the scene binds a page
        // command to $P(_PAGE).
        player.begin(new Intent().putExtra("_token", token));

        say(NEXT_PAGE);
        Intent execute = null;
        // Keeps the last EXECUTE broadcast, the one this session sent.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.iflytek.xiri2.scenes.EXECUTE".equals(i.getAction())) {
                execute = i;
            }
        }
        assertNotNull(execute);
        assertEquals("com.example.player", execute.getPackage());
        assertEquals("page", execute.getStringExtra("_command"));
        assertEquals("p1", execute.getStringExtra("_objhash"));
        // The -1 default makes a missing token fail the check.
        assertEquals(token, execute.getIntExtra("_token", -1));
    }

    @Test
    public void aShortPressShowsHelpAndALongPressCommits() throws Exception {
        System.setProperty(INPUT, NEXT_PAGE);
        start();
        run(200);
        keyUp();
        run(1500);
        // With a 200 ms press nothing is committed and the help menu appears instead.
        assertFalse(IFLYRecognizer.mCommit);
        assertNotNull("help menu shown", overlay().findViewById(R.id.xiri_help_lever1));

        // Exiting and running two seconds lets the first session close before the second starts.
        Xiri.getInstance().exit();
        run(2000);
        start();
        run(700);
        // Holding alone does not commit; key-up commits at once, with no looper time in between.
        assertFalse(IFLYRecognizer.mCommit);
        keyUp();
        assertTrue(IFLYRecognizer.mCommit);
        assertTrue(shown().toString(), shown().contains("user: 下一页"));
    }

    @Test
    public void withNothingSaidTheNoSpeechErrorIsShown() throws Exception {
        say(null);
        assertTrue(shown().toString(), shown().contains("error: 您好像没有说话哦"));
    }

    @Test
    public void aHelpMenuPhraseRunsAsIfSaid() throws Exception {
        start();
        run(200);
        keyUp();
        run(1500);
        // Opens a help page whose rows are phrases; clicking one feeds its text in as if spoken.
        overlay().findViewById(R.id.xiri_help_dshpd).performClick();
        run(1500);
        TextView phrase = findText(overlay(), "“我要看中央一台”");
        assertNotNull(phrase);
        phrase.performClick();
        run(1500);
        assertTrue(shown().toString(), shown().contains("user: 我要看中央一台"));
        // TextRecognizer's document came back for the phrase and was routed.
        boolean understood = false;
        // The Xiri tag logs each understanding result; one must start with onNlpResult and carry
        // the phrase as raw text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Xiri")) {
            understood |= item.msg.startsWith("onNlpResult") && item.msg.contains("<rawtext>我要看中央一台</rawtext>");
        }
        assertTrue(understood);
    }

    @Test
    public void theSettingsItemOpensVoiceSettings() throws Exception {
        start();
        run(200);
        keyUp();
        run(1500);
        overlay().findViewById(R.id.xiri_help_set).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.iflytek.xiri.custom.xiriview.voiceset.VoiceSetting", started.getComponent().getClassName());
        run(1500);
        // The overlay closes after the settings screen is started.
        assertEquals(null, overlay());

        // Building the activity from the very intent the app sent shows it opens a working screen
        // with the about entry.
        com.iflytek.xiri.custom.xiriview.voiceset.VoiceSetting screen = Robolectric
                .buildActivity(com.iflytek.xiri.custom.xiriview.voiceset.VoiceSetting.class, started).setup().get();
        assertNotNull(screen.findPreference("about"));
    }

    @Test
    public void hotProgrammesFillTheHelpPanelAndARowChangesChannel() throws Exception {
        SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli()); // the TV's clock
        // A hot-programme app on the TV selects the hot-programme help panel.
        android.content.pm.PackageInfo pi = new android.content.pm.PackageInfo();
        pi.packageName = "com.zbmv";
        pi.applicationInfo = new android.content.pm.ApplicationInfo();
        pi.applicationInfo.packageName = "com.zbmv";
        shadowOf(app.getPackageManager()).installPackage(pi);
        liveTv("ON"); // the live-TV app reports that it is playing

        start();
        run(200);
        keyUp();
        // Row tags start empty and are filled once the hot-programme list arrives; this polls at
        // most 30 times 200 ms, six seconds.
        for (int i = 0; i < 30 && "".equals(overlay().findViewById(R.id.item1_layout).getTag()); i++) {
            run(200);
        }
        View row = overlay().findViewById(R.id.item1_layout);
        String channel = (String) row.getTag();
        assertFalse(channel.isEmpty());
        assertEquals(channel, ((TextView) overlay().findViewById(R.id.help_item_1_title)).getText().toString());
        // The tip line holds a programme title, which begins with the book-title mark.
        assertTrue(((TextView) overlay().findViewById(R.id.help_item_1_tiptv)).getText().toString().startsWith("《"));

        // Drains services started earlier, so the next one read is the one the click started.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        row.performClick();
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("com.iflytek.xiri2.app.NOTIFY", sent.getAction());
        assertEquals("com.example.livetv", sent.getPackage());
        assertEquals("CHANGECHANNEL", sent.getStringExtra("_action"));
        assertEquals(channel, sent.getStringExtra("channelname"));
        // Reports live TV off again so the status set above does not remain on.
        liveTv("OFF");
    }

    @Test
    public void theHistoryMovesToTheTopOnlyWhenItsItemsAreShorterThanTheHole() throws Exception {
        // Built outside any session; adapteTheHeight sets the gravity on the view's FrameLayout
        // layout params.
        DialogView history = new DialogView(app, null);
        new FrameLayout(app).addView(history, new FrameLayout.LayoutParams(600, 500));
        history.adapteTheHeight(500); // no items yet
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) history.getLayoutParams()).gravity);

        // Fresh params reset gravity to -1, FrameLayout's unspecified value, so the next check
        // sees only what this call sets.
        history.setLayoutParams(new FrameLayout.LayoutParams(600, 500));
        for (int i = 0; i < 2; i++) { // 230 px and a 20 px margin each: 500, not short of 500
            View item = new View(app);
            item.setMinimumHeight(230);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = 20;
            history.mContainer.addView(item, lp);
        }
        history.adapteTheHeight(500);
        // Items that fill all 500 px leave the gravity unset.
        assertEquals(-1, ((FrameLayout.LayoutParams) history.getLayoutParams()).gravity);
    }

    /**
     * Starts a separate video-service instance with a status report, the way the live-TV app
     * announces ON or OFF.
     */
    static void liveTv(String status) {
        Robolectric.buildService(com.iflytek.xiri.video.XiriVideoService.class,
                new Intent("com.iflytek.xiri.video.CALL").putExtra("_action", "REPORTSTATUS")
                        .putExtra("_type", "tv_live").putExtra("_status", status)
                        .putExtra("_pkgname", "com.example.livetv")).create().startCommand(0, 1);
    }
}

/*
 * Shared helpers of the TV tests that start the session and XiriVideoService, then drive them as
 * other programs would. Requests are intents handed straight to the service's onStartCommand, with
 * the main looper idled after. Results are read back from intents the application started and from
 * lines logged under the Xiri tag. The started-service queue is shared: notified drains it, so
 * start, say and lastNotified each consume whatever earlier calls left. Callers must read the
 * queue right after the step they check.
 */
package com.iflytek.xiri.video;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.custom.app.AppsTestUtil;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Test helpers of the TV tests: the session and XiriVideoService as the program starts them. */
public class Tv {
    public static final String LIVE = "com.example.livetv";
    /**
     * Static, so all helpers and cases reach the same service and session; each start replaces
     * them.
     */
    public static XiriVideoService service;
    public static ServiceController<Xiri> xiri;

    /** Starts the session and the video service on fresh singletons, after the first app scan. */
    public static void start() throws Exception {
        xiri = AppsTestUtil.startSession();
        service = Robolectric.buildService(XiriVideoService.class).create().get();
        // Drains the intents left by startup, so later reads see only new ones.
        notified();
    }

    /** Another program, installed with its declaration. */
    public static void app(String pkg, String label, String declaration) throws Exception {
        AppsTestUtil.install(pkg, label);
        AppsTestUtil.declare(pkg, declaration);
    }

    /** The live-TV app, with the channels it uploaded and reporting live TV on the first. */
    public static void liveApp(String... channels) throws Exception {
        app(LIVE, "直播", "{\"_appname\":\"直播\",\"_appid\":\"live01\",\"_tv_live\":{}}");
        ArrayList<String> list = new ArrayList<>(java.util.Arrays.asList(channels));
        call(new Intent().putExtra("_action", "UPLOAD").putExtra("_type", "tv_live").putExtra("_pkgname", LIVE)
                .putStringArrayListExtra("channels", list));
        // UPLOAD leaves the upload as a started-service intent. It is taken from the queue and run
        // by a freshly built UploadService, so the channels are stored before any status is
        // reported.
        Intent upload = shadowOf(AppsTestUtil.app()).getNextStartedService();
        Robolectric.buildService(com.iflytek.xiri.video.channel.UploadService.class).create().get()
                .onStartCommand(upload, 0, 1);
        // Reports live TV ON for the first channel given.
        report("tv_live", LIVE, "ON", channels[0]);
    }

    /** A status report of the live-TV or look-back app. */
    public static void report(String type, String pkg, String status, String channel) {
        call(new Intent().putExtra("_action", "REPORTSTATUS").putExtra("_type", type).putExtra("_pkgname", pkg)
                .putExtra("_status", status).putExtra("_channelname", channel));
    }

    /** com.iflytek.xiri.video.CALL from another program. */
    public static void call(Intent intent) {
        run(intent.setAction("com.iflytek.xiri.video.CALL"));
    }

    /** A request of the current talk as the handlers send it (VideoTransit), run by the service. */
    public static void say(Intent intent) {
        notified();
        // Stamped with the current talk id, so the request counts as part of the running session.
        VideoTransit.getInstance(AppsTestUtil.app()).execute(intent.putExtra("_token", Xiri.getInstance().getTalkid()));
        // notified() was called first, so the next started service is the one this request
        // produced.
        run(shadowOf(AppsTestUtil.app()).getNextStartedService());
    }

    public static void run(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    /** The commands the other programs were sent since the last call. */
    public static List<Intent> notified() {
        List<Intent> found = new ArrayList<>();
        Intent i;
        // Every started intent is taken off the queue, kept or not, so intents with other actions
        // are gone for later readers.
        while ((i = shadowOf(AppsTestUtil.app()).getNextStartedService()) != null) {
            if ("com.iflytek.xiri2.app.NOTIFY".equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    public static Intent lastNotified() {
        List<Intent> found = notified();
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** The last reply the session showed ("" when none). */
    public static String feedback() {
        String text = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Xiri")) {
            if (item.msg.startsWith("feedback ")) {
                // "feedback " is 9 characters, so the search for a space starts after it and skips
                // one more word. In "feedback x 你好" that space is at 10, leaving 你好. With no such
                // space, indexOf gives -1 and the whole message is kept.
                text = item.msg.substring(item.msg.indexOf(' ', 9) + 1);
            }
        }
        return text;
    }

    public static int replies() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Xiri")) {
            n += item.msg.startsWith("feedback ") ? 1 : 0;
        }
        return n;
    }

    /** Waits for the reply after the first n (an answer that comes from the network). */
    public static String replyAfter(int n) throws Exception {
        // n is taken from replies() before the request, so any new feedback line ends the wait.
        AppsTestUtil.waitFor(() -> replies() > n);
        return feedback();
    }
}

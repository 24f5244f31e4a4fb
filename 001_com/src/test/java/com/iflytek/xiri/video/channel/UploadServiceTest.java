/*
 * Drives UploadService by calling onStartCommand directly with update intents. It checks what
 * reaches the speech SDK's DataUploader, the status saved in shared preferences, and the intents
 * the service starts in turn. The uploader here keeps a static record, which setUp empties, and
 * answers each upload with a main-thread post, so every check runs after the main looper has been
 * idled. One test makes the first upload fail and advances the clock to see the retry; another
 * clears the SDK's login flag by reflection.
 */
package com.iflytek.xiri.video.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.iflytek.speech.DataUploader;
import com.iflytek.speech.SpeechUser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The shadow lets the service start intents that carry only an action, which plain Robolectric
 * refuses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTargetSdkContextImpl.class)
public class UploadServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private UploadService service;

    @Before
    public void setUp() {
        // The uploader's record, refusal count and attempt count are static, so they are emptied
        // before each test.
        DataUploader.clear();
        service = Robolectric.buildService(UploadService.class).create().get();
    }

    private void start(Intent intent) {
        // Every call uses start id 1; idling afterwards runs the uploader's posted onEnd answers,
        // and anything they post in turn, before the caller asserts.
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private static ArrayList<String> words(String... w) {
        return new ArrayList<>(Arrays.asList(w));
    }

    private String status() {
        return context.getSharedPreferences(ChannellistManager.UPLOAD_FLAG_SP, Context.MODE_PRIVATE)
                .getString(ChannellistManager.UPLOAD_STATUS, "");
    }

    @Test
    public void channelsAndContactsReachTheUploader() {
        // Not idled: the contact intent arrives while the channel upload's answer is still queued,
        // and the one idle in start runs both.
        service.onStartCommand(new Intent("com.iflytek.xiri.tvchannel.UPDATE")
                .putStringArrayListExtra("channels", words("CCTV1", "湖南卫视")), 0, 1);
        start(new Intent("com.iflytek.xiri.contact.UPDATE").putStringArrayListExtra("contacts", words("张三")));

        List<DataUploader.Upload> up = DataUploader.uploads();
        assertEquals(2, up.size());
        assertEquals("tvword", up.get(0).name);
        assertTrue(up.get(0).text().contains("CCTV1") && up.get(0).text().contains("湖南卫视"));
        assertEquals("contact", up.get(1).name);
        assertTrue(up.get(1).text().contains("张三"));
        assertEquals(ChannellistManager.UPLOAD_SUCCESS, status());
        // the local lexicon gets the channels too
        Intent lexicon = Shadows.shadowOf(context).getNextStartedService();
        assertEquals("com.iflytek.xiri.asr.ADDLEXION", lexicon.getAction());
        assertEquals(words("CCTV1", "湖南卫视"), lexicon.getStringArrayListExtra("channels"));
    }

    @Test
    public void aFailedUploadIsRetriedLater() {
        DataUploader.refuseNext(1);
        start(new Intent("com.iflytek.xiri.tvchannel.UPDATE").putStringArrayListExtra("channels", words("CCTV5")));
        assertEquals(1, DataUploader.attempts());
        assertTrue(DataUploader.uploads().isEmpty());
        assertEquals(ChannellistManager.UPLOAD_FAILED, status());

        // Advancing the main looper's clock by 30 seconds runs whatever the service scheduled
        // within that time, so the retry must be due within 30 seconds for the test to pass.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(1, DataUploader.uploads().size());
        assertTrue(DataUploader.uploads().get(0).text().contains("CCTV5"));
        assertEquals(ChannellistManager.UPLOAD_SUCCESS, status());
    }

    @Test
    public void anUploadAfterTheLoginLapsedLogsInAgain() throws Exception {
        start(new Intent("com.iflytek.xiri.tvchannel.UPDATE").putStringArrayListExtra("channels", words("CCTV1")));
        // the speech cloud no longer holds the login
        Field login = SpeechUser.class.getDeclaredField("mLoggedIn");
        login.setAccessible(true);
        // The same singleton is used throughout, so from here on the SDK reports no login until
        // login is called again.
        login.set(SpeechUser.getUser(), false);
        start(new Intent("com.iflytek.xiri.contact.UPDATE").putStringArrayListExtra("contacts", words("张三")));
        assertEquals(2, DataUploader.uploads().size());
        assertTrue(DataUploader.uploads().get(1).text().contains("张三"));
    }

    @Test
    public void aLiveAppsChannelListIsKeptAndSentForUpload() {
        start(new Intent("com.iflytek.xiri.tvchannel.UPLOAD").putExtra("_pkgname", "com.example.live")
                .putStringArrayListExtra("channels", words("CCTV1", "CCTV2")));

        // The UPLOAD intent is expected to be passed on as an UPDATE intent holding the same
        // channels.
        Intent update = Shadows.shadowOf(context).getNextStartedService();
        assertEquals("com.iflytek.xiri.tvchannel.UPDATE", update.getAction());
        assertEquals(words("CCTV1", "CCTV2"), update.getStringArrayListExtra("channels"));
        // the app's list goes when the app goes
        new UploadChannelManager(context).clearTVLiveChannels("com.example.live");
        assertTrue(ChannellistManager.getChannels(context).isEmpty());
    }
}

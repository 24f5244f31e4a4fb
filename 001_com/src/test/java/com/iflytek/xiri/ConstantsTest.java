/*
 * Robolectric test of Constants.init. It starts ReplacementServer, seeds one live channel list,
 * initialises with a device bundle and waits until a UUID and the domain list have arrived. It
 * then checks the stored model and volume, that the uuid request carried the device id, which
 * domains were kept, and that the seeded channels reached the UPDATE service.
 */
package com.iflytek.xiri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ConstantsTest {

    private final Application context = RuntimeEnvironment.getApplication();

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times with 20 ms sleeps, about 10 s in all, idling the main looper each
        // time so posted callbacks get to run. The final assert fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private Intent startedService(String action) {
        // Each call consumes started-service intents up to the first one with the action, so
        // intents skipped or returned here are gone for later calls.
        for (Intent i; (i = Shadows.shadowOf(context).getNextStartedService()) != null; ) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void startUpKeepsTheDeviceTheUuidAndTheDomainListAndUploadsTheChannels() throws Exception {
        ReplacementServer.ensureStarted();
        // Seeded before init so the upload the test expects has names to send.
        context.getSharedPreferences("tvlive_channellist", Context.MODE_PRIVATE).edit()
                .putString("com.example.live", "[\"CCTV1\",\"CCTV2\"]").commit();
        Bundle device = new Bundle();
        device.putString("deviceid", "tv-0001");
        device.putString("model", "T-55");
        device.putInt("maxvolume", 30);

        Constants.init(context, device);
        SharedPreferences domains = context.getSharedPreferences(Constants.ITVDOMAINLIST, Context.MODE_PRIVATE);
        waitFor(() -> !"".equals(Constants.getUUID(context)) && !domains.getAll().isEmpty());

        assertEquals("T-55", Constants.getDeviceModel(context));
        assertEquals(30, Constants.HALMAXVOL);
        boolean askedForThisDevice = false;
        for (ReplacementServer.Request r : ReplacementServer.requests()) {
            askedForThisDevice |= r.path.startsWith("/v3/uuid/") && "tv-0001".equals(r.param("dvc", ""));
        }
        assertTrue(askedForThisDevice);
        String uuid = Constants.getUUID(context);
        // The test expects the device id read back after init to equal the UUID.
        assertEquals(uuid, Constants.getDvcID(context));
        // the domains of the video apps listed for this app id, and no others
        assertEquals("http://api.video-search.example/v3/", domains.getString("demo_video", ""));
        assertFalse(domains.contains("other_video"));
        // with a UUID the kept channel list goes to the speech cloud
        Intent upload = null;
        // The upload intent may come after the UUID, so it is polled for up to about 2 s.
        for (int i = 0; i < 100 && upload == null; i++) {
            Thread.sleep(20);
            upload = startedService("com.iflytek.xiri.tvchannel.UPDATE");
        }
        assertNotNull(upload);
        assertEquals(Arrays.asList("CCTV1", "CCTV2"), upload.getStringArrayListExtra("channels"));
    }
}

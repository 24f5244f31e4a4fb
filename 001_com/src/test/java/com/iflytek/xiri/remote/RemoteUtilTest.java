/*
 * Checks two RemoteUtil helpers. The first lists installed apps and must include only activities
 * that answer MAIN with the LAUNCHER category. The second reads length-prefixed strings from a
 * stream. The writer uses intToByteArray, so the prefix format is whatever RemoteUtil defines. The
 * reads show that a truncated or oversized record yields an empty string rather than an exception.
 */
package com.iflytek.xiri.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.iflytek.xiri.remote.client.RemoteUtil;
import com.iflytek.xiri.remote.client.TransData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class RemoteUtilTest {

    @Test
    public void listsLauncherApps() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Registers one activity with a launcher filter and one with none; only the first package
        // may appear in the list.
        ShadowPackageManager spm = Shadows.shadowOf(pm);
        ComponentName live = new ComponentName("com.example.live", "com.example.live.Main");
        spm.addActivityIfNotPresent(live);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(live, filter);
        spm.addActivityIfNotPresent(new ComponentName("com.example.service", "com.example.service.Hidden"));

        StringBuilder pkgs = new StringBuilder();
        for (TransData app : RemoteUtil.getInstallAppInfo(RuntimeEnvironment.getApplication())) {
            pkgs.append(app.getPkgName()).append(' ');
        }
        // A space follows each name, so a package cannot match merely as the prefix of a longer
        // one.
        assertTrue(pkgs.toString(), pkgs.toString().contains("com.example.live "));
        assertFalse(pkgs.toString().contains("com.example.service"));
    }

    @Test
    public void readsLengthPrefixedData() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String s : new String[] { "hello", "频道" }) {
            // getBytes uses the platform charset, so 频道 only round-trips if the reader decodes
            // with the same one.
            byte[] b = s.getBytes();
            out.write(RemoteUtil.intToByteArray(b.length));
            out.write(b);
        }
        out.write(new byte[] { 0, 0, 1, 0, 'x' }); // says 256 bytes, has one
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        assertEquals("hello", RemoteUtil.readOneData(in));
        assertEquals("频道", RemoteUtil.readOneData(in));
        assertEquals("", RemoteUtil.readOneData(in));
        // a length past what the stream holds, with the high bit set or not, reads as a bad read
        assertEquals("", RemoteUtil.readOneData(new ByteArrayInputStream(new byte[] { -1, -1, -1, -1, 'x' })));
        assertEquals("", RemoteUtil.readOneData(new ByteArrayInputStream(new byte[] { 127, -1, -1, -1, 'x' })));
        // intToByteArray(-2) gives the bytes of 0xFFFFFFFE; read back unsigned into a long they
        // yield 4294967294, not -2.
        assertEquals(0xFFFFFFFEL, RemoteUtil.unsigned4BytesToInt(RemoteUtil.intToByteArray(-2), 0));
    }
}

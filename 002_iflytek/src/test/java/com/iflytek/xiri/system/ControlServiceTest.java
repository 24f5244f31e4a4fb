/*
 * Runs ControlService under Robolectric in two ways. First it runs alone with a versioncode extra,
 * to see it go to the foreground. Then it runs with the intent EventManager sends when asked for a
 * key, to see the main app's SystemController act on it. installMainApp, also used by Start, signs
 * this app with a fixed certificate and installs the main app's package beside it with a chosen
 * one. One test has the two match; another has them differ and expects SystemController to log
 * nothing.
 */
package com.iflytek.xiri.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.KeyEvent;

import com.iflytek.xiri.control.EventManager;
import com.iflytek.xiri2.system.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ControlServiceTest {

    /**
     * Installs the main app beside this one, both signed with one certificate as on a device. No
     * dex under Robolectric: its classes are on this test's classpath, which the DexClassLoader's
     * parent searches first.
     */
    static Application installMainApp() {
        return installMainApp(new Signature("0a0b0c"));
    }

    static Application installMainApp(Signature mainKey) {
        Application app = RuntimeEnvironment.getApplication();
        // This app's own package entry is changed in place, so its certificate is always 0a0b0c
        // whatever key the main app is given.
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] { new Signature("0a0b0c") };
        PackageInfo main = new PackageInfo();
        main.signatures = new Signature[] { mainKey };
        main.packageName = "com.iflytek.xiri";
        main.applicationInfo = new ApplicationInfo();
        main.applicationInfo.packageName = main.packageName;
        main.applicationInfo.sourceDir = app.getCacheDir() + "/com.iflytek.xiri.apk";
        Shadows.shadowOf(app.getPackageManager()).installPackage(main);
        return app;
    }

    @Test
    public void goesToTheForegroundAndSurvivesAMissingController() {
        ServiceController<ControlService> controller = Robolectric.buildService(ControlService.class,
                new Intent().putExtra("versioncode", 3)).create().startCommand(0, 1);
        ControlService service = controller.get();

        Notification n = Shadows.shadowOf(service).getLastForegroundNotification();
        assertNotNull(n);
        assertEquals(R.drawable.icon, n.icon);
        assertEquals(11111, Shadows.shadowOf(service).getLastForegroundNotificationId());
        Drawable icon = service.getResources().getDrawable(R.drawable.icon, null);
        // Loading the drawable checks that the icon resource is a real image; 48 is its width at
        // the test's default density.
        assertEquals(48, icon.getIntrinsicWidth());
    }

    @Test
    public void keyFromEventManagerIsCarriedOutBySystemController() {
        Application app = installMainApp();

        EventManager.sendKey(KeyEvent.KEYCODE_VOLUME_UP);
        Intent sent = Shadows.shadowOf(app).getNextStartedService();
        // The key request must be addressed explicitly to ControlService in the system app's
        // package, not by action.
        assertEquals(new ComponentName("com.iflytek.xiri2.system", ControlService.class.getName()), sent.getComponent());

        // Earlier log lines are dropped, so only what this start logs is searched.
        ShadowLog.clear();
        Robolectric.buildService(ControlService.class, sent).create().startCommand(0, 1);
        // SystemController ran with the key and handed it to the input manager (whose Robolectric
        // service answers false: nothing is injected here)
        boolean carried = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SystemController")) {
            // KEYCODE_VOLUME_UP is 24; the line is sought at DEBUG level under the
            // SystemController tag.
            carried |= item.type == Log.DEBUG && item.msg.startsWith("key 24 injected");
        }
        assertTrue(carried);
    }

    @Test
    public void aMainAppSignedWithAnotherCertificateIsNotRun() {
        Application app = installMainApp(new Signature("0d0e0f"));
        EventManager.sendKey(KeyEvent.KEYCODE_VOLUME_UP);
        Robolectric.buildService(ControlService.class, Shadows.shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(ShadowLog.getLogsForTag("SystemController").isEmpty());
    }
}

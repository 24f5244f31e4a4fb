package com.iflytek.xiri.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.iflytek.xiri2.system.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ControlServiceTest {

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
        assertEquals(48, icon.getIntrinsicWidth());
    }
}

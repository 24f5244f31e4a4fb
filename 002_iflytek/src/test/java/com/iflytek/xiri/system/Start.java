/*
 * A runnable demonstration rather than an assertion. It reuses ControlServiceTest's install, sends
 * one key and prints the intent and the two services' log lines.
 */
package com.iflytek.xiri.system;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.iflytek.xiri.control.EventManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start of the system app: the main app (installed beside it; its classes are on the
 * classpath) asks for the key -Dxiri.key (a KeyEvent code, 4 = back by default) through
 * EventManager; the host (Robolectric) starts ControlService with that intent, which runs the main
 * app's SystemController. Prints the intent and what ControlService and SystemController did.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Application app = ControlServiceTest.installMainApp();

        // The property must be a whole number; anything else makes parseInt throw
        // NumberFormatException and the run fail.
        EventManager.sendKey(Integer.parseInt(System.getProperty("xiri.key", "4")));
        Intent sent = Shadows.shadowOf(app).getNextStartedService();
        // Uri.decode turns the escaped extras in the intent's URI form back into readable text.
        System.out.println("== service: " + Uri.decode(sent.toUri(0)));
        Robolectric.buildService(ControlService.class, sent).create().startCommand(0, 1);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if ("ControlService".equals(item.tag) || "SystemController".equals(item.tag)) {
                System.out.println("== " + item.tag + ": " + item.msg);
            }
        }
    }
}

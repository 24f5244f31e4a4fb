package com.iflytek.xiri.httprequest;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.iflytek.xiri.utility.ServerHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    /** Every answer, in order: "ok:<text>", "error" or the bitmap. */
    static class Answers implements ServerHelper.ServerListener {
        final List<Object> got = new ArrayList<>();
        public void onOK(String json) { got.add("ok:" + json); }
        public void onError() { got.add("error"); }
        public void onBitmapOK(Bitmap bmp) { got.add(bmp); }
    }

    private static void waitFor(Answers a, int count) throws InterruptedException {
        for (int i = 0; i < 250 && a.got.size() < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(count, a.got.size());
    }

    @Test
    public void anImageComesAtTheAskedSizeAndAFailedRequestAnswersError() throws Exception {
        ReplacementServer.ensureStarted();
        Answers a = new Answers();
        HttpRequest image = new HttpRequest();
        image.open("GET", "http://tv-service.example/img/poster.png", a);
        image.requestBitmap(90, 135);
        waitFor(a, 1);
        Bitmap bmp = (Bitmap) a.got.get(0);
        assertEquals(90, bmp.getWidth());
        assertEquals(135, bmp.getHeight());

        HttpRequest missing = new HttpRequest();
        missing.open("GET", "http://tv-service.example/no/such/path", a);
        missing.send(null);
        waitFor(a, 2);
        assertEquals("error", a.got.get(1));
    }
}

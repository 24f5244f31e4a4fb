/*
 * Tests train-ticket results (focus train) built from `TRIP`, which holds two locations and a
 * date. With no declaring app, the session replies and opens a ticket page whose query holds from,
 * to and the spoken date. With an app declaring `$P(_TRAIN)`, the slots go to that app as a
 * `NOTIFY` start.
 */
package com.iflytek.xiri.nlp;

import static com.iflytek.xiri.custom.app.AppsTestUtil.app;
import static com.iflytek.xiri.custom.app.AppsTestUtil.declare;
import static com.iflytek.xiri.custom.app.AppsTestUtil.install;
import static com.iflytek.xiri.nlp.HandlersTest.feedback;
import static com.iflytek.xiri.nlp.HandlersTest.process;
import static com.iflytek.xiri.nlp.Routing.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Train tickets (focus train): to the app that declares them, else answered with the ticket page. */
@RunWith(RobolectricTestRunner.class)
public class TrainTest {
    /**
     * The first location is the origin and the second the destination; `city_s` supplies the short
     * names used in both routes.
     */
    private static final String TRIP = "<focus>train</focus><object>"
            + "<location><city>合肥市</city><city_s>合肥</city_s></location>"
            + "<location><city>北京市</city><city_s>北京</city_s></location>"
            + "<datetime><date>2030-05-01</date><date_orig>五一</date_orig></datetime></object>";

    @Test
    public void noTicketAppAnswersAndOpensThePage() throws Exception {
        Routing.start();
        assertTrue(process("五一合肥到北京的火车票", TRIP));
        assertEquals("正在为您查询五一合肥到北京的火车票信息", feedback());
        Intent page = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page's date is `date_orig`, the spoken form, not the ISO date; the data is decoded
        // before comparing.
        assertEquals("http://m.tieyou.com/daigou?from=合肥&to=北京&date=五一", Uri.decode(page.getDataString()));

        // without places the trip starts from the default city
        assertTrue(process("火车票", "<focus>train</focus>"));
        // With no locations, from falls back to 合肥, to is empty and the date parameter is left
        // off.
        assertEquals("http://m.tieyou.com/daigou?from=合肥&to=",
                Uri.decode(shadowOf(app()).getNextStartedActivity().getDataString()));
    }

    @Test
    public void theTicketAppGetsTheSlots() throws Exception {
        Routing.start();
        install("com.example.train", "火车票");
        declare("com.example.train", "{\"_appname\":\"火车票\",\"_appid\":\"t1\",\"_commands\":{\"ticket\":[\"$P(_TRAIN)\"]}}");
        // The app gets the short city names as from and to, and the ISO date rather than
        // `date_orig`.
        assertTrue(process("五一合肥到北京的火车票", TRIP));
        Intent ticket = last(NlpManager.FUZZY_APP_SERVICE_ACTION, false);
        assertEquals("com.example.train", ticket.getPackage());
        assertEquals("ticket", ticket.getStringExtra("_command"));
        assertEquals("合肥", ticket.getStringExtra("from"));
        assertEquals("北京", ticket.getStringExtra("to"));
        assertEquals("2030-05-01", ticket.getStringExtra("date"));
    }
}

package com.iflytek.xiri.utility;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class CollectorTest {

    @Test
    public void recordsReachTheLogServer() throws Exception {
        ReplacementServer.ensureStarted();
        Collector c = Collector.getInstance(RuntimeEnvironment.getApplication());
        c.setNlpSetRawText("下一页");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("keycode", "KON00013");
        c.uploadNlpInfo("control", "global", null, null, params);

        String records = "";
        for (int i = 0; i < 50 && !records.contains("KON00013"); i++) {
            Thread.sleep(100);
            records = "";
            for (ReplacementServer.Request r : ReplacementServer.requests()) {
                if ("log.example".equals(r.host)) {
                    records += r.bodyText();
                }
            }
        }
        assertTrue(records, records.contains("\"rawtext\":\"下一页\"") && records.contains("\"keycode\":\"KON00013\""));
    }
}

/*
 * Checks that Collector uploads a recognised command with its raw text to the log server. Also
 * checks that PreferenceUtil records recognition timings and builds their summary.
 */
package com.iflytek.xiri.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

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

        // The upload happens off the test thread, so this polls up to 50 times, 100 ms apart. Each
        // poll rebuilds the text from every request to the log host.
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

    @Test
    public void recognitionTimingsAreCountedOnce() {
        PreferenceUtil p = PreferenceUtil.getInstance(RuntimeEnvironment.getApplication());
        p.putStr("-1", "t0", "ERROR");
        // A -1 marked ERROR counts as one failed try: the average is 0 ms and the success rate
        // .0%.
        assertEquals("平均时间： 0ms\r\n成功率： .0%\r\n", p.getAveTime());
        p.putStr("100", "t1", null);
        p.putStr("300", "t2", null);
        assertEquals(List.of("-1", "100", "300"), p.getCostTimesList());
        // The average of 100 and 300 is 200 ms, with the -1 left out. The success rate counts all
        // three tries: 2 of 3 gives 66.7%.
        assertEquals("平均时间： 200ms\r\n成功率： 66.7%\r\n", p.getAveTime());

        p.putMscTime("120", 1);
        p.putMscTime("340", 2);
        assertEquals("120,340,", p.getMSCTimeStr());
    }
}

/*
 * Sends recognised sentences with their parsed XML through HandlersTest, then checks the spoken
 * reply and the query the ReplacementServer received. When the document holds a data element, the
 * answer must come from it with no new request; comparing the newest matching query before and
 * after shows this. Follow-ups that carry only a keycode plus a city or a date must take the
 * missing part from the previous weather question. Replies fetched from the server are awaited
 * with waitForFeedback and matched by pattern, because their values vary.
 */
package com.iflytek.xiri.nlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import stubs.server.ReplacementServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Weather with its follow-up questions, and stock, answered from the document or the server. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    @Before
    public void setUp() throws Exception {
        ReplacementServer.ensureStarted();
        HandlersTest.start();
    }

    /**
     * Scans every recorded request and keeps the last one whose path starts with the prefix,
     * giving the newest query to that endpoint. It returns null when none matched, so a case can
     * compare before and after without knowing whether an earlier request exists.
     */
    private static String lastQuery(String path) {
        ReplacementServer.Request last = null;
        for (ReplacementServer.Request r : ReplacementServer.requests()) {
            if (r.path.startsWith(path)) {
                last = r;
            }
        }
        return last == null ? null : last.query.toString();
    }

    @Test
    public void weatherThenAnotherCityAndDate() throws Exception {
        String before = lastQuery("/weather/");
        HandlersTest.process("明天北京天气怎么样", "<focus>weather</focus><object><location><city>北京市</city>"
                + "<city_s>北京</city_s></location><datetime><date>2024-05-02</date><date_orig>明天</date_orig>"
                + "</datetime></object><data><item><city>北京</city><date>2024-05-02</date><weather>晴</weather>"
                + "<temp>12℃~25℃</temp><wind>北风3级</wind></item></data>");
        assertEquals("明天北京天气晴，12℃~25℃，北风3级", HandlersTest.feedback());
        // The document already held the data, so the newest weather query must be unchanged,
        // whether it is null or left by an earlier request.
        assertEquals(before, lastQuery("/weather/"));

        // "上海呢": the city changes, the date stays; the document has no data for it
        HandlersTest.process("上海呢", "<focus>cmd</focus><object><keycode>KON00250</keycode>"
                + "<location><city_s>上海</city_s></location></object>");
        HandlersTest.waitForFeedback("明天上海天气");
        assertTrue(HandlersTest.feedback().matches("明天上海天气\\S+，-?\\d+℃~-?\\d+℃，\\S+级"));
        // The date carries over from the first question and the city comes from the follow-up, as
        // the query map shows.
        assertEquals("{city=上海, date=2024-05-02, version=2.0}", lastQuery("/weather/"));

        // "后天呢": the date changes for the city asked last
        HandlersTest.process("后天呢", "<focus>cmd</focus><object><keycode>KON00240</keycode>"
                + "<datetime><date>2024-05-03</date><date_orig>后天</date_orig></datetime></object>");
        HandlersTest.waitForFeedback("后天上海天气");
        assertEquals("{city=上海, date=2024-05-03, version=2.0}", lastQuery("/weather/"));

        // a place the server does not know
        HandlersTest.process("火星呢", "<focus>cmd</focus><object><keycode>KON00250</keycode>"
                + "<location><city_s>火星</city_s></location></object>");
        HandlersTest.waitForFeedback("暂时查不到火星的天气");
    }

    @Test
    public void stockFromTheServerOrTheDocument() throws Exception {
        HandlersTest.process("招商银行的股价", "<focus>stock</focus><object><name>招商银行</name>"
                + "<code>600036</code></object>");
        HandlersTest.waitForFeedback("招商银行现价");
        // The server's figures vary, so only the shape is checked: two decimals on price and
        // change, and a sign on change and on percent.
        assertTrue(HandlersTest.feedback().matches("招商银行现价\\d+\\.\\d\\d元，涨跌[+-]\\d+\\.\\d\\d元，幅度[+-]\\d+\\.\\d\\d%"));
        assertEquals("{code=600036, name=招商银行}", lastQuery("/stock/"));

        HandlersTest.process("平安银行", "<focus>stock</focus><object><name>平安银行</name></object>"
                + "<data><price>11.60</price><change>+0.15</change><percent>+1.31%</percent></data>");
        assertEquals("平安银行现价11.60元，涨跌+0.15元，幅度+1.31%", HandlersTest.feedback());

        HandlersTest.process("不存在股份的股价", "<focus>stock</focus><object><name>不存在股份</name></object>");
        HandlersTest.waitForFeedback("暂时查不到不存在股份的行情");
    }
}

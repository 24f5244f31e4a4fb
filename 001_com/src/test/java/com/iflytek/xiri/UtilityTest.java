/*
 * Checks two matching pieces without a running session. FuzzyGlobalData, built from one app
 * declaration, turns a phrase into the command key, slot name and slot value.
 * Utility.getMspkResult picks one of several recognition results and answers with its index, or
 * with an empty object when none counts.
 */
package com.iflytek.xiri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.iflytek.xiri.app.scanner.FuzzyGlobalData;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void matcherFindsDeclaredPhrasesThroughFuzzyGlobalData() throws Exception {
        // Three commands, two with a $W slot, plus fuzzy words in both forms: a plain list for
        // _song and an object keyed by id for _ch.
        FuzzyGlobalData data = new FuzzyGlobalData("{\"_appname\":\"Demo\",\"_appid\":\"demo01\","
                + "\"_commands\":{\"play\":[\"播放$W(_song)\"],\"tv\":[\"看$W(_ch)\"],\"next\":[\"下一个\"]},"
                + "\"_fuzzy_words\":{\"_song\":[\"西游记\",\"月亮代表我的心\"],\"_ch\":{\"1\":[\"一台\",\"CCTV1\"]}}}", null);
        // Called once before any lookup, so every match below runs against the converted list.
        data.changeToFuzzyList();

        // getLsopenResult yields a string that getLsKeyMap parses into key, value_key and value.
        HashMap<String, String> m = data.getLsKeyMap(data.getLsopenResult("播放月亮代表我的心。"));
        assertEquals("play", m.get("key"));
        assertEquals("_song", m.get("value_key"));
        assertEquals("月亮代表我的心", m.get("value"));
        // one word short still matches; object-form words come back as their id
        assertEquals("月亮代表我的心", data.getLsKeyMap(data.getLsopenResult("播放月亮代表我心")).get("value"));
        assertEquals("西游记", data.getLsKeyMap(data.getLsopenResult("播放西游")).get("value")); // score exactly 0.8
        // The input is lower case with a space after the verb, yet still maps to id 1 of the
        // object form.
        assertEquals("1", data.getLsKeyMap(data.getLsopenResult("看 cctv1")).get("value"));
        assertEquals("next", data.getLsKeyMap(data.getLsopenResult("下一个")).get("key"));

        // No match gives an empty string rather than null, and an empty string then gives a null
        // map.
        assertEquals("", data.getLsopenResult("打开设置"));
        assertEquals("", data.getLsopenResult("播放歌B的歌"));
        assertNull(data.getLsKeyMap(""));
    }

    /**
     * Builds a cloud-style entry whose result is an XML document; only the understood form carries
     * a result element with a focus. The XML holds no double quotes, so it embeds in the JSON
     * string unescaped.
     */
    private static String fixed(String scope, boolean understood) {
        String xml = understood ? "<r><rawtext>x</rawtext>\n<result><focus>cmd</focus></result></r>" : "<r><rawtext>x</rawtext></r>";
        return "{\"type\":\"fixed\",\"scope\":\"" + scope + "\",\"score\":0.0,\"result\":\"" + xml + "\"}";
    }

    /**
     * Builds a local entry whose result is an escaped JSON object; score is the match strength the
     * arbiter compares.
     */
    private static String open(String scope, double score) {
        return "{\"type\":\"open\",\"scope\":\"" + scope + "\",\"score\":" + score + ",\"result\":\"{\\\"key\\\":\\\"k\\\"}\"}";
    }

    @Test
    public void arbiterRules() {
        // the cloud understood nothing: an exact local phrase wins
        assertEquals("{\"index\":1}", Utility.getMspkResult("[" + fixed("global", false) + "," + open("global", 1.0) + "]"));
        // the cloud understood: it stands against a near match, not against an exact one
        assertEquals("{\"index\":0}", Utility.getMspkResult("[" + fixed("global", true) + "," + open("global", 0.85) + "]"));
        assertEquals("{\"index\":1}", Utility.getMspkResult("[" + fixed("global", true) + "," + open("global", 1.0) + "]"));
        // scene before global, then score, then order
        assertEquals("{\"index\":0}", Utility.getMspkResult("[" + fixed("scene", true) + "," + open("global", 1.0) + "]"));
        // The scene entry wins at 0.9 over both the understood cloud result and an exact global
        // match.
        assertEquals("{\"index\":2}", Utility.getMspkResult("[" + fixed("global", true) + "," + open("global", 1.0) + "," + open("scene", 0.9) + "]"));
        // Equal scores keep the earlier entry.
        assertEquals("{\"index\":1}", Utility.getMspkResult("[" + fixed("global", false) + "," + open("global", 1.0) + "," + open("global", 1.0) + "]"));
        // too weak or empty local results do not count; nothing at all gives no index
        assertEquals("{\"index\":0}", Utility.getMspkResult("[" + fixed("global", false) + "," + open("global", 0.5) + "]"));
        // With no usable entry the answer carries no index.
        assertEquals("{}", Utility.getMspkResult("[{\"type\":\"open\",\"scope\":\"global\",\"score\":0.0,\"result\":\"\"}]"));
    }
}

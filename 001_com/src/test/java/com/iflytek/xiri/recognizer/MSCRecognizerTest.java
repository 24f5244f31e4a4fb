package com.iflytek.xiri.recognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class MSCRecognizerTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /** What MSCRecognizer tells its listener. */
    static class Heard implements MSCRecognizer.IMSCRecognizerListener {
        final List<String> msc = new ArrayList<>();
        String nlp;
        String sid;
        Boolean last;
        final List<Integer> errors = new ArrayList<>();

        public void onMscResult(String result, Boolean isLast) { msc.add(result); last = isLast; }
        public void onNlpResult(String result) { nlp = result; }
        public void onRetry() { }
        public void onBeginOfSpeech() { }
        public void onEndOfSpeech() { }
        public void onVolume(int volume) { }
        public void onCancel() { }
        public void onError(String error, int errorType) { errors.add(errorType); }
        public void onEvent(String s) { sid = s; }
    }

    @Before
    public void setUp() throws Exception {
        ReplacementServer.ensureStarted(); // answers the network probe
    }

    @After
    public void tearDown() {
        System.clearProperty("xiri.speech.input");
    }

    private Heard speak(String typed) throws InterruptedException {
        if (typed != null) {
            System.setProperty("xiri.speech.input", typed);
        }
        MSCRecognizer recognizer = MSCRecognizer.getMSCRecognizer(context);
        Heard heard = new Heard();
        recognizer.start(heard, null, 1);
        recognizer.writeAudio(new byte[640], 0, 640);
        recognizer.stopListening();
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return heard;
    }

    @Test
    public void aTypedResultDocumentIsTheCloudsAnswer() throws Exception {
        String doc = "<?xml version=\"1.0\" encoding=\"utf-8\"?><nlp><rawtext>打开设置</rawtext>"
                + "<result><focus>cmd</focus></result></nlp>";
        Heard heard = speak(doc);
        assertEquals(List.of(doc), heard.msc);
        assertTrue(heard.last);
        assertNotNull(heard.sid);
        assertNull(heard.nlp);
        assertTrue(heard.errors.isEmpty());
    }

    @Test
    public void plainTextComesBackThroughTextRecognizerAsAResultDocument() throws Exception {
        Heard heard = speak("打开设置");
        assertEquals(List.of("打开设置"), heard.msc);
        assertNotNull(heard.nlp);
        assertTrue(heard.nlp.startsWith("<?xml"));
        assertTrue(heard.nlp.contains("<rawtext>打开设置</rawtext>"));
        assertFalse(heard.nlp.contains("<result>"));
    }

    @Test
    public void nothingTypedIsNoSpeech() throws Exception {
        Heard heard = speak(null);
        assertTrue(heard.msc.isEmpty());
        assertEquals(List.of(MSCRecognizer.VAF_REC_NO_SPEAK), heard.errors);
    }
}

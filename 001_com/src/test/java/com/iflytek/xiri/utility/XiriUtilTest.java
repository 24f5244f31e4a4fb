package com.iflytek.xiri.utility;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class XiriUtilTest {

    private static final String DECL = "{\"_appname\":\"Demo\",\"_appid\":\"demo01\",\"_commands\":{\"play\":[\"播放\"]}}";

    @Test
    public void declarationsWithoutAValidSignatureAreRefused() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // a well-formed signature, but made with a key of our own, not the certificates' key
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(gen.generateKeyPair().getPrivate());
        s.update(DECL.getBytes("UTF-8"));
        String signed = DECL + XiriUtil.SIGNATURE_MARK + Base64.encodeToString(s.sign(), Base64.NO_WRAP);

        assertEquals("", XiriUtil.isFileSignatureed(ctx, DECL));                  // unsigned
        assertEquals("", XiriUtil.isFileSignatureed(ctx, signed));                // another key's signature
        assertEquals("", XiriUtil.isFileSignatureed(ctx, signed.replace("Demo", "Evil"))); // altered
        assertEquals("", XiriUtil.isFileSignatureed(ctx, DECL + XiriUtil.SIGNATURE_MARK + "%%%")); // not Base64
        assertEquals("", XiriUtil.isFileSignatureed(ctx, DECL + XiriUtil.SIGNATURE_MARK));
        assertEquals("", XiriUtil.isFileSignatureed(ctx, ""));
    }
}

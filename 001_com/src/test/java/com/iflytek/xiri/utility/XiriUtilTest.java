/*
 * Checks that isFileSignatureed returns an empty string for a declaration that is unsigned, signed
 * with another key, carries a signature that is not Base64 or is empty, or is itself empty.
 */
package com.iflytek.xiri.utility;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XiriUtilTest {

    /**
     * DECL is well-formed JSON, so only the part after the signature mark decides each result.
     */
    private static final String DECL = "{\"_appname\":\"Demo\",\"_appid\":\"demo01\",\"_commands\":{\"play\":[\"播放\"]}}";

    @Test
    public void declarationsWithoutAValidSignatureAreRefused() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // a well-formed signature that the certificates' key did not make
        String signed = DECL + XiriUtil.SIGNATURE_MARK + "YSBzaWduYXR1cmUgb2YgdGhlIHJpZ2h0IGZvcm0gdGhhdCBubyBjZXJ0aWZpY2F0ZSBrZXkgbWFkZQ==";

        assertEquals("", XiriUtil.isFileSignatureed(ctx, DECL));                  // unsigned
        assertEquals("", XiriUtil.isFileSignatureed(ctx, signed));                // another key's signature
        assertEquals("", XiriUtil.isFileSignatureed(ctx, DECL + XiriUtil.SIGNATURE_MARK + "%%%")); // not Base64
        assertEquals("", XiriUtil.isFileSignatureed(ctx, DECL + XiriUtil.SIGNATURE_MARK));
        assertEquals("", XiriUtil.isFileSignatureed(ctx, ""));
    }
}

/*
 * Shadows ContextImpl so that Robolectric checks service intents only when the application's
 * manifest targets 21 or later, as Android does.
 */
package com.iflytek.xiri.video.channel;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android refuses implicit service intents only for apps targeting SDK 21 or later; the app targets
 * 19 (its manifest), where they are let through. Robolectric refuses them whatever the target.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowTargetSdkContextImpl extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent service) {
        // At a target of 19 the check is skipped, so services started by action alone, with no
        // component, get through.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}

package com.iflytek.xiri.hal;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.iflytek.xiri.HALInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.hal.DeviceHAL;

@RunWith(RobolectricTestRunner.class)
public class CreatorTest {

    @After
    public void noHal() {
        HALInfo.mHal = "";
    }

    @Test
    public void loadsTheConfiguredHalOnly() {
        Context ctx = RuntimeEnvironment.getApplication();
        HALInfo.init(ctx);
        assertNull(Creator.getInstance(ctx).getHAL()); // the shipped xiriconfig names none

        HALInfo.mHal = "com.example.tv.MissingHAL";
        assertNull(Creator.getInstance(ctx).getHAL());

        HALInfo.mHal = DeviceHAL.class.getName();
        assertTrue(Creator.getInstance(ctx).getHAL() instanceof DeviceHAL);
    }
}

package com.iflytek.xiri2.system;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

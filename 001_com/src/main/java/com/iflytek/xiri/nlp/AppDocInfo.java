/*
 * A plain holder filled field by field. mMatchSize counts the apps the result lists, and
 * AppLauncher only logs it.
 */
package com.iflytek.xiri.nlp;

/**
 * What the cloud result says about the app the user named: read by NlpManager.getAppNameFromDoc
 * from result[focus=app]/object/{name,name_src,intention} and the length of xiri_info's apps array.
 */
public class AppDocInfo {
    public String mAppName;
    public String mNameSrc;
    public String mIntention;
    public int mMatchSize;
}

/*
 * Singleton that forwards an install request (APK name, title, content) to the system-control
 * listener's onShow, using the context from the latest getInstance call.
 */
package com.iflytek.xiri.utility;

import android.content.Context;

import com.iflytek.xiri.custom.ISystemControl;

public class AssetsApkInstall {

    private static AssetsApkInstall mAssetsApkInstall = null;
    private static Context mContext;

    public static AssetsApkInstall getInstance(Context context) {
        // Each call replaces the shared context, even when the instance already exists.
        mContext = context;
        if (mAssetsApkInstall == null) {
            mAssetsApkInstall = new AssetsApkInstall();
        }
        return mAssetsApkInstall;
    }

    public void installApk(String apkname, String title,
                           String content) {
        ISystemControl.getInstance(mContext).getSystemControlListener().onShow(apkname, title, content);
    }

}

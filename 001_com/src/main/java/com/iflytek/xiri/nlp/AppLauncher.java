/*
 * Opens an app by voice. onbegin reads the spoken name through NlpManager and gathers candidates
 * from the result's app list. It keeps the installed ones, and if there are none it searches
 * installed launcher apps by label. The number of installed candidates decides the outcome: one is
 * launched, several go to the chooser, and none opens the store search with the name as keyword.
 * APPInfo carries each candidate into those views and downloads a missing icon in the background.
 */
package com.iflytek.xiri.nlp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.iflytek.xiri.Constants;
import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.custom.app.manager.AppSearchActivity;
import com.iflytek.xiri.custom.app.manager.AppSelectView;
import com.iflytek.xiri.httprequest.HttpRequest;
import com.iflytek.xiri.utility.Collector;
import com.iflytek.xiri.utility.MyLog;
import com.iflytek.xiri.utility.ServerHelper;
import com.iflytek.xiri.utility.XiriUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Handles results of focus "app": opens the app the result names. The candidates come from the
 * result's xiri_info ({"apps":[{"name","pkg","logo","extends","storepkg"}]}), or, without it, from
 * the installed apps whose label is the spoken name. One installed candidate is launched, several
 * are offered in AppSelectView, and with none installed the store search (AppSearchActivity) opens.
 */
public class AppLauncher extends Xiri.NLPHandler {

    private static final String TAG = "AppLauncher";
    private Context mContext;

    public AppLauncher(Context context) {
        mContext = context;
    }

    @Override
    public boolean onbegin(Document doc) {
        AppDocInfo appDocInfo = NlpManager.getInstance(mContext).getAppNameFromDoc(doc);
        if (appDocInfo == null) {
            return false;
        }
        // A missing name becomes empty, so the checks below can use TextUtils.isEmpty and the
        // feedback text never shows "null".
        String name = appDocInfo.mAppName == null ? "" : appDocInfo.mAppName;
        MyLog.logD(TAG, "name=" + name + " src=" + appDocInfo.mNameSrc + " match=" + appDocInfo.mMatchSize);

        // Candidates listed by the result come first; their install state is already set while
        // they are read.
        List<APPInfo> apps = getAppsFromDoc(doc);
        List<APPInfo> installed = new ArrayList<APPInfo>();
        for (APPInfo app : apps) {
            if (app.isInstalled()) {
                installed.add(app);
            }
        }
        // The label search runs only when the listed apps give no installed one; with an empty
        // name it returns nothing.
        if (installed.isEmpty()) {
            installed = getInstalledAppsByName(name);
        }
        // With nothing installed and other foci in the result, the name is left to them.
        if ((TextUtils.isEmpty(name) && installed.isEmpty() && apps.isEmpty())
                || (installed.isEmpty() && doc.getElementsByTagName("result").getLength() > 1)) {
            // Returning false lets another handler take the document. The first case is a result
            // that names no app at all and offers none.
            return false;
        }
        if (TextUtils.isEmpty(name)) {
            // An unnamed result takes the first installed candidate's name, or else the first
            // listed one's. The check above guarantees at least one exists.
            name = (installed.isEmpty() ? apps : installed).get(0).getAppName();
        }
        // Collected once the request is accepted, before the outcome is known.
        Collector.getInstance(mContext).doCollector("app");

        if (installed.size() == 1) {
            APPInfo app = installed.get(0);
            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(app.getPkg());
            // A package without a launch activity cannot be started. The handler still returns
            // true, so no other handler takes the request.
            if (intent == null) {
                feedback("无法打开" + app.getAppName(), 4);
                return true;
            }
            // Starting an activity from a context that is not an activity requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            feedback("正在打开" + app.getAppName(), 2);
        } else if (installed.size() > 1) {
            // The chooser gets the same search address and post body as the store search below.
            AppSelectView.getInstance(mContext).show(installed, name, true,
                    getSearchUrl(), null, name, getPostInfo(name));
            feedback("为您找到" + installed.size() + "个应用，请选择", 2);
        } else {
            // Store search, titled with the spoken name, which is also the keyword in the post
            // body.
            Intent intent = new Intent(mContext, AppSearchActivity.class);
            intent.putExtra("title", name);
            intent.putExtra("url", getSearchUrl());
            intent.putExtra("postInfo", getPostInfo(name));
            intent.putExtra("isUninstallView", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            feedback("没有安装" + name + "，为您搜索应用商城", 2);
        }
        return true;
    }

    /**
     * Store search address; AppSearchActivity appends "&start=N&count=24".
     */
    private String getSearchUrl() {
        // Builds ITVBaseURL + "appsearch/?uuid=" + the device UUID. Because the address already
        // contains a query, the paging parameters appended later join with '&'.
        return Constants.ITVBaseURL + "appsearch/?uuid=" + Constants.getUUID(mContext);
    }

    /**
     * The body is {"keyword": name}. If put throws, the body is sent as {}.
     */
    private String getPostInfo(String name) {
        JSONObject post = new JSONObject();
        try {
            post.put("keyword", name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return post.toString();
    }

    /**
     * The candidates the cloud names in the app result's xiri_info.
     */
    private List<APPInfo> getAppsFromDoc(Document doc) {
        List<APPInfo> apps = new ArrayList<APPInfo>();
        try {
            NodeList results = doc.getElementsByTagName("result");
            for (int i = 0; i < results.getLength(); i++) {
                Element result = (Element) results.item(i);
                NodeList focus = result.getElementsByTagName("focus");
                NodeList info = result.getElementsByTagName("xiri_info");
                // Only the first result whose focus is app and that carries xiri_info is used; the
                // break below stops the scan after it.
                if (focus.getLength() == 0 || !"app".equals(focus.item(0).getTextContent())
                        || info.getLength() == 0) {
                    continue;
                }
                // A missing apps array leaves the list empty. Malformed JSON ends the whole scan
                // through the catch, keeping the apps added before it.
                JSONArray array = new JSONObject(info.item(0).getTextContent()).optJSONArray("apps");
                for (int j = 0; array != null && j < array.length(); j++) {
                    JSONObject obj = array.getJSONObject(j);
                    APPInfo app = new APPInfo();
                    app.setAppName(obj.optString("name"));
                    app.setPkg(obj.optString("pkg"));
                    app.setExtends(obj.optString("extends"));
                    app.setStorePkg(obj.optString("storepkg"));
                    // Install state is checked here: an installed app gets its icon from the
                    // package manager, and one that is not installed starts a logo download.
                    app.setInstalled(XiriUtil.apkInstalled(mContext, app.getPkg()));
                    if (app.isInstalled()) {
                        app.setDrawable(getIcon(app.getPkg()));
                    } else {
                        app.setDrawableUrl(obj.optString("logo"));
                    }
                    apps.add(app);
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apps;
    }

    /**
     * Returns null for a package that cannot be found, and the view then shows its default image.
     */
    private Drawable getIcon(String pkg) {
        try {
            return mContext.getPackageManager().getApplicationIcon(pkg);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Installed launcher apps whose label is the spoken name.
     */
    private List<APPInfo> getInstalledAppsByName(String name) {
        List<APPInfo> apps = new ArrayList<APPInfo>();
        if (TextUtils.isEmpty(name)) {
            return apps;
        }
        PackageManager pm = mContext.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        List<String> pkgs = new ArrayList<String>();
        // Only launcher activities count, matched by label with case ignored. pkgs keeps a package
        // with several launcher activities from appearing twice.
        for (ResolveInfo ri : pm.queryIntentActivities(main, 0)) {
            String label = String.valueOf(ri.loadLabel(pm));
            String pkg = ri.activityInfo.packageName;
            if (name.equalsIgnoreCase(label) && !pkgs.contains(pkg)) {
                pkgs.add(pkg);
                APPInfo app = new APPInfo();
                app.setAppName(label);
                app.setPkg(pkg);
                app.setInstalled(true);
                app.setDrawable(ri.loadIcon(pm));
                apps.add(app);
            }
        }
        return apps;
    }

    /**
     * One app: package, name, the store's data for it, install state and its icon, which is
     * loaded from its logo URL (or given directly for an installed app).
     */
    public static class APPInfo {
        /**
         * Fields start empty, not null, so the getters return null only after a setter was given
         * null.
         */
        private String mPkg = "";
        private String mAppName = "";
        private String mExtends = "";
        private String mStorePkg = "";
        private boolean mInstalled = false;
        private String mDrawableUrl = "";
        private Drawable mDrawable = null;
        private ImageView mImageView = null;
        /**
         * Bound to the main looper, so a downloaded icon is set on the UI thread whichever thread
         * the request reports on.
         */
        private Handler mHandler = new Handler(Looper.getMainLooper());

        public APPInfo() {
        }

        public String getPkg() {
            return mPkg;
        }

        public void setPkg(String pkg) {
            mPkg = pkg;
        }

        public String getAppName() {
            return mAppName;
        }

        public void setAppName(String appName) {
            mAppName = appName;
        }

        public String getExtends() {
            return mExtends;
        }

        public void setExtends(String extend) {
            mExtends = extend;
        }

        public String getStorePkg() {
            return mStorePkg;
        }

        public void setStorePkg(String storePkg) {
            mStorePkg = storePkg;
        }

        public boolean isInstalled() {
            return mInstalled;
        }

        public void setInstalled(boolean installed) {
            mInstalled = installed;
        }

        public Drawable getDrawable() {
            return mDrawable;
        }

        public void setDrawable(Drawable drawable) {
            mDrawable = drawable;
        }

        /**
         * Starts loading the icon from the URL; getDrawable returns it once it has arrived.
         */
        public void setDrawableUrl(String url) {
            mDrawableUrl = url;
            // For an empty URL nothing is requested, and the drawable stays null.
            if (TextUtils.isEmpty(url)) {
                return;
            }
            HttpRequest request = new HttpRequest();
            request.open("GET", url, new ServerHelper.ServerListener() {
                @Override
                public void onOK(String result) {
                }

                @Override
                public void onError() {
                    MyLog.logD(TAG, "icon failed " + mDrawableUrl);
                }

                @Override
                public void onBitmapOK(final Bitmap bitmap) {
                    if (bitmap == null) {
                        return;
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The icon is stored even if no view has asked for it yet, so a later
                            // showIn still finds it.
                            mDrawable = new BitmapDrawable(bitmap);
                            // Only the view most recently given to showIn is updated.
                            if (mImageView != null) {
                                mImageView.setImageDrawable(mDrawable);
                            }
                        }
                    });
                }
            });
            request.requestBitmap(96, 96);
        }

        /**
         * Shows the icon in the view now if loaded, and when it arrives otherwise.
         */
        public void showIn(ImageView view, int defaultRes) {
            // The view is remembered before the check, so an icon that arrives later still reaches
            // it.
            mImageView = view;
            if (mDrawable != null) {
                view.setImageDrawable(mDrawable);
            } else {
                view.setImageResource(defaultRes);
            }
        }
    }
}

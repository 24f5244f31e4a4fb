/*
 * Keeps a record of installed apps and their plugins in step with a server, using three looper
 * threads that hand work down a chain by messages. Watcher keeps an in-memory map of installed
 * package names to version codes, updates it from package add and remove broadcasts, and sends a
 * snapshot of it to Dater. Dater compares each snapshot with the stored app versions and asks the
 * server only when something changed. It also runs a server version check every twelve hours, and
 * after any database update it signals Pluginer. Pluginer matches plugin files on disk against the
 * stored records: it renames, deletes or downloads files and then tells the listener. Each thread
 * publishes its Handler through a volatile field once its looper is prepared, and senders poll
 * briefly for it because the threads start concurrently.
 */
package com.iflytek.xiri.plugin;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.iflytek.xiri.utility.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Construction does all the setup. It registers the package receiver and starts the three worker
 * threads, so every instance carries its own receiver registration and its own set of threads.
 */
public class TriangleWorker {
    private Context mContext;
    private OnPluginDownloadedLsn mOnDownloadLsn;

    private PluginDataBase mPluginDataBase;

    private static final String Tag = "PluginManager";

    /**
     * 60 * 60 * 12 * 1000 = 43,200,000 ms, which is twelve hours. The same value serves as the
     * freshness window for the last version check and as the delay before the next one.
     */
    private static final long SERVER_CHECK_INTERVAL = 60 * 60 * 12 * 1000;

    /**
     * With a null context the constructor returns before any field is set. mPluginDataBase then
     * stays null, so hasCrack returns -1, no receiver is registered and no thread starts.
     */
    protected TriangleWorker(Context context, OnPluginDownloadedLsn lsn) {
        if (context == null) {
            MyLog.logD(Tag, "TriangleWorker construct, context is null.");
            return;
        }
        MyLog.logD(Tag, "TriangleWorker construct start ...");
        mContext = context;
        mOnDownloadLsn = lsn;
        mPluginDataBase = new PluginDataBase(context);

        // Package add/remove observer.
        BroadcastReceiver mAppWatcher = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                MyLog.logD(Tag, "mAppWatcher recieve msg:\n" + intent.toUri(0));
                String action = intent.getAction();
                // Broadcasts that arrive before the Watcher thread has created its handler are
                // dropped. The first CREATE_RAM_COPY runs after that handler exists and reads the
                // installed list afresh.
                if (action == null || mWatchWorker == null)
                    return;
                // A package broadcast carries a data URI with the "package" scheme, and the
                // package name is its scheme-specific part: package:com.example.app gives
                // com.example.app.
                String packageName = intent.getData().getSchemeSpecificPart();
                // The change is forwarded to the Watcher thread instead of being applied here, so
                // mPackages is only read and written on that thread.
                if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    Message msg = Message.obtain();
                    msg.what = Watcher.PACKAGE_ADD;
                    msg.obj = packageName;
                    mWatchWorker.sendMessage(msg);
                } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    Message msg = Message.obtain();
                    msg.what = Watcher.PACKAGE_REMOVE;
                    msg.obj = packageName;
                    mWatchWorker.sendMessage(msg);
                }
            }
        };
        IntentFilter appFilter = new IntentFilter();
        appFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        appFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a data URI, so a filter without the "package" data scheme would
        // not match them.
        appFilter.addDataScheme("package");
        context.registerReceiver(mAppWatcher, appFilter);

        // The threads are started one after another, but each sets its handler field only once its
        // own run begins. The order in which they become ready is therefore not fixed, which is
        // why senders poll before using another thread's handler.
        Watcher mWatcher = new Watcher();
        mWatcher.start(); // Watcher, watch the status of ower device and
                          // application.
        Dater date = new Dater();
        date.start(); // Dater, heavy task execution, deal with seldom event.
        Pluginer plugin = new Pluginer();
        plugin.start(); // Pluginer, deal with some frequent event,like
                        // downloading plugin.

        MyLog.logD(Tag, "TriangleWorker construct end.");
    }

    /**
     * A per-app record shared by the Dater and the Pluginer. The key it is stored under in the
     * maps is the package name.
     */
    public static class PluginInfo {
        String appName; // Also may be package name.
        String url;
        String hashcode;
        String type;
        int appVcode;
        /**
         * -1 means there is no plugin for this app. Pluginer skips such records, and the records
         * Dater fills in itself keep this default.
         */
        int pluginVcode = -1;
    }

    /**
     * Returns -1 when the constructor stopped early on a null context; otherwise the database
     * gives the answer.
     */
    public int hasCrack() {
        return mPluginDataBase == null ? -1 : mPluginDataBase.hasCrack();
    }

    // ---------------------------------------------------------
    // Watcher, a Thread.
    // ---------------------------------------------------------
    private class Watcher extends Thread {

        /** Create ram copy of package status. */
        public static final int CREATE_RAM_COPY = 0x1000;

        /** Package add. */
        public static final int PACKAGE_ADD = 0x1001;

        /** Package remove. */
        public static final int PACKAGE_REMOVE = 0x1002;

        /**
         * Maps package name to versionCode. It is null until the first CREATE_RAM_COPY runs, and
         * it is only touched inside the Watcher handler.
         */
        private HashMap<String, Integer> mPackages;

        /**
         * Hands out a shallow clone so that Dater can iterate a snapshot while Watcher keeps
         * changing the live map. If the map has not been built yet, the result is an empty map.
         */
        private HashMap<String, Integer> copyRamCopy() {
            HashMap<String, Integer> copy = new HashMap<String, Integer>();
            if (mPackages != null) {
                copy = (HashMap<String, Integer>) mPackages.clone();
            }
            return copy;
        }

        @Override
        public void run() {
            // Looper.prepare must run before the Handler is created, so that the handler binds to
            // this thread's looper and not to another one.
            Looper.prepare();
            // Assigning the volatile field publishes the handler to the broadcast receiver and to
            // the other threads.
            mWatchWorker = new Handler() {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case CREATE_RAM_COPY:
                            MyLog.logD(Tag, "Create ram copy start.");
                            createRamCopy();
                            sendStateChangeMsg();
                            MyLog.logD(Tag, "Create ram copy end.");
                            break;
                        case PACKAGE_ADD:
                            String addPkgname = (String) msg.obj;
                            MyLog.logD(Tag, "msg: PACKAGE_ADD, package name: " + addPkgname);
                            try {
                                // The lookup throws if the package is gone again by the time this
                                // message is handled. In that case the add is ignored and nothing
                                // is sent on to Dater.
                                int versionCode = getappVersionCode(mContext,
                                        addPkgname);
                                if (mPackages != null) {
                                    mPackages.put(addPkgname, versionCode);
                                    sendStateChangeMsg();
                                    MyLog.logD(Tag, "PACKAGE_ADD end.");
                                } else {
                                    // When there is no map yet it is rebuilt from a full scan
                                    // instead of patched. The scan already includes the added
                                    // package.
                                    sendEmptyMessage(CREATE_RAM_COPY);
                                    MyLog.logD(Tag, "miss ram copy, send CREATE_RAM_COPY.");
                                }

                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            break;
                        case PACKAGE_REMOVE:
                            String removePkgname = (String) msg.obj;
                            MyLog.logD(Tag, "msg: PACKAGE_REMOVE, package name : " + removePkgname);
                            if (mPackages != null) {
                                mPackages.remove(removePkgname);
                                sendStateChangeMsg();
                                MyLog.logD(Tag, "PACKAGE_REMOVE end.");
                            } else {
                                // The full rebuild that follows leaves out the removed package,
                                // because the scan only sees installed ones.
                                sendEmptyMessage(CREATE_RAM_COPY);
                                MyLog.logD(Tag, "miss ram copy, send CREATE_RAM_COPY.");
                            }
                            break;
                    }
                }
            };
            // This message is queued before Looper.loop starts, so the first full scan runs as
            // soon as the loop begins.
            mWatchWorker.sendEmptyMessage(CREATE_RAM_COPY);
            MyLog.logD(Tag, "WatchWorker is ready, send CREATE_RAM_COPY, goin loop.");
            Looper.loop();
        }

        /**
         * The same map object is cleared and refilled rather than replaced. Snapshots already sent
         * to Dater are separate clones and are not affected.
         */
        private void createRamCopy() {
            PackageManager pm = mContext.getPackageManager();

            if (mPackages == null) {
                mPackages = new HashMap<String, Integer>();
            } else {
                mPackages.clear();
            }
            List<PackageInfo> mPackageInfos = pm.getInstalledPackages(0);
            for (PackageInfo pInfo : mPackageInfos) {
                mPackages.put(pInfo.packageName, pInfo.versionCode);
            }

            MyLog.logD(Tag, "getAllAppInfo create ram_copy success, size " + mPackages.size());
        }

        /**
         * Every message carries the whole package map, not just the change. If Dater is not ready
         * and one snapshot is dropped, the next add or remove still delivers the full current
         * state.
         */
        private void sendStateChangeMsg() {
            HashMap<String, Integer> copy = copyRamCopy();
            boolean ready = dataWorkerCheck();
            if (ready) {
                Message stateChange = Message.obtain();
                stateChange.what = Dater.APP_STATE_CHANGE;
                stateChange.obj = copy;
                mDateWorker.sendMessage(stateChange);
                MyLog.logD(Tag, "send APP_STATE_CHANGE success.");
            } else {
                MyLog.logD(Tag, "send APP_STATE_CHANGE fail.");
            }
        }

        private boolean dataWorkerCheck() {
            // Polls at most 10 times, 50 ms apart, so it blocks the Watcher thread for about 500
            // ms at worst. An interrupt only logs, and the loop carries on.
            for (int i = 0; null == mDateWorker && 10 > i; ++i) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            boolean result = null != mDateWorker;
            if (!result) {
                MyLog.logD(Tag, "CREATE_RAM_COPY mDateWorker is null.");
            }
            return result;
        }
    }

    /**
     * NameNotFoundException reaches the caller when the package is not installed. The PACKAGE_ADD
     * branch catches it.
     */
    private static int getappVersionCode(Context context, String packageName)
            throws PackageManager.NameNotFoundException {
        PackageInfo pInfo = context.getPackageManager()
                .getPackageInfo(packageName, 0);
        return pInfo.versionCode;
    }

    /**
     * These fields are volatile because each is written by its own worker thread and read by the
     * others and by the broadcast receiver.
     */
    private volatile Handler mWatchWorker; // Refresh app status.

    private volatile Handler mDateWorker; // Check xiri server status, update app and
                                 // plugin status.

    private volatile Handler mPluginWorker; // Deal with plugin

    // -----------------------------------------------------------------------------------------------------
    // Dater is the core of this TriangleWorker.
    private class Dater extends Thread {

        /** App status change. */
        public static final int APP_STATE_CHANGE = 0x2001;

        /** Check xiri server version. */
        public static final int SERVER_VERSION_CHECK = 0x2002;

        /** Check xiri server status, update app and plugin. */
        public static final int SERVER_UPDATA = 0x2003;

        public void run() {
            Looper.prepare();
            mDateWorker = new Handler() {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case APP_STATE_CHANGE:
                            MyLog.logD(Tag, "msg: APP_STATE_CHANGE .");
                            // The snapshot cloned by Watcher; this handler is its only user.
                            HashMap<String, Integer> ramCopy = (HashMap<String, Integer>) msg.obj;
                            HashMap<String, Integer> dbAppsRecord = getDBappInfo();
                            HashMap<String, Integer> newOnes = new HashMap<String, Integer>();
                            String pname;
                            // Each installed package whose version differs from the stored one, or
                            // that has no stored record, goes into newOnes. Every visited name is
                            // removed from dbAppsRecord, so afterwards that map holds only
                            // packages that are recorded but no longer installed. Example: stored
                            // {a:1, b:2}, snapshot {a:1, b:3, c:1} gives newOnes {b:3, c:1}, an
                            // empty dbAppsRecord, delNum 0 and newNum 2.
                            Iterator<String> keyIterator = ramCopy.keySet()
                                    .iterator();
                            while (keyIterator.hasNext()) {
                                pname = keyIterator.next();
                                if (dbAppsRecord.containsKey(pname)) {
                                    // The versions are boxed Integers, so they are compared with
                                    // equals; == would compare object identity.
                                    if (!ramCopy.get(pname).equals(
                                            dbAppsRecord.get(pname))) {
                                        MyLog.logD(Tag, "App updata, pname:" + pname
                                                + ", new vcode:" + ramCopy.get(pname)
                                                + ", old vcode:"
                                                + dbAppsRecord.get(pname));
                                        newOnes.put(pname, ramCopy.get(pname));
                                    }
                                } else {
                                    MyLog.logD(Tag, "new app record: " + pname);
                                    newOnes.put(pname, ramCopy.get(pname));
                                }
                                dbAppsRecord.remove(pname);
                            }

                            int delNum = dbAppsRecord.size();
                            int newNum = newOnes.size();

                            MyLog.logD(Tag, "APP_STATE_CHANGE delete num: " + delNum
                                    + "  new num: " + newNum);
                            // When nothing changed there is no network request and no database
                            // write.
                            if (delNum > 0 || newNum > 0) {
                                // The whole snapshot is sent, not just the changed entries. On a
                                // null reply the handler stops without writing, so the same
                                // difference shows up again at the next state change.
                                Message queryResult = PluginNetRequest.getAllServerInfo(
                                        mContext, ramCopy);
                                if (null == queryResult) {
                                    break;
                                }

                                HashMap<String, PluginInfo> newRecord = (HashMap<String, PluginInfo>) queryResult.obj;

                                // Every installed package the server did not return gets a bare
                                // PluginInfo with pluginVcode -1. This way the map written to the
                                // database covers every installed app.
                                keyIterator = ramCopy.keySet().iterator();
                                while (keyIterator.hasNext()) {
                                    pname = keyIterator.next();
                                    if (!newRecord.containsKey(pname)) {
                                        PluginInfo info = new PluginInfo();
                                        info.appName = pname;
                                        info.appVcode = ramCopy.get(pname);
                                        newRecord.put(pname, info);
                                    }
                                }

                                // The reply's what and arg1 are passed to the database unchanged,
                                // along with the merged records.
                                mPluginDataBase.replaceWithNewInfo(queryResult.what,
                                        queryResult.arg1, newRecord);

                                // If Pluginer is not ready within about 500 ms, no PLUGINFO_CHANGE
                                // is sent for this update.
                                boolean ready = pluginWorkerCheck();
                                if (ready) {
                                    mPluginWorker.sendEmptyMessage(Pluginer.PLUGINFO_CHANGE);
                                    MyLog.logD(Tag, "send msg PLUGINFO_CHANGE");
                                }
                            }
                            MyLog.logD(Tag, "APP_STATE_CHANGE end.");
                            break;

                        case SERVER_VERSION_CHECK:
                            MyLog.logD(Tag, "msg : SERVER_VERSION_CHECK");
                            // If the database gives nothing back, handling stops here and no later
                            // check is scheduled from this path.
                            ContentValues cv = mPluginDataBase.getLastVersionCheckTime();
                            if (cv == null) {
                                MyLog.logD(Tag, "TriangleWorker version check return null.");
                                break;
                            }

                            // Both values are read from the ContentValues as strings and then
                            // parsed.
                            long lastTime = Long.valueOf((String) cv.get("last_check"));
                            int lastVersion = Integer.valueOf((String) cv.get("server_v_code"));

                            Message updataMsg = Message.obtain();
                            updataMsg.what = SERVER_UPDATA;

                            // A stored server version of -1 skips the time window and goes
                            // straight to a full update.
                            if (lastVersion == -1) {
                                sendMessage(updataMsg);
                                break;
                            }

                            MyLog.logD(Tag, "last: " + lastTime + "\nnow: "
                                    + System.currentTimeMillis());
                            // If the last check is still inside the twelve-hour window, the check
                            // is rescheduled for the time left. Example: a check made 3 hours ago
                            // gives after = 9 hours = 32,400,000 ms. The now > lastTime test means
                            // a clock set back before the stored time falls through to a real
                            // check.
                            if (System.currentTimeMillis() - lastTime <= SERVER_CHECK_INTERVAL
                                    && System.currentTimeMillis() > lastTime) {
                                long after = lastTime + SERVER_CHECK_INTERVAL
                                        - System.currentTimeMillis();
                                sendEmptyMessageDelayed(SERVER_VERSION_CHECK,
                                        after);
                                MyLog.logD(Tag, "Version check will start after " + after / 1000
                                        / 60 + " min");
                                break;
                            }

                            // -1 means the server version could not be read. The retry is
                            // scheduled a full SERVER_CHECK_INTERVAL later.
                            int currentV = PluginNetRequest.getServerVersion(mContext);
                            if (currentV == -1) {
                                sendEmptyMessageDelayed(SERVER_VERSION_CHECK,
                                        SERVER_CHECK_INTERVAL);
                                MyLog.logD(Tag,
                                        "get version error in version check, check after 2 min.");
                                break;
                            }

                            // When the version is unchanged, the check time is recorded and the
                            // next check scheduled. When it changed, SERVER_UPDATA runs, and that
                            // case schedules the next check itself.
                            if (lastVersion == currentV) {
                                MyLog.logD(Tag, "version check success, version no updata.");
                                mPluginDataBase.writeCheckRecord();
                                sendEmptyMessageDelayed(SERVER_VERSION_CHECK,
                                        SERVER_CHECK_INTERVAL);
                            } else {
                                sendMessage(updataMsg);
                                MyLog.logD(Tag, "version check success, version updata, "
                                        + lastVersion + " -> " + currentV);
                            }

                            break;

                        case SERVER_UPDATA:
                            // the next check comes whether this update succeeds or fails
                            sendEmptyMessageDelayed(SERVER_VERSION_CHECK,
                                    SERVER_CHECK_INTERVAL);
                            // The update uses the stored app versions, not a Watcher snapshot, so
                            // it can run without any package event.
                            HashMap<String, Integer> dataFromdb = mPluginDataBase
                                    .getAppVersionMap();
                            Message msgInfos = PluginNetRequest.getAllServerInfo(mContext,
                                    dataFromdb);
                            if (msgInfos == null) {
                                MyLog.logD(Tag, "SERVER_UPDATA fail, maybe net error");
                                break;
                            }
                            // Pluginer is told to reconcile files only when the database reports a
                            // successful write.
                            boolean reslut = mPluginDataBase.updateNewFromServerCheck(msgInfos,
                                    dataFromdb);
                            if (reslut) {
                                mPluginWorker.sendEmptyMessage(Pluginer.PLUGINFO_CHANGE);
                                MyLog.logD(Tag, "SERVER_UPDATA  success");
                            } else {
                                MyLog.logE(Tag, "SERVER_UPDATA db fail");
                            }
                            break;
                    }
                }
            };
            // The first version check runs 20 seconds after this handler is created.
            mDateWorker.sendEmptyMessageDelayed(SERVER_VERSION_CHECK, 1000 * 20);
            MyLog.logD(Tag, "DateWorker is ready, goin loop.");
            Looper.loop();
        }

        private HashMap<String, Integer> getDBappInfo() {
            MyLog.logD(Tag, "get app infos from db ...");
            HashMap<String, Integer> apps = mPluginDataBase.getAppVersionMap();
            MyLog.logD(Tag, "App info from db num is " + apps.size());
            return apps;
        }

        /**
         * Polls the same way as dataWorkerCheck, for up to 10 rounds of 50 ms, and blocks the
         * Dater thread while it waits.
         */
        private boolean pluginWorkerCheck() {
            for (int i = 0; null == mPluginWorker && 10 > i; ++i) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            boolean result = null != mPluginWorker;
            if (!result) {
                MyLog.logD(Tag, "mPluginWorker is null.");
            }
            return result;
        }
    }

    // --------------------------------------------------------------------------------------------------------
    public interface OnPluginDownloadedLsn {
        /**
         * Called on the Pluginer thread after each successful download, with that record's
         * appName.
         */
        void onDownloadOver(String appName);
    }
    
    // --------------------------------------------------------------------------------------------------------
    private class Pluginer extends Thread {

        /** Plugin info change. */
        public static final int PLUGINFO_CHANGE = 0x3000;

        /** Download new plugin. */
        public static final int PLUGIN_DOWNLOAD = 0x3001;

        /**
         * No message is queued at start, so this thread only acts once Dater sends
         * PLUGINFO_CHANGE.
         */
        public void run() {
            Looper.prepare();
            mPluginWorker = new Handler() {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case PLUGINFO_CHANGE:
                            MyLog.logD(Tag, "msg: PLUGINFO_CHANGE .");
                            HashMap<String, PluginInfo> dbInfos = mPluginDataBase
                                    .getPlugInfos();
                            // Names are removed from this list as records claim them. Whatever is
                            // left at the end is handed over for deletion.
                            List<String> pluginFiles = PluginFileControl
                                    .getPluginFiles();
                            List<PluginInfo> downloads = new ArrayList<PluginInfo>();

                            for (String pname : dbInfos.keySet()) {
                                PluginInfo info = dbInfos.get(pname);
                                if (info.pluginVcode != -1) {
                                    boolean hit = false;
                                    // The expected name is appName_appVcode_pluginVcode_type.apk.
                                    // For example, app my.app at version 5 with plugin version 2
                                    // and type t gives my.app_5_2_t.apk.
                                    String filename = info.appName + "_"
                                            + info.appVcode + "_"
                                            + info.pluginVcode + "_" + info.type
                                            + ".apk";

                                    // An exact match keeps the file, and removing its name from
                                    // the list means it will not be deleted.
                                    if (pluginFiles.contains(filename)) {
                                        pluginFiles.remove(filename);
                                    } else {
                                        // Otherwise the loop looks for a file with the same
                                        // package, plugin version and type but a different app
                                        // version. The last three parts after splitting on "_" are
                                        // appVcode, pluginVcode and type + ".apk", and the parts
                                        // before them are joined back with "_". Example:
                                        // my_app_4_2_t.apk splits to [my, app, 4, 2, t.apk], so
                                        // lpName is my_app.
                                        for (String n : pluginFiles) {
                                            String[] nns = n.split("_");
                                            if (nns.length < 4)
                                                continue;

                                            String lpName = "";
                                            for (int j = 0; j < nns.length - 3; ++j) {
                                                if (j != 0)
                                                    lpName += "_";
                                                lpName += nns[j];
                                            }
                                            if (lpName.equals(pname)
                                                    && nns[nns.length - 2]
                                                            .equals(String.valueOf(info.pluginVcode))
                                                    && nns[nns.length - 1]
                                                            .equals(info.type
                                                                    + ".apk")) {
                                                // A matching file is renamed to the current name
                                                // instead of being downloaded again.
                                                PluginFileControl.renameFile(n,
                                                        filename);
                                                // The name is removed during the for-each loop, and
                                                // the break that follows keeps the iterator from
                                                // advancing after that change.
                                                pluginFiles.remove(n);
                                                hit = true;
                                                break;
                                            }
                                        }
                                        // When no file on disk matches, the record is queued for
                                        // download.
                                        if (!hit) {
                                            downloads.add(info);
                                        }
                                    }
                                }
                            }
                            MyLog.logD(Tag, "delete file num : " + (pluginFiles ==
                                    null ? "0" : pluginFiles.size()) + ", download num: "
                                            + downloads.size());
                            // Files whose names no record claimed are handed over for deletion.
                            PluginFileControl.deleteInvalidPlugins(pluginFiles);
                            if (downloads.size() > 0) {
                                Message downloadMsg = Message.obtain();
                                downloadMsg.what = Pluginer.PLUGIN_DOWNLOAD;
                                downloadMsg.obj = downloads;
                                // Downloads go out as a separate message to this same handler, so
                                // they run after reconciliation ends, one by one on the Pluginer
                                // thread.
                                sendMessage(downloadMsg);
                            }
                            MyLog.logD(Tag, "msg: PLUGINFO_CHANGE end.");
                            break;

                        case Pluginer.PLUGIN_DOWNLOAD:
                            MyLog.logD(Tag, "msg:PLUGIN_DOWNLOAD .");
                            List<PluginInfo> downs = null;
                            // Only a non-empty list whose first element is a PluginInfo is
                            // accepted; anything else is logged and dropped.
                            if (msg.obj instanceof List<?>
                                    && ((List<?>) msg.obj).size() > 0
                                    && ((List<?>) msg.obj).get(0) instanceof PluginInfo) {
                                downs = (List<PluginInfo>) msg.obj;
                            }

                            if (downs == null) {
                                MyLog.logD(Tag, "download param error.");
                                break;
                            }

                            // Each plugin is fetched into a temp file, and a failure does not stop
                            // the rest of the list. A failed temp file is deleted. A successful
                            // one is moved to its normal name before the listener is told.
                            for (PluginInfo info : downs) {
                                MyLog.logD(Tag, "download task: " + info.appName + " ...");
                                File temp = PluginFileControl.genTempFileName(info);
                                boolean downResult = PluginNetRequest.downloadPlugin(info.url, info.hashcode, temp);
                                if (!downResult) {
                                    temp.delete();
                                    MyLog.logD(Tag, "Download error in net request:"
                                            + info.appName);
                                } else {
                                    PluginFileControl.tempToNomal(temp);
                                    mOnDownloadLsn.onDownloadOver(info.appName);
                                    MyLog.logD(Tag, "download task: " + info.appName + "over.");
                                }
                            }
                            break;
                    }
                }
            };
            MyLog.logD(Tag, "PluginWorker is ready, goin loop.");
            Looper.loop();
        }

    }

}

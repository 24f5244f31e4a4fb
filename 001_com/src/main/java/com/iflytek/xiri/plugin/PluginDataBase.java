/*
 * Stores the plugin updater's state in a SQLite database with two tables. The app table holds one
 * row per package with its version code and the offered plugin's version, type, URL and hash. The
 * server table holds a single row (id 1) with the server version, the last-check time and the
 * crack flag, and that row is inserted when the database is created. updateNewFromServerCheck
 * merges a server Message with the recorded app versions and hands the result to
 * replaceWithNewInfo, which rewrites both tables in one transaction. Every public method is
 * synchronized on the instance, so calls through one instance run one at a time.
 */
package com.iflytek.xiri.plugin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Message;

import com.iflytek.xiri.utility.MyLog;

import java.util.HashMap;

/**
 * The plugin updater's records: each installed app with its version and the plugin the server
 * offers for it, the server's version with the time of the last check, and the crack flag.
 */
public class PluginDataBase extends SQLiteOpenHelper {
    private static final String Tag = "PluginManager";
    private static final String DB_NAME = "plugin.db";
    private static final String T_APP = "app";
    private static final String T_SERVER = "server";

    public PluginDataBase(Context context) {
        // Schema version 1; onUpgrade is empty, so raising this number would leave the existing
        // tables exactly as they are.
        super(context, DB_NAME, null, 1);
        // Runs on every construction; init builds the folder File once but repeats mkdirs, so the
        // plugin folder exists before any PluginFileControl call that follows.
        PluginFileControl.init(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + T_APP + " (pkg TEXT PRIMARY KEY, app_code INTEGER, plg_code INTEGER,"
                + " type TEXT, url TEXT, hash TEXT)");
        // The server table is meant to hold one row; the updates below pass a null where clause
        // and so change every row, which matches row 1 only while no other row exists.
        db.execSQL("CREATE TABLE " + T_SERVER + " (id INTEGER PRIMARY KEY, server_v_code INTEGER,"
                + " last_check INTEGER, crack INTEGER)");
        ContentValues cv = new ContentValues();
        cv.put("id", 1);
        // A server_v_code of -1 marks that no server answer has been stored yet, and last_check 0
        // is the epoch, so now minus last_check starts out as the whole current time in ms.
        cv.put("server_v_code", -1);
        cv.put("last_check", 0);
        cv.put("crack", 0);
        db.insert(T_SERVER, null, cv);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** 1 when the server says the device is cracked, else 0. */
    public synchronized int hasCrack() {
        Cursor c = getReadableDatabase().query(T_SERVER, new String[] {"crack"}, null, null, null, null, null);
        try {
            // Reads the single server row; an empty table yields 0 (not cracked) rather than
            // failing.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Package -> version code of every app recorded. */
    public synchronized HashMap<String, Integer> getAppVersionMap() {
        HashMap<String, Integer> apps = new HashMap<String, Integer>();
        Cursor c = getReadableDatabase().query(T_APP, new String[] {"pkg", "app_code"}, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                // pkg is the primary key, so each package comes back once and the map gets one
                // entry per row.
                apps.put(c.getString(0), c.getInt(1));
            }
        } finally {
            c.close();
        }
        return apps;
    }

    /** Package -> record of every app, with the plugin the server offers (pluginVcode -1: none). */
    public synchronized HashMap<String, TriangleWorker.PluginInfo> getPlugInfos() {
        HashMap<String, TriangleWorker.PluginInfo> infos = new HashMap<String, TriangleWorker.PluginInfo>();
        Cursor c = getReadableDatabase().query(T_APP, new String[] {"pkg", "app_code", "plg_code", "type", "url", "hash"},
                null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                TriangleWorker.PluginInfo info = new TriangleWorker.PluginInfo();
                info.appName = c.getString(0);
                info.appVcode = c.getInt(1);
                info.pluginVcode = c.getInt(2);
                info.type = c.getString(3);
                info.url = c.getString(4);
                info.hashcode = c.getString(5);
                // Keyed by the package column, the same key that replaceWithNewInfo writes back as
                // pkg.
                infos.put(info.appName, info);
            }
        } finally {
            c.close();
        }
        return infos;
    }

    /** Replaces every app record with the server's answer for the installed apps. */
    public synchronized void replaceWithNewInfo(int serverVersion, int crack, HashMap<String, TriangleWorker.PluginInfo> infos) {
        SQLiteDatabase db = getWritableDatabase();
        // The delete, the inserts and the server-row update commit together; if anything throws
        // before setTransactionSuccessful, endTransaction rolls everything back and the previous
        // records remain.
        db.beginTransaction();
        try {
            // Every row is removed first, so a package missing from infos loses its record and the
            // inserts cannot collide with old rows on the pkg key.
            db.delete(T_APP, null, null);
            for (TriangleWorker.PluginInfo info : infos.values()) {
                db.insert(T_APP, null, toValues(info));
            }
            // writeServer also stamps last_check, so a successful replace counts as a check as
            // well.
            writeServer(db, serverVersion, crack);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        MyLog.logD(Tag, "replaceWithNewInfo " + infos.size() + " apps, server version " + serverVersion);
    }

    /** The last check: "last_check" (ms) and "server_v_code" (-1 before the first), as strings. */
    public synchronized ContentValues getLastVersionCheckTime() {
        Cursor c = getReadableDatabase().query(T_SERVER, new String[] {"last_check", "server_v_code"}, null, null, null, null, null);
        try {
            if (!c.moveToFirst()) {
                // Null only when the server row is missing, which onCreate prevents on a fresh
                // database.
                return null;
            }
            ContentValues cv = new ContentValues();
            // Both values are put as strings; for example a last check at 90000 ms with server
            // version 12 gives "90000" and "12".
            cv.put("last_check", String.valueOf(c.getLong(0)));
            cv.put("server_v_code", String.valueOf(c.getInt(1)));
            return cv;
        } finally {
            c.close();
        }
    }

    /** Records that the server was checked now. */
    public synchronized void writeCheckRecord() {
        ContentValues cv = new ContentValues();
        cv.put("last_check", System.currentTimeMillis());
        // Only last_check changes here; the stored server version and crack flag stay as they
        // were.
        getWritableDatabase().update(T_SERVER, cv, null, null);
    }

    /**
     * Takes a new server answer (what = version, arg1 = crack, obj = package -> plugin) for the
     * recorded apps: each keeps its version code and gets the offered plugin, or none.
     */
    public synchronized boolean updateNewFromServerCheck(Message msg, HashMap<String, Integer> apps) {
        // A missing message or a payload that is not a HashMap is rejected before the database is
        // touched; the cast below relies on the map's values being PluginInfo.
        if (msg == null || !(msg.obj instanceof HashMap)) {
            return false;
        }
        @SuppressWarnings("unchecked")
        HashMap<String, TriangleWorker.PluginInfo> offered = (HashMap<String, TriangleWorker.PluginInfo>) msg.obj;
        HashMap<String, TriangleWorker.PluginInfo> infos = new HashMap<String, TriangleWorker.PluginInfo>();
        // Only recorded packages are kept. Example: apps {a:3, b:5} with offered {a: plugin 2, c:
        // plugin 1} gives rows a (app 3, plugin 2) and b (app 5 with a fresh PluginInfo); c is
        // dropped.
        for (String pkg : apps.keySet()) {
            TriangleWorker.PluginInfo info = offered.get(pkg);
            if (info == null) {
                info = new TriangleWorker.PluginInfo();
                info.appName = pkg;
            }
            // The local version code replaces whatever appVcode the server entry carried, and it
            // is written into the very object held in msg.obj.
            info.appVcode = apps.get(pkg);
            infos.put(pkg, info);
        }
        // replaceWithNewInfo is synchronized on the same instance; re-entering the monitor from
        // this thread is allowed in Java.
        replaceWithNewInfo(msg.what, msg.arg1, infos);
        return true;
    }

    /**
     * Receives replaceWithNewInfo's db inside its transaction, so the server row changes only if
     * the app rows commit too.
     */
    private void writeServer(SQLiteDatabase db, int serverVersion, int crack) {
        ContentValues cv = new ContentValues();
        cv.put("server_v_code", serverVersion);
        cv.put("crack", crack);
        cv.put("last_check", System.currentTimeMillis());
        db.update(T_SERVER, cv, null, null);
    }

    /**
     * appName becomes the pkg primary key; each other field goes to the column of the same
     * meaning.
     */
    private static ContentValues toValues(TriangleWorker.PluginInfo info) {
        ContentValues cv = new ContentValues();
        cv.put("pkg", info.appName);
        cv.put("app_code", info.appVcode);
        cv.put("plg_code", info.pluginVcode);
        cv.put("type", info.type);
        cv.put("url", info.url);
        cv.put("hash", info.hashcode);
        return cv;
    }
}

/*
 * Manages plugin files in one folder under the app's files directory, held in a static field that
 * init sets. genTempFileName builds the download name <pkg>_<appVcode>_<plgVcode>_<type>.apk.tmp,
 * tempToNomal drops the .tmp once the file is complete, and getPluginFile later finds it by
 * listing .apk names and matching the package prefix. init must run first; before it, getPluginDir
 * returns null and getPluginFiles returns an empty list.
 */
package com.iflytek.xiri.plugin;

import android.content.Context;

import com.iflytek.xiri.utility.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The plugin files of the plugin folder: "<pkg>_<appVcode>_<plgVcode>_<type>.apk", each
 * downloaded first into a temporary file beside it.
 */
public class PluginFileControl {
    private static final String Tag = "PluginManager";
    private static final String PLUGIN_SUFFIX = ".apk";
    private static final String TEMP_SUFFIX = ".tmp";

    private static File sPluginDir;

    /** Opens the plugin folder in the app's files; PluginDataBase does it when it is created. */
    public static synchronized void init(Context context) {
        // The first context's folder is kept; later calls only repeat mkdirs, which also recreates
        // the folder if it was removed.
        if (sPluginDir == null) {
            sPluginDir = new File(context.getFilesDir(), "plugin");
        }
        sPluginDir.mkdirs();
    }

    public static File getPluginDir() {
        return sPluginDir;
    }

    /** The names of the plugin files present, or an empty list. */
    public static List<String> getPluginFiles() {
        List<String> names = new ArrayList<String>();
        // list() returns null when the folder is missing or unreadable; that case and a missing
        // init both give the empty list.
        String[] files = sPluginDir == null ? null : sPluginDir.list();
        if (files != null) {
            for (String n : files) {
                // Unfinished downloads end in .apk.tmp and fail this test, so a temporary file is
                // never listed as a plugin.
                if (n.endsWith(PLUGIN_SUFFIX)) {
                    names.add(n);
                }
            }
        }
        return names;
    }

    /** The plugin file of an app, or null when it has none. */
    public static File getPluginFile(String pkg) {
        for (String n : getPluginFiles()) {
            // After the "pkg_" prefix exactly three underscore-separated parts must remain.
            // Example: for pkg a.b, "a.b_3_2_x.apk" leaves "3_2_x.apk" (three parts) and matches,
            // while "a.b_c_3_2_x.apk" leaves four and does not; the first match in list() order is
            // returned.
            if (n.startsWith(pkg + "_") && n.substring(pkg.length() + 1).split("_").length == 3) {
                return new File(sPluginDir, n);
            }
        }
        return null;
    }

    public static boolean renameFile(String from, String to) {
        // renameTo reports failure by returning false rather than throwing; the result is logged
        // and passed back.
        boolean ok = new File(sPluginDir, from).renameTo(new File(sPluginDir, to));
        MyLog.logD(Tag, "rename " + from + " -> " + to + ": " + ok);
        return ok;
    }

    public static void deleteInvalidPlugins(List<String> names) {
        if (names == null) {
            return;
        }
        for (String n : names) {
            // Each name is resolved inside the plugin folder; a failed delete is only logged and
            // the loop goes on.
            boolean ok = new File(sPluginDir, n).delete();
            MyLog.logD(Tag, "delete invalid plugin " + n + ": " + ok);
        }
    }

    public static File genTempFileName(TriangleWorker.PluginInfo info) {
        // Example: appName a.b, appVcode 3, pluginVcode 2, type x gives "a.b_3_2_x.apk.tmp".
        return new File(sPluginDir, info.appName + "_" + info.appVcode + "_" + info.pluginVcode + "_"
                + info.type + PLUGIN_SUFFIX + TEMP_SUFFIX);
    }

    public static boolean tempToNomal(File temp) {
        String name = temp.getName();
        // Expects a name ending in .tmp, as genTempFileName makes: "a.b_3_2_x.apk.tmp" becomes
        // "a.b_3_2_x.apk" in the same folder.
        File normal = new File(temp.getParentFile(), name.substring(0, name.length() - TEMP_SUFFIX.length()));
        return temp.renameTo(normal);
    }
}

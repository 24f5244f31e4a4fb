/*
 * Asks a plugin server which plugins fit the installed apps, downloads plugin files and checks
 * them against an MD5 hash, and reads a server version number. getInfoString builds a JSON body
 * that lists each package with its label and version code, POSTs it, and returns the raw reply
 * text. getAllServerInfo then parses that one string three times: once for the plugin map, once
 * for the version and once for the boolean flag. It packs the three results into a Message. All
 * the methods are static and share only the constants, so they can be called in any order.
 */
package com.iflytek.xiri.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Message;

import com.iflytek.xiri.Constants;
import com.iflytek.xiri.utility.MyLog;
import com.iflytek.xiri.utility.XiriUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络操作相关代码
 *
 */
public class PluginNetRequest {
    /**
     * Log tag for every message written by this class.
     */
    private final static String Tag = "PluginManager";

    /**
     * Host for the query POST, and also the prefix for download paths that start with "/".
     */
    private final static String BASE_URL = "http://plugin-query.example";
    private final static String PATH_SEARCH = "/q/";
    /**
     * Joined only to BASE_VER_URL, in getServerVersion.
     */
    private final static String PATH_VERSION = "/ver/";

    //url for plg version request
    private final static String BASE_VER_URL = "http://plugin-version.example";

    /**
     * Keys of the request body: "applist" holds one object per package with package, name and code
     * entries, and "tvmodel" holds the device model.
     */
    private final static String QUERY_LIST = "applist";
    private final static String QUERY_TVMOD = "tvmodel";
    private final static String QUERY_PNAME = "package";
    private final static String QUERY_NAME = "name";
    private final static String QUERY_PCODE = "code";

    /**
     * Keys read from the reply: "plglist" is the array of plugin entries, and the keys after it
     * are read from each entry.
     */
    private final static String RESPONSE_PLGLIST = "plglist";
    private final static String RESPONSE_APP_NAME = "app_pkg";
    private final static String RESPONSE_APP_CODE = "app_code";
    private final static String RESPONSE_PLG_CODE = "code";
    private final static String RESPONSE_PLG_TYPE = "type";
    private final static String RESPONSE_PLG_URL = "url";
    private final static String RESPONSE_PLG_HASH = "hash";
    private final static String RESPONSE_PLG_SIZE = "size";
    /**
     * Key of a boolean in the reply, read by resultParseCrack and passed to callers as
     * Message.arg1.
     */
    private final static String RESPONSE_CRACK = "prisonbreak";

    /**
     * Reply key holding the version, read both from the query reply and from the separate version
     * reply.
     */
    private final static String RESPONSE_VERSION = "version";
    private final static String RESPONSE_VERSION_MSG = "msg";

    private final static String M_GET="GET";
    private final static String M_POST="POST";

    /**
     * Connect timeout in milliseconds, set on every connection opened here.
     */
    private final static int THR_TIME_OUT = 2000;

    private int mCacheHasCrack = 0;

    /**
     * Returns "xiri=" followed by the URL-encoded version name. The empty-string fallback can
     * never happen, because every Java runtime supports UTF-8.
     */
    private static String addXiriVersion(Context context) {
        String ver = "";
        try {
            String verName = URLEncoder.encode(Constants.getVersionName(context), "utf-8");
            ver = "xiri=" + verName;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ver;
    }

    /**
     * Returns "su=1" when XiriUtil.canRunInSys is true and "su=0" otherwise. The null path exists
     * only for an encoding failure, and getInfoString checks for it before appending.
     */
    private static String addXiriRunInsys(Context context) {
        String str = "0";
        if (XiriUtil.canRunInSys(context)) {
            int mode = 1;
            str = String.valueOf(mode);
        }

        String param = null;
        try {
            param = "su=" + URLEncoder.encode(str, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return param;
    }

    /**
     * A null context selects the no-argument Constants.getUUID, which downloadPlugin relies on.
     * The result always starts with "uuid=", even if encoding fails and the value is empty.
     */
    private static String addUUidInfo(Context context) {
        String uuid = "";
        try {
            if (context == null) {
                uuid = URLEncoder.encode(Constants.getUUID(), "utf-8");
            } else {
                uuid = URLEncoder.encode(Constants.getUUID(context), "utf-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "uuid" + "=" + uuid;
    }

    /**
     * Sends one query and keeps only the plugin map. The result is null when apps is null or
     * empty, when the request fails, or when the reply has no valid plglist.
     */
    public static HashMap<String, TriangleWorker.PluginInfo> getPluginInforApps(Context context, HashMap<String, Integer> apps) {
        MyLog.logD(Tag, "getPluginInforApps " + apps);
        String result = getInfoString(context, apps);

        return searchResultParse(result);
    }

    /**
     * Returns null unless the version, the plugin map and the flag were all parsed. what carries
     * the version, obj the map, and arg1 is 1 only when the flag is true. Example: a reply of
     * {"version":"3","prisonbreak":true,"plglist":[]} gives what=3, an empty map and arg1=1.
     */
    public static Message getAllServerInfo(Context context, HashMap<String, Integer> apps) {
        if (apps != null) {
            MyLog.logD(Tag, "ask server for " + apps.size() + " apps.");

            String result = getInfoString(context, apps);
            HashMap<String, TriangleWorker.PluginInfo> pluginInfo = searchResultParse(result);

            int version = resultParseVersion(result);

            String crack = resultParseCrack(result);
            // crack can only be null here when result was null, because resultParseCrack turns a
            // missing or malformed key into "false".
            if (version == -1 || pluginInfo == null || crack == null) {
                return null;
            } else {
                Message message = Message.obtain();
                message.what = version;
                message.obj = pluginInfo;

                int hasCrack = 0;
                if ("true".equals(crack)) {
                    hasCrack = 1;
                }

                message.arg1 = hasCrack;
                return message;
            }
        }
        return null;
    }


    /**
     * Returns the reply body, or null when apps is empty, JSON building fails or any network step
     * throws. Example body:
     * {"nlps":["_video","_shopping"],"applist":[{"package":"p","name":"Label","code":5}],"tvmodel":"M"}.
     */
    private static String getInfoString(Context context, HashMap<String, Integer> apps) {
        if (apps == null || apps.size() == 0) {
            return null;
        }
        String result = null;
        MyLog.logD(Tag, "getPluginInforApps, size is " + apps.size());

        //get all apps' title by their name
        PackageManager pkgManager = context.getPackageManager();

        //get query json string
        JSONObject jObj = new JSONObject();
        JSONArray plglist = new JSONArray();
        JSONObject item = null;
        try {
            JSONArray jarry = new JSONArray();
            jarry.put("_video");
            jarry.put("_shopping");
            jObj.put("nlps" , jarry);

            for (String pname : apps.keySet()) {
                item = new JSONObject();
                item.put(QUERY_PNAME, pname);
                try {
                    // An uninstalled package still gets an entry with an empty name, so the server
                    // sees every key of apps.
                    ApplicationInfo applInfo = pkgManager.getApplicationInfo(pname, 0);
                    if (applInfo != null) {
                        String appName = "" + pkgManager.getApplicationLabel(applInfo);
                        item.put(QUERY_NAME, appName);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    item.put(QUERY_NAME, "");
                }
                // The code comes from the caller's map, so it need not match the installed
                // version.
                item.put(QUERY_PCODE, apps.get(pname));
                plglist.put(item);

            }
            jObj.put(QUERY_LIST, plglist);
            jObj.put(QUERY_TVMOD, Constants.getDeviceModel(context));
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON build failure returns before any connection is opened.
            return null;
        }

        // Only the length of the body is logged, not its content.
        MyLog.logD(Tag, "query string:\n" + jObj.toString().length());

        HttpURLConnection httpCon = null;
        DataOutputStream stm = null;

        InputStreamReader inputStreamReader = null;
        BufferedReader breader = null;

        try {
            // The resulting URL has the form BASE_URL + "/q/?xiri=V&su=0&uuid=U".
            String url = BASE_URL + PATH_SEARCH + "?" + addXiriVersion(context);
            String param = addXiriRunInsys(context);
            if (param != null && !"".equals(param)) {
                url = url + "&" + param;
            }

            String uuid = addUUidInfo(context);
            url = url + "&" + uuid;

            MyLog.logD(Tag, "Plugin query," + "url:" + url);

            URL serverUrl = new URL(url);
            httpCon = (HttpURLConnection) serverUrl.openConnection();
            httpCon.setDoInput(true);
            // Output must be enabled before getOutputStream can be used to send the body.
            httpCon.setDoOutput(true);

            //set method
            httpCon.setRequestMethod("POST");

            httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpCon.setRequestProperty("Charset", "utf-8");

            //set timeout
            httpCon.setConnectTimeout(THR_TIME_OUT);

            //post string data
            stm = new DataOutputStream(httpCon.getOutputStream());
            // The body is the JSON text encoded as UTF-8, written as-is under the form
            // content-type header.
            stm.write(jObj.toString().getBytes("utf-8"));
            stm.flush();

            //get result
            inputStreamReader = new InputStreamReader(httpCon.getInputStream());
            // Lines are joined without separators, which leaves the JSON meaning unchanged but
            // drops any newlines inside it.
            breader = new BufferedReader(inputStreamReader);
            StringBuffer strBuffer = new StringBuffer();
            String line = null;
            while ((line = breader.readLine()) != null) {
                strBuffer.append(line);
            }
            result = strBuffer.toString();

        } catch (MalformedURLException e) {
            MyLog.logD(Tag, "query connection error. 1");
            e.printStackTrace();
        } catch (ProtocolException e) {
            MyLog.logD(Tag, "query connection error. 2");
            e.printStackTrace();
        } catch (Throwable th) {
            // This branch also receives the IOException that getInputStream throws for connection
            // failures or error statuses, and result stays null.
            MyLog.logD(Tag, "query connection error. 3");
            th.printStackTrace();
        } finally {
            //close all stream
            if (stm != null) {
                // Each close is wrapped on its own, so one failure does not stop the remaining
                // streams or the disconnect.
                try {stm.close();} catch (IOException e) { e.printStackTrace();}
            }
            if (inputStreamReader != null) {
                try {inputStreamReader.close();} catch (IOException e) { e.printStackTrace();}
            }
            if (breader != null) {
                try {breader.close();} catch (IOException e) { e.printStackTrace();}
            }
            if (httpCon != null) {
               httpCon.disconnect();
            }
        }
        return result;
    }

    /**
     * Returns -1 for a null result or a missing version key. Only JSONException is caught here.
     */
    private static int resultParseVersion(String result) {
        int version = -1;
        if (result != null) {
            try {
                JSONObject jobj = new JSONObject(result);
                String verStr = jobj.getString(RESPONSE_VERSION);
                MyLog.logD(Tag, "server return. version is " + verStr + "more data:\n" + result);
                version = Integer.valueOf(verStr).intValue();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return version;
    }

    /**
     * Returns null only for a null result. A reply that is not valid JSON, or that lacks the key
     * or has a non-boolean value, gives "false".
     */
    private static String resultParseCrack(String result) {
        String crackVal = null;
        if (result == null) {
            return crackVal;
        }

        try {
            JSONObject jobj = new JSONObject(result);
            boolean crack = jobj.getBoolean(RESPONSE_CRACK);
            MyLog.logD(Tag, "crack property : " + crack);
            crackVal = String.valueOf(crack);
        } catch (JSONException e) {
            e.printStackTrace();
            crackVal = "false";
        }
        return crackVal;
    }

    /**
     * Turns each plglist entry into a PluginInfo keyed by app_pkg, so a later entry with the same
     * package replaces an earlier one. Any entry with a missing key or a non-numeric code makes
     * the whole result null instead of a partial map.
     */
    private static HashMap<String, TriangleWorker.PluginInfo> searchResultParse(String result) {
        if (result == null) {
            return null;
        }

        try {
            JSONObject jsObj = new JSONObject(result);
            JSONArray jarry = jsObj.getJSONArray(RESPONSE_PLGLIST);
            HashMap<String, TriangleWorker.PluginInfo> infoMap = new HashMap<String, TriangleWorker.PluginInfo>();
            //for each plg-info
            for (int i = 0; i < jarry.length(); i++) {
                TriangleWorker.PluginInfo pluginFo = new TriangleWorker.PluginInfo();
                JSONObject item = (JSONObject)jarry.get(i);
                pluginFo.appName = item.getString(RESPONSE_APP_NAME);
                // Codes are read as strings and then parsed, so "12" becomes 12 and "1a" throws
                // NumberFormatException.
                pluginFo.appVcode = Integer.valueOf(item.getString(RESPONSE_APP_CODE));
                pluginFo.pluginVcode = Integer.valueOf(item.getString(RESPONSE_PLG_CODE));
                pluginFo.type = item.getString(RESPONSE_PLG_TYPE);
                pluginFo.url = item.getString(RESPONSE_PLG_URL);
                pluginFo.hashcode = item.getString(RESPONSE_PLG_HASH);
                infoMap.put(pluginFo.appName, pluginFo);
                MyLog.logD(Tag, "PlugInfo "
                        + "  appName:" + pluginFo.appName
                        + "appCode:" + pluginFo.appVcode
                        + "pluginCode:" + pluginFo.pluginVcode);
            }
            return infoMap;
        } catch (JSONException e) {
            e.printStackTrace();
            MyLog.logD(Tag, "result string is not a valid json.");
        } catch (NumberFormatException e) {
            e.printStackTrace();
            MyLog.logD(Tag, "version code parse error.");
        }
        return null;
    }

    /**
     * Returns true only after the whole body has been written to tmpFile and its MD5 matches hash.
     * A null url or tmpFile returns false without touching the file.
     */
    public static boolean downloadPlugin(String url, String hash, File tmpFile) {
        if (url != null && tmpFile != null) {
            HttpURLConnection httpCon = null;
            FileOutputStream fileOut = null;
            InputStream inputStream = null;
            byte[] buffer = null;
            try {
                // The file is opened and truncated before the URL is checked, so every failing
                // path below leaves it empty or partly written.
                fileOut = new FileOutputStream(tmpFile);
                //request method
                URL reqUrl = null;
                // A relative path like "/p/x.apk" becomes BASE_URL + "/p/x.apk?uuid=U". An
                // absolute http or https URL only gets "?uuid=U" appended, and any other form is
                // rejected.
                if (url.startsWith("/")) {
                    reqUrl = new URL(BASE_URL + url + "?" + addUUidInfo(null));
                } else if (url.startsWith("http://") || url.startsWith("https://")) {
                    reqUrl = new URL(url+ "?" + addUUidInfo(null));
                } else {
                    MyLog.logD(Tag, "download url error. " + url);
                    return false;
                }
                httpCon = (HttpURLConnection) reqUrl.openConnection();
                httpCon.setDoInput(true);

                //set method
                httpCon.setRequestMethod("GET");

                //set content-type
                httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpCon.setRequestProperty("Charset", "utf-8");

                //set timeout
                httpCon.setConnectTimeout(THR_TIME_OUT);
                MyLog.logD(Tag, "download connection complite");

                //get bin data, checked against the md5 the plugin list gives
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                // Each chunk is written to the file and fed to the digest in the same pass, so the
                // hash covers exactly the bytes saved.
                inputStream = httpCon.getInputStream();
                buffer = new byte[1024];
                int bytesRead = 0;
                while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    fileOut.write(buffer, 0, bytesRead);
                    md5.update(buffer, 0, bytesRead);
                }
                fileOut.flush();
                // "%032x" gives 32 lowercase hex digits with leading zeros, and the comparison
                // ignores case, so an uppercase hash from the server still matches. A null hash
                // never matches.
                if (!String.format("%032x", new BigInteger(1, md5.digest())).equalsIgnoreCase(hash)) {
                    MyLog.logD(Tag, "download error, hash mismatch.");
                    // On a mismatch the downloaded bytes stay in tmpFile, and the caller decides
                    // what to do with it.
                    return false;
                }
                MyLog.logD(Tag, "download success");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                MyLog.logD(Tag, "download error, can not find file.");
                return false;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                MyLog.logD(Tag, "download error, connect error.");
                return false;
            }  catch (ProtocolException e) {
                e.printStackTrace();
                MyLog.logD(Tag, "download error, set net method get error.");
                return false;
            }  catch (IOException e) {
                e.printStackTrace();
                MyLog.logD(Tag, "download error, IOexception.");
                return false;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return false;
            } finally {
                // The output file is closed before the input stream and the connection, both on
                // success and after every early return.
                if (fileOut != null) {
                    try {fileOut.close();} catch (IOException e) { e.printStackTrace();}
                }
                if (inputStream != null) {
                    try {inputStream.close();} catch (IOException e) { e.printStackTrace();}
                }
                if (httpCon != null) {
                    httpCon.disconnect();
                    MyLog.logD(Tag, "download connection release");
                }
            }
        } else {
            MyLog.logD(Tag, "downloadPlugin fail, \nurl:" + url + "\nfile:" + tmpFile);
            return false;
        }
        return true;
    }

    /**
     * Sends a GET to BASE_VER_URL + "/ver/?xiri=V&uuid=U" and returns the version from the reply.
     * Every failure, including a non-numeric version, is caught and gives -1.
     */
    public static int getServerVersion(Context context) {
        int result = -1;

        HttpURLConnection httpCon = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader breader = null;

        try {

            URL url = new URL(BASE_VER_URL + PATH_VERSION + "?" + addXiriVersion(context) + "&" + addUUidInfo(context));
            httpCon = (HttpURLConnection) url.openConnection();
            httpCon.setDoInput(true);
            // No body is sent, so output stays disabled for this GET.
            httpCon.setDoOutput(false);

            //set method
            httpCon.setRequestMethod("GET");

            //set content-type
            httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpCon.setRequestProperty("Charset", "utf-8");

            //set timeout
            httpCon.setConnectTimeout(THR_TIME_OUT);

            //get result
            inputStreamReader = new InputStreamReader(httpCon.getInputStream());
            breader = new BufferedReader(inputStreamReader);
            StringBuffer strBuffer = new StringBuffer();
            String line = null;
            while ((line = breader.readLine()) != null) {
                strBuffer.append(line);
            }
            String response = strBuffer.toString();
            breader.close();

            //parse result
            JSONObject jobj = new JSONObject(response);
            String versionStr = jobj.getString(RESPONSE_VERSION);
            //get version
            result = Integer.valueOf(versionStr);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStreamReader != null) {try { inputStreamReader.close(); } catch (IOException e) {}}
            if (httpCon != null) {httpCon.disconnect();}
        }
        return result;
    }



}

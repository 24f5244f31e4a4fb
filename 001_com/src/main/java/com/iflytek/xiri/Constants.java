/*
 * Holds the process-wide configuration for the voice client: fixed intent actions and service
 * parameters, device capability overrides from the host bundle, and cached package and build
 * values. init must run first. It stores the Context and Handler that the context-free getters and
 * the manifest builder rely on, schedules a daily refresh of the appid-to-domain table, and starts
 * UUID setup. The device UUID is looked up in a fixed order (private preferences, the system
 * settings table, then external storage roots). Once fetched from the server, it is written back
 * to all of them so any one store can restore it later.
 */
package com.iflytek.xiri;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.sunflower.FlowerCollector;
import com.iflytek.xiri.utility.Collector;
import com.iflytek.xiri.utility.MyLog;
import com.iflytek.xiri.utility.ServerHelper;
import com.iflytek.xiri.video.channel.ChannellistManager;
import com.iflytek.xiri.video.channel.UploadChannelManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *说明：常量及配置类
 */
public class Constants {
	public static final String TAG = "Constants";
	
    /**
     * Set by init or initUUID. The context-free getters return "" while it is null, and the UUID
     * runnable and background savers read it.
     */
    private static Context gContext;
	/**
	 * Created lazily on the thread that first calls init or initUUID, so the daily refresh and the
	 * UUID retries run on that thread's looper.
	 */
	private static Handler gHandler;
    public static final String APPID = "YOUR_APP_ID"; 
    public static final String TTS_INIT_PARA = "server_url=http://msc.example/index.htm,appid=" + APPID + ",output=1,cfg_file=/mnt/sda/sda1/msc.cfg";
    public static String ENG_NAME = "tv";
    /**
     * Not final because setServerUrl replaces it when another package supplies a server address.
     * getManifest appends device identifiers to a local copy, so the stored value never carries
     * them.
     */
    public static String REC_INIT_PARA = "server_url=http://msc.example/index.htm,appid=" + APPID + ",output=1,cfg_file=/mnt/sda/sda1/msc.cfg";
    public static String REC_START_PARA = "sch=1,jsorec=0,ptt=0,plain_result=true,app=111,id=11,vad_enable=0,vad_timeout=4000,vad_speech_tail=300000,eos=300000,usrid=tv_iflytek_tv3,nlp_type=nlp_tv3";
    /**
     * Filled from the bundle passed to init. The empty strings and -1 values are the defaults kept
     * when a key is absent, so callers can tell "not provided" from a real value.
     */
    public static String HALMODEL = "";
    public static String HALDEV = "";
    public static String HALTVDOMAIN = "";
    /**
     * Fallback volume range of 0 to 100, separate from the host-supplied HALMINVOL and HALMAXVOL.
     */
    public static int DEFMINVOL = 0;
    public static int DEFMAXVOL = 100;
    public static int HALMINVOL = -1;
    public static int HALMAXVOL = -1;
    public static int HALVOLSTEP = -1;
    public static int HALMINBRIGHT = -1;
    public static int HALMAXBRIGHT = -1;
    public static int HALBRIGHTSTEP = -1;
    /**
     * Stays null until init receives a bundle carrying this array; getAppBlackMap relies on that
     * null.
     */
    private static String[] HALTVAPPLST = null;
    private static String[] HALAPPBLACKLST = null;
    public static boolean HALAUTHENTICATION = false;
    public static boolean HALSUPPORTDNS = false;
    public static String SEMANTIC_ENGINE_VERSION="";

    /**
     * Caches filled on the first successful lookup. The empty string means "not yet known", so a
     * failed lookup is retried on the next call.
     */
    private static String mVersionName = "";
    private static String mVersionCode = "";
    private static String mKernelVersionName = "";

    public static final String ITVBaseURL = "http://api.example/v3/";
    public static final String ITVDOMAINLIST = "itvdomainlist";
    public static final String ITVIDBaseURL = "http://id.api.example/v3/";
    public static final String MH_LIB_PATH = "/data/data/com.iflytek.xiri/lib/liblsopencfg.so";
    public static final String MH_LIB_PATH_SYS = "/system/lib/liblsopencfg.so";
    public static final String MH_LIB_PATH_SIM = "/data/data/com.iflytek.xiri/lib";
    public static final String MH_LIB_PATH_SYS_SIM = "/system/lib";
    public static final String VITVSIGNPUBKEY = "3082022d30820196a003020102020450a0f2fe300d06092a864886f70d0101050500305b310e300c060355040613057878787878310d300b0603550408130478787878310e300c0603550407130568656665693110300e060355040a130769666c7974656b310b3009060355040b1302636f310b3009060355040313026c79301e170d3132313131323133303034365a170d3337313130363133303034365a305b310e300c060355040613057878787878310d300b0603550408130478787878310e300c0603550407130568656665693110300e060355040a130769666c7974656b310b3009060355040b1302636f310b3009060355040313026c7930819f300d06092a864886f70d010101050003818d003081890281810082f63180ca9b6c8a51d461dcaf3b08a502830a8b7bd93934db2b02be5400129a09eabf481a09c0a66ad5d40753875d533c06602118f44ba769d9d3041042cc9e0440977dc8456978f722970313ea2432d02340ad26db73a6846e1f44c2e8fbbbfaff155f93c7fc186e000418747ccc03f646d49caa87146a793d112bebc2782b0203010001300d06092a864886f70d0101050500038181006ac34a5885c9449b882598ce745e4282618d7cf6de6545d09f1932a5d54f272f0b70200bcc0d1b1604da46864b5cc79867f7aa880483d78cf5bbbdde6319fbafc4f5757f7d84d9014751dc03180d0548a2334abb8dab119d529b34a3cd450ffbb23643aa86e4e6cb6e947c698b673ac2f8faa35254882b6a6c3a294f302c81c6";
    public static final String VITVDEBUGSIGNPUBKEY = "308201ad30820116a003020102020454bf41dd300d06092a864886f70d0101050500301a311830160603550403130f616e64726f696464656275676b65793020170d3135303132313036303632315a180f33303134303532343036303632315a301a311830160603550403130f616e64726f696464656275676b657930819f300d06092a864886f70d010101050003818d00308189028181008743682e1f86ee206d4e65fefa33bdf3863e194ce56233bcc2f9462050f8bdc8ad01ace3227de5c538a27e86a8ef9ab3d4512e7acb08d4ebff54e14cc65aa50a7e348fe5aeeed7a079d479b5f05fac5fb6194a8116a77c4175b1094cd5bcee88f2a901a2e2e01d2470a7b2729ca0a14a6d49e4310b5e1950720f1e30b3829d850203010001300d06092a864886f70d01010505000381810029c3254d07456191065ff943e1837c4eaa6c2e619f1743785e0be3f907b8ba73c8082a03abe8871260824c3ae4adf8a2d92b40bb8649210ce46f92d779b8fe5787179dc71b9a451cc7092a160980c6e047fe34812be2725d1145776bdfc4bbf07daa755ced837cdcda543796661409adac4ce13b797eb0f87ff1b37020376adc";

    public static final String MOBILE_QRCODE_URL = "http://update.api.example/m/d/?f=";
    public static final String ITVUPDATEBaseURL = "http://update.api.example/";
    
    public static final String downLoadMusicURL =" http://download.example/download/music/Music-TV.apk";
    public static final String downloadShowComeURL = "http://download.example/download/video/Video-TV.apk";
    public static final String XIRISYSTEMPKG = "com.iflytek.xiri2.system";
    public static final String SetXiriMuteACTION = "com.iflytek.xiri2.SetMute";
    
    /**
     * Intent action names, one per host operation (volume, brightness, keys, signal source,
     * settings and so on). Any receiver matches on the exact string, so changing a value breaks
     * that link.
     */
    public final static String SetMuteACTION = "com.iflytek.xiri2.hal.SetMute";
    public final static String GetVolumeACTION = "com.iflytek.xiri2.hal.GetVolume";
    public final static String SetVolumeACTION = "com.iflytek.xiri2.hal.SetVolume";
    public final static String GetBrightnessACTION = "com.iflytek.xiri2.hal.GetBrightness";
    public final static String SetBrightnessACTION = "com.iflytek.xiri2.hal.SetBrightness";
    public final static String IncreaseBrightnessACTION = "com.iflytek.xiri2.hal.IncreaseBrightness";
    public final static String DecreaseBrightnessACTION = "com.iflytek.xiri2.hal.DecreaseBrightness";
    public final static String QueryDeviceInfoACTION = "com.iflytek.xiri2.hal.QueryDeviceInfo";
    public final static String SendKeyACTION = "com.iflytek.xiri2.hal.SendKey";
    public final static String GetSignalSourceListACTION = "com.iflytek.xiri2.hal.GetSignalSourceList";
    public final static String SetSignalSourceACTION = "com.iflytek.xiri2.hal.SetSignalSource";
    public final static String PowerOffACTION = "com.iflytek.xiri2.hal.PowerOff";
    public final static String SearchVideoACTION = "com.iflytek.xiri2.hal.SearchVideo";
    public final static String NavigateACTION = "com.iflytek.xiri2.hal.Navigate";
    public final static String SystemSettingACTION = "com.iflytek.xiri2.hal.SystemSetting";
    public final static String ImageSettingACTION = "com.iflytek.xiri2.hal.ImageSetting";
    public final static String SoundSettingACTION = "com.iflytek.xiri2.hal.SoundSetting";
    public final static String NetworkSettingACTION = "com.iflytek.xiri2.hal.NetworkSetting";
    public final static String AUTHENTICATIONACTION = "com.iflytek.xiri2.hal.Authentication";
    public final static String DNSACTION = "com.iflytek.xiri2.hal.Dns";
    public final static String APPACTION = "com.iflytek.xiri2.hal.App";

    public final static String ACTION_MOBILEQR_SHOW = "com.iflytek.xiri.showqrmobile";
    public final static String ACTION_MOBILEQR_DISMISS = "com.iflytek.xiri.showqrmobile.dismiss";

    /**
     * Number of UUID request attempts, persisted under "initCount" so it survives restarts until a
     * successful fetch sets needNewCollect.
     */
    private static int mInitCount = 0;
    /**
     * When true, the next initUUID restarts the attempt count at zero. It is set true after a
     * successful UUID fetch and set false when a new count begins.
     */
    private static boolean mNeedNewCollect = true;
    /**
     * Guards against overlapping server requests; a runnable tick that finds it set only bumps the
     * attempt count.
     */
    private static boolean mRequesting = false;
    /**
     * Opened in initUUID. The runnable and its callbacks write through it, so the runnable must
     * not run before initUUID has assigned it.
     */
    private static SharedPreferences mUuidsp;

    /**
     * Builds the JSON handed to the speech engine: version, TTS and recognizer settings, start
     * method and log endpoint. gContext must already be set, since the device ID lookup reads
     * preferences through it. A JSONException is swallowed, so the returned string may hold only
     * the keys added before the failure.
     */
    public static final String getManifest() {
    	JSONObject rootObj = new JSONObject();
    	try {
			rootObj.put("Version", getVersionName());
			rootObj.put("Name", "TV_iFLYTEK_Trial3");

			JSONObject TTSObject = new JSONObject();
			TTSObject.put("INIT", "timeout=2000");
			TTSObject.put("appid", APPID);
			TTSObject.put("PARA", "ent=vivi21");
			TTSObject.put("USELOCAL", "1");
			rootObj.put("TTS", TTSObject);

			JSONObject RECObject = new JSONObject();
			String rec_init_para = REC_INIT_PARA;
			// The same ID is appended three times; with ID "abc" the init string ends in
			// ",dvc=abc,uuid=abc,auth_id=abc". Because REC_INIT_PARA is read here, setServerUrl
			// must run before this for a custom server address to appear.
			rec_init_para += ",dvc="+ getDvcID(gContext);
			rec_init_para += ",uuid="+ getDvcID(gContext);
			rec_init_para += ",auth_id="+ getDvcID(gContext);
			RECObject.put("INIT", rec_init_para);
			RECObject.put("ENT", ENG_NAME);
			RECObject.put("PARA", REC_START_PARA);
			RECObject.put("RATE", 1600);
			RECObject.put("NLP", "http://nlp.example/");
			RECObject.put("NetCheckURL1","www.baidu.com");
			RECObject.put("NetCheckURL2","www.sina.com.cn");
			rootObj.put("REC", RECObject);

			JSONObject startObject = new JSONObject();
			startObject.put("com.iflytek.vocmd.START", "startWindow");
			rootObj.put("StartMethod", startObject);

			JSONObject LogObject = new JSONObject(); 
			LogObject.put("URL", "http://log.example/");
			rootObj.put("LOG", LogObject);

		} catch (JSONException e) {}
        Log.d(TAG, "Manifest: "+rootObj.toString());
    	return rootObj.toString();
    }


    /**
     * Stores the context, loads HALInfo, then copies host overrides from the bundle. A null bundle
     * leaves every HAL field at its current value. It ends by starting the daily appid list
     * refresh and UUID setup.
     */
    public static void init(Context context,Bundle bundle) {
    	gContext = context;
    	HALInfo.init(context);
    	if(bundle != null) {
	    	Log.d(TAG,"init bundle= "+bundle.toString());
	    	HALMODEL = bundle.getString("model","");
	    	HALDEV = bundle.getString("deviceid","");
	    	HALTVDOMAIN = bundle.getString("tvguarddomain","");
	    	HALMINVOL = bundle.getInt("minvolume",-1);
	    	HALMAXVOL = bundle.getInt("maxvolume",-1);
	    	HALVOLSTEP = bundle.getInt("volumestep",-1);
	    	HALMINBRIGHT = bundle.getInt("minbrightness",-1);
	    	HALMAXBRIGHT = bundle.getInt("maxbrightness",-1);
	    	HALBRIGHTSTEP = bundle.getInt("brightnessstep",-1);
	    	HALTVAPPLST = bundle.getStringArray("defaulttvapplst");
	    	HALAUTHENTICATION = bundle.getBoolean("authentication",false);
	    	HALSUPPORTDNS = bundle.getBoolean("supportdns",false);
            HALAPPBLACKLST = bundle.getStringArray("appblacklist");
    	}
    	// The no-argument Handler binds to the calling thread's looper, so the first call must
    	// come from a thread that has one.
    	if (null == gHandler)
    	   gHandler = new Handler();
        
        // refresh the appid/domain list once a day
        gHandler.post(new Runnable() {
            @Override
            public void run() {
                getAppidUrlList(context);
                gHandler.postDelayed(this, 24*3600*1000);
                
            }
        });
        // Called last so that gContext and gHandler are already set when UUID setup reads them.
        initUUID(context);
        
    }

    /**
     * Makes sure a handler and context exist. Only when no UUID can be found locally does it
     * prepare the attempt counter and post the fetch runnable; with a UUID already stored it does
     * nothing further.
     */
    public static void initUUID(Context context) {
    	if (null == gHandler) {
    		gHandler = new Handler();
    	}

    	if (null == gContext) {
    		gContext = context;
    	}

        // getUUID also checks settings and storage and copies any hit into preferences, so a UUID
        // kept in any store skips the server fetch.
        if ("".equals(getUUID(context))) {
            // init ChannelSP
            SharedPreferences spChannel = context.getSharedPreferences(ChannellistManager.UPLOAD_FLAG_SP,   Context.MODE_PRIVATE);
            SharedPreferences.Editor editorChannel = spChannel.edit();
            editorChannel.putString(ChannellistManager.UPLOAD_STATUS,  ChannellistManager.UPLOAD_FAILED).commit(); // 创建SP时清空上传标记
            
            MyLog.logD("UUID", "post mGetUUIDRunnable");
            
            mUuidsp = gContext.getSharedPreferences("UUID", Context.MODE_WORLD_READABLE);
            // After a success, or on the very first run, the count restarts at 0; otherwise the
            // count persisted by earlier failed attempts continues. For example, two failures
            // before a restart leave initCount at 2, and the next tick records 3.
            mNeedNewCollect = mUuidsp.getBoolean("needNewCollect", true);
            if(mNeedNewCollect) {
                mInitCount = 0;
                mNeedNewCollect = false;
                SharedPreferences.Editor ediorSP = mUuidsp.edit();
                ediorSP.putInt("initCount", mInitCount);
                ediorSP.putBoolean("needNewCollect", mNeedNewCollect);
                ediorSP.commit();
            }
            else {
                mInitCount = mUuidsp.getInt("initCount", 0);
            }
            
            // Removing first keeps a single pending copy even when initUUID is called repeatedly.
            gHandler.removeCallbacks(mGetUUIDRunnable);
            gHandler.post(mGetUUIDRunnable);
        }
	}
    
	
	/**
	 * Each tick records one more attempt, then sends a server request unless one is already in
	 * flight. Success stores the UUID through processUUID. Failure reposts this runnable after a
	 * minute, so attempts repeat until one succeeds.
	 */
	private static Runnable mGetUUIDRunnable = new Runnable() {
        
        @Override
        public void run() {
            MyLog.logD("UUID", "mGetUUIDRunnable run");            
            mInitCount++;
            
            SharedPreferences.Editor editorSP = mUuidsp.edit();
            editorSP.putInt("initCount", mInitCount);
            editorSP.commit();            
            
            // The count is incremented and persisted before this check, so ticks that find a
            // request in flight still count as attempts.
            if(!mRequesting) {
                mRequesting = true; 
                ServerHelper.getUUID(gContext, new ServerHelper.ServerListener(){
                    // count and startTime are captured when the listener is built, so the report
                    // uses this request's attempt number and elapsed time even if the fields
                    // change meanwhile.
                    int count = mInitCount;
                    long startTime;
                    {
                        startTime = SystemClock.elapsedRealtime();
                    }
                    @Override
                    public void onBitmapOK(Bitmap bmp) {
                    }
        
                    @Override
                    public void onOK(String json) {
                        MyLog.logD("UUID", "getUUID onOK json="+json);
                        try {
                            JSONObject jo = new JSONObject(json);
                            String uuid = jo.getString("uuid");
                            // A missing uuid key throws, and the catch swallows it; an empty value
                            // is ignored. Either way nothing is stored, yet the rest of this
                            // method still marks the fetch as done.
                            if(uuid != null && !"".equals(uuid)) {
                                FlowerCollector.setParameter("deviceid", uuid);
                                Constants.processUUID(uuid);
                            }
                        } catch (Exception e) {
                        }
                                            
                        long endTime = SystemClock.elapsedRealtime();
                        Collector.getInstance(gContext).collectInitUUID((endTime-startTime), count, 1);
                        
                        // Setting needNewCollect makes the next initUUID restart the attempt count
                        // at zero.
                        mNeedNewCollect = true;
                        SharedPreferences.Editor editorSP = mUuidsp.edit();
                        editorSP.putBoolean("needNewCollect", mNeedNewCollect);
                        editorSP.commit();
                        
                        Collector.getInstance(gContext).collectorSatrtup();
                        mRequesting = false;
                    }
        
                    @Override
                    public void onError() {
                        MyLog.logD("UUID", "getUUID onError");
                        
                        long endTime = SystemClock.elapsedRealtime();
                        // Unlike onOK, a failure reports a fixed count of 1 rather than the
                        // captured attempt number.
                        Collector.getInstance(gContext).collectInitUUID((endTime-startTime), 1, 3);
                        
                        gHandler.removeCallbacks(mGetUUIDRunnable);
                        // Remove-then-post keeps only one pending retry.
                        gHandler.postDelayed(mGetUUIDRunnable, 60000); // 一分钟后再次尝试
                        
                        mRequesting = false;
                    }
                });
            }
        }
    };

    /**
     * These context-free variants return "" until gContext is set by init or initUUID.
     */
    public static String getDvcID() {
    	return gContext == null ? "" : getDvcID(gContext);
    }

    public static String getVersionName() {
    	return gContext == null ? "" : getVersionName(gContext);
    }

    /**
     * Returns versionCode as a string and caches it. If the package lookup fails, it returns ""
     * and tries again on the next call.
     */
    public static String getVersionCode(Context context) {
    	if(!"".equals(mVersionCode)) {
    		return mVersionCode;
    	}

       PackageManager manager = context.getPackageManager();
       String version = "";
       try {
           PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
           mVersionCode = "" + info.versionCode;
           version = "" + info.versionCode;
       } catch (Exception e) {
       }
       return version;
    }
    
    /**
     * Reads invite_code from the private INVIT_CODE preferences, giving "" when nothing was ever
     * stored.
     */
    public static String getInviteCode(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("INVIT_CODE", Context.MODE_PRIVATE);
        return sharedPref.getString("invite_code", "");
     }
    

    /**
     * Reads the whole classpath resource, joining its lines without separators, and caches the
     * text. A missing resource returns "" without caching. An empty resource also leaves the cache
     * at "", so the resource is read again on every call.
     */
    public static String getXiriKernelVersion(Context context) {
    	if(!"".equals(mKernelVersionName)) {
    		return mKernelVersionName;
    	}
    	
		InputStream is = context.getClassLoader().getResourceAsStream("com/iflytek/xiri/version/version");
		if (is == null) {
			MyLog.logD(TAG,"XiriKernerlVersion 不存在！");
			return "";
		}

		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mKernelVersionName = sb.toString();
		return sb.toString();
    }
    
    public static String getUUID() {
    	return gContext == null ? "" : getUUID(gContext);
    }
    
    /**
     * Fetches the appid-to-domain table and replaces the ITVDOMAINLIST preferences with it. A
     * missing or empty "tvdomain" array leaves the previous table in place. Errors are ignored,
     * and the next daily run tries again.
     */
    private static void getAppidUrlList(final Context context) {
        ServerHelper.getAppidUrlList(context, new ServerHelper.ServerListener(){

            @Override
            public void onBitmapOK(Bitmap bmp) {
            }

            @Override
            public void onOK(String json) {
            	try {
	                JSONObject jo = new JSONObject(json);
	                JSONArray ja = jo.getJSONArray("tvdomain");
	                if(ja != null && ja.length() > 0) {
	                	SharedPreferences sp = context.getSharedPreferences(ITVDOMAINLIST, Context.MODE_MULTI_PROCESS|Context.MODE_WORLD_READABLE);
	                    SharedPreferences.Editor edit = sp.edit();
	                    // clear is committed together with the new entries, so appids absent from
	                    // the new list disappear in the same write. When an appid repeats, its
	                    // last domain wins.
	                    edit.clear();
	                    for(int i=0; i<ja.length(); i++) {
	                    	JSONObject appObj = ja.getJSONObject(i);
	                    	edit.putString(appObj.optString("appid"), appObj.optString("domain"));
	                    }
	                    edit.commit();
                	}
            	} catch (Exception e) {
            		
            	}
            }

            @Override
            public void onError() {
            }
            
        });
    }

    /**
     * Picks the device ID: the host-supplied deviceid, else ANDROID_ID, with a stored UUID
     * overriding both. HALDEV "tv01" with no UUID gives "tv01"; once a UUID exists, that UUID is
     * returned instead. Each getUUID call here may touch settings or storage when preferences lack
     * the value.
     */
    public static String getDvcID(Context context){
    	String dvc ="";
    	if(!"".equals(HALDEV)){
    		dvc = HALDEV;
    	} else {
    		dvc = getAndroidID(context);
		}

		if(!"".equals(getUUID(context))) {
			dvc = getUUID(context);
		}
		return dvc;
    }

    /**
     * The host-supplied model wins; Build.MODEL is used only when HALMODEL is empty.
     */
    public static String getDeviceModel(Context context) {
		String model = HALMODEL;
		if ("".equals(HALMODEL)) {
			model = Build.MODEL;
		}
		Log.d(TAG, "getDeviceModel model=" + model + " halmodel=" + HALMODEL);
		return model;
    }

    public static String getAndroidID(Context context) {
    	return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getImei(Context context) {
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr.getDeviceId();
    }

    /**
     * Same caching rule as getVersionCode, applied to versionName.
     */
    public static String getVersionName(Context context) {
    	String version = null;

    	if(!"".equals(mVersionName)) {
    		return mVersionName;
    	}

        PackageManager manager = context.getPackageManager();                                               
         
        version = "";
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            mVersionName = info.versionName;
            version = info.versionName;
        } catch (Exception e) {
        }
        return version;
    }

    public static String getConfig() {
    	return "Xiri3.1";
    }


    /**
     * Uses the channel from manifest meta-data unless it is still the literal "$(CHANNEL)"
     * placeholder. In that case it uses the company from HALInfo, loading HALInfo first if that
     * field is still empty.
     */
    public static String getCompany(Context ctx) {
		Log.d(TAG,"getCompany");
    	String company = "";
    	if(!"$(CHANNEL)".equals(getChannel(ctx))) {
    		company = getChannel(ctx);
    	}else{
    		if("".equals(HALInfo.mCompany)) {
    			HALInfo.init(ctx);
    		}
    		company = HALInfo.mCompany;
    	}
    	return company;
    }

    /**
     * The String getters from here on reload HALInfo only while their field is empty. A field that
     * HALInfo leaves empty is therefore reloaded on every call.
     */
    public static String getCallerAppid(Context ctx) {
    	if("".equals(HALInfo.mCallerAppid)) {
    		HALInfo.init(ctx);
    	}
    	return HALInfo.mCallerAppid;
    }

    public static String getTitle(Context ctx) {
    	if("".equals(HALInfo.mTitle)) {
    		HALInfo.init(ctx);
    	}
    	return HALInfo.mTitle;
    }

    public static String getMSCServerAddr(Context ctx) {
    	if("".equals(HALInfo.mMscServerAddr)) {
    		HALInfo.init(ctx);
    	}
    	return HALInfo.mMscServerAddr;
    }

    public static String getWeatherAddr(Context ctx) {
    	if("".equals(HALInfo.mWeatherAddr)) {
    		HALInfo.init(ctx);
    	}
    	return HALInfo.mWeatherAddr;
    }

    public static String getStockAddr(Context ctx) {
    	if("".equals(HALInfo.mStockAddr)) {
    		HALInfo.init(ctx);
    	}
    	return HALInfo.mStockAddr;
    }

    public static String getSunFlowerDestUrl(Context ctx) {
    	if("".equals(HALInfo.mSunflowerDestUrl)) {
    		HALInfo.init(ctx);
    	}
    	return HALInfo.mSunflowerDestUrl;
    }

    public static String getSunFlowerConfigUrl(Context ctx) {
    	if("".equals(HALInfo.mSunflowerConfigUrl)) {
    		HALInfo.init(ctx);
    	}
    	return HALInfo.mSunflowerConfigUrl;
    }

    /**
     * Unlike the string getters, these call HALInfo.init on every call, so each read repeats the
     * full load.
     */
    public static boolean getMobileControl(Context ctx) {
    	HALInfo.init(ctx);
    	return HALInfo.mMoblieControl;
    }

    public static boolean getOnlycustomchat(Context ctx) {
    	HALInfo.init(ctx);
    	return HALInfo.mOnlycustomchat;
    }


    public static boolean getShortPress(Context ctx) {
    	HALInfo.init(ctx);
    	return HALInfo.mShortPress;
    }

    public static String getPreScene(Context ctx) {
        HALInfo.init(ctx);
        return HALInfo.mPrescene;
    }

    public static boolean getKeyUpCheck(Context ctx) {
    	HALInfo.init(ctx);
    	return HALInfo.mKeyUpCheck;
    }

    public static boolean getMonitorKeyCheck(Context ctx) {
    	HALInfo.init(ctx);
    	return HALInfo.mMonitorKey;
    }

    /**
     * Appends the caller appid when one is set; appid "abc" yields REC_START_PARA followed by
     * ",caller.appid=abc".
     */
    public static String getRecPara(Context ctx) {
    	String result = "";
    	if(!"".equals(getCallerAppid(ctx))) {
    		result = REC_START_PARA + ",caller.appid=" + getCallerAppid(ctx);
    	} else {
    		result = REC_START_PARA;
    	}
    	return result;
    }

    /**
     * Returns null, not an empty map, when no blacklist was supplied. Otherwise each package name
     * maps to itself, so the map works as a set and duplicates collapse.
     */
    public static HashMap<String,String> getAppBlackMap() {
    	HashMap<String,String> appblackmap = null;
        if (HALAPPBLACKLST != null) {
            appblackmap = new HashMap<String,String>();
            for(int i = 0; i < HALAPPBLACKLST.length; i++) {
                appblackmap.put(HALAPPBLACKLST[i], HALAPPBLACKLST[i]);
            }
        }
    	return appblackmap;
    }
    
    private static final String UUID_SAVE_DIR = "com.iflytek.xiri";
    private static final String IS_SAVE_ALL = "IsSaveAll";
    
    // looks up the UUID in preferences, then settings.db, then external storage
    public static String getUUID(final Context context) {
    	// A value found in a later store is written back trimmed into preferences, so the next
    	// call returns at the first step. A preference hit with IsSaveAll unset also starts a
    	// background copy to the other stores.
    	String UUID = "";
    	SharedPreferences preSP = context.getSharedPreferences("UUID", Context.MODE_WORLD_READABLE + Context.MODE_MULTI_PROCESS);
    	SharedPreferences.Editor editorSP = preSP.edit();
        UUID = preSP.getString("uuid", "");
        boolean isSaveAll = preSP.getBoolean(IS_SAVE_ALL, false);
        if (!TextUtils.isEmpty(UUID)) {
        	if (!isSaveAll) {
        		// saveUUIDInThread sets IsSaveAll only when it finishes, so the background copy is
        		// started again on each call until one completes.
        		saveUUIDInThread(UUID);
        	}
            return UUID;
        } 
        
        UUID = getUUIDFromSettings(context);
        if (!TextUtils.isEmpty(UUID)) {
            editorSP.putString("uuid", UUID.trim());
            editorSP.commit();
            MyLog.logD("UUID", "getUUID from settings.db:" + UUID);
            return UUID;
        } 
        
        String saveRoot = Environment.getExternalStorageDirectory().toString();
        // getUUIDFromExternal returns null for a missing file, which isEmpty treats like "".
        UUID = getUUIDFromExternal(saveRoot);
        if (!TextUtils.isEmpty(UUID)) {
            editorSP.putString("uuid", UUID.trim());
            editorSP.commit();
            MyLog.logD("UUID", "getUUID from external:" + UUID);
            return UUID;
        }
        
        String storageList[] = getOutStorageList();
        for (int i = 0; i < storageList.length; i++) {
            UUID = getUUIDFromExternal(storageList[i]);
            if (!TextUtils.isEmpty(UUID)){
                editorSP.putString("uuid", UUID.trim());
                editorSP.commit();
                MyLog.logD("UUID", "getUUID from external storageList[i]:" + UUID);
                return UUID;
            }
        }
        
        return "";
    }
    
    /**
     * Writes the UUID to preferences, the system settings table, the primary external storage when
     * mounted, and every fat or fuse mount. It then sets IsSaveAll so getUUID stops re-copying.
     * synchronized keeps two concurrent saves from interleaving. Preferences go through gContext,
     * while settings use the given context.
     */
    public synchronized static void saveUUID(final Context context, final String UUID) {
        long startTime = System.currentTimeMillis();
    	SharedPreferences preSP = Constants.gContext.getSharedPreferences("UUID", Context.MODE_WORLD_READABLE + Context.MODE_MULTI_PROCESS);
    	SharedPreferences.Editor editorSP = preSP.edit();
        editorSP.putString("uuid", UUID.trim());
        editorSP.commit();
        saveUUIDToSetting(context, UUID);
        
        String saveRoot = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);  
        if(sdCardExist) {
            saveRoot = Environment.getExternalStorageDirectory().toString();
            saveUUIDToExternal(saveRoot, UUID);
        }  
            
        String storageList[] = getOutStorageList();
        for (int i = 0; i < storageList.length; i++) {
            saveRoot = storageList[i];
            // getOutStorageList returns a single empty entry when no mount matched, and this check
            // skips it.
            if (!TextUtils.isEmpty(saveRoot)){
                saveUUIDToExternal(saveRoot, UUID);
            }
        }
        
        // Set only after every write, so an interrupted save is repeated by a later getUUID
        // through saveUUIDInThread.
        editorSP.putBoolean(IS_SAVE_ALL, true);
        editorSP.commit();
        
        long endTime = System.currentTimeMillis();
        long time = endTime - startTime;
        MyLog.logD("UUID", "sava uuid time:" + time);
    }
    
    /**
     * Creates the directory and file as needed and overwrites the file with the UUID bytes in the
     * platform default charset. It returns false on any IOException, including the one raised when
     * the directory could not be made.
     */
    private static boolean saveUUIDToExternal(String saveRoot, String UUID) {
        MyLog.logD("UUID", "saveUUIDToExternal:" + saveRoot + ":" + UUID);
        boolean ret = true;
        try {
            String savePath = saveRoot + File.separator + UUID_SAVE_DIR;
            File savefile = new File(savePath);
            if (!savefile.exists()) {
                savefile.mkdirs();
            }
            
            savefile = new File(savePath, "UUID");
            if (!savefile.exists()) {
                savefile.createNewFile();
            }
            
            FileOutputStream stream = new FileOutputStream(savefile);
            byte[] buffer = UUID.getBytes();
            try {
                stream.write(buffer);
            } finally {
                stream.close();
            }
        }catch (IOException e) {
            ret = false;
            MyLog.logD(TAG, "saveUUIDToExternal exception:" + e.getMessage());
        }
        return ret;
    }
    
    /**
     * Returns null when the file is absent; otherwise returns its lines joined without separators.
     * A read error after opening still returns whatever was read, possibly "".
     */
    private static String getUUIDFromExternal(String saveRoot) {
        String path = saveRoot + File.separator + UUID_SAVE_DIR + File.separator + "UUID";
        String result = null;
        File file = new File(path);
        if (file.exists()) {
            StringBuilder builder = new StringBuilder();
            try {
                FileInputStream fin = new FileInputStream(file);
                InputStreamReader inputStreamReader = new InputStreamReader(fin);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line = null;
                while((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }
                fin.close();
            }catch (FileNotFoundException e) {
                MyLog.log("UUID", "getUUIDFromExternal exception:" + e.getMessage());
            }catch (IOException e) {
                MyLog.log("UUID", "getUUIDFromExternal exception:" + e.getMessage());
            }
            
            result = builder.toString();
        }
        return result;
    }
    
    /**
     * Deletes any existing UUID row before inserting, so only one such row remains. It returns
     * false when the insert yields no URI or throws.
     */
    private static boolean saveUUIDToSetting(final Context context, final String UUID) {
        MyLog.logD("UUID", "saveUUIDToSetting");
        boolean ret = true;
        try {
            ContentResolver resolver = context.getContentResolver();
            resolver.delete(Settings.System.CONTENT_URI,"name=?", new String[]{"UUID"});
            
            ContentValues vals = new ContentValues();
            vals.put("name", "UUID");
            vals.put("value", UUID);
            Uri uri = resolver.insert(Settings.System.CONTENT_URI, vals);
            // A returned URI with an empty authority also counts as failure.
            if (null == uri || uri.getAuthority().equals("")) {
                ret = false;
            }
        }catch (Exception e) {
            MyLog.log("UUID", "saveUUIDToSetting:" + e.getMessage());
            ret = false;
        }
        return ret;
    }
    
    /**
     * Scans the whole system settings table for the row named "UUID" and returns its value. It
     * gives null when no row matches or the query throws. The finally block closes the cursor even
     * on the early return.
     */
    private static String getUUIDFromSettings(final Context context) {
        String result = null;
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            
            cursor = resolver.query(Settings.System.CONTENT_URI, null, null, null, null);
            cursor.moveToFirst();
            
            while (!cursor.isAfterLast()) {           
                int nameIndex = cursor.getColumnIndex(Settings.NameValueTable.NAME);
                String name = cursor.getString(nameIndex);
                if (name.equals("UUID")) {
                    int valueIndex = cursor.getColumnIndex("value");
                    return cursor.getString(valueIndex);
                }
                cursor.moveToNext();
            }
        }catch (Exception e) {
            MyLog.logD("UUID", "getUUIDFromSettings:" + e.getMessage());
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return result;
    }
    
    // mount points of fat/fuse storages, read from the output of "mount"
    private static String[] getOutStorageList() {
        // Lines mentioning secure or asec are skipped. For lines containing fat or fuse, the
        // second space-separated field is kept. "/dev/block/vold/8:1 /mnt/usb vfat rw" yields
        // "/mnt/usb", since "vfat" contains "fat". An empty result still splits into one empty
        // string.
        StringBuilder builder = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec("mount");
            InputStream inputStream = process.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line = null;
            while((line = bufferedReader.readLine()) != null) {
                if(line.contains("secure"))continue;
                if(line.contains("asec"))continue;
                
                if(line.contains("fat")) {
                    String columns[] = line.split(" ");
                    if(columns != null && columns.length > 1) {
                        builder.append(columns[1]);
                        builder.append("\n");
                    }
                }else if(line.contains("fuse")) {
                    String columns[] = line.split(" ");
                    if(columns != null && columns.length > 1) {
                        builder.append(columns[1]);
                        builder.append("\n");
                    }
                }
            }
            bufferedReader.close();
            process.destroy();
        }catch (FileNotFoundException e) {
            MyLog.logD("UUID", "getOutStorageList exception:" + e.getMessage());
        }catch (IOException e) {
            MyLog.logD("UUID", "getOutStorageList exception:" + e.getMessage());
        }
        
        return builder.toString().split("\n");
    }
    
    /**
     * Saving runs on a new thread, so the server callback returns without waiting for the writes
     * to settings and storage. The channel list upload starts only after the save completes.
     */
    private static void processUUID(final String uuid) {
        new Thread(new Runnable(){

            @Override
            public void run() {
                MyLog.logD("UUID", "get UUID from sever:" + uuid);
                saveUUID(gContext, uuid);
                new UploadChannelManager(gContext).uploadChannellistTOCloud();
            }
            
        }).start();
    }
    
    /**
     * Copies a UUID already held in preferences to settings and external storage, then sets
     * IsSaveAll; it does nothing if gContext is still null. Unlike saveUUID, it is not
     * synchronized and does not rewrite the preferences value.
     */
    private static void saveUUIDInThread(final String uuid) {
    	
        new Thread(new Runnable(){
            @Override
            public void run() {
                if(gContext == null){
                	return;
                }
                MyLog.logD("UUID", "savaUUIDInThread:" + uuid);
                saveUUIDToSetting(gContext, uuid);
                
                String saveRoot = null;
                boolean sdCardExist = Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED);  
                if(sdCardExist) {
                    saveRoot = Environment.getExternalStorageDirectory().toString();
                    saveUUIDToExternal(saveRoot, uuid);
                }  
                    
                String storageList[] = getOutStorageList();
                for (int i = 0; i < storageList.length; i++) {
                    saveRoot = storageList[i];
                    if (!TextUtils.isEmpty(saveRoot)){
                        saveUUIDToExternal(saveRoot, uuid);
                    }
                }
                
                SharedPreferences preSP = gContext.getSharedPreferences("UUID", Context.MODE_WORLD_READABLE + Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editorSP = preSP.edit();
                editorSP.putBoolean(IS_SAVE_ALL, true);
                editorSP.commit();
        }

	}).start();
	}
    

    /**
     * Reads the channel meta-data key. A value declared as a number is not returned by getString,
     * so it falls back to getInt: 12 gives "12", and an absent key gives "0".
     */
    public static String getChannel(Context context){
    	PackageManager pkgmanager = context.getPackageManager();
    	String channel = "";
	    try{
		    ApplicationInfo info = pkgmanager.getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
		    Bundle b = info.metaData;
		    channel = b.getString("IFLYTEK_CHANNEL");
		    if (channel == null){
		    	channel = String.valueOf(b.getInt("IFLYTEK_CHANNEL"));
		    }
		
		    if (null == channel)  
		    	channel="";
		    MyLog.logD("CHANNEL","current channel is : " + channel);
	    }catch(PackageManager.NameNotFoundException e){
	    	channel="";
	    }
	      return channel;
    }


	/**
	 * Looks up server_url in another package's server_cfg preferences and rebuilds REC_INIT_PARA
	 * around it when non-empty; otherwise REC_INIT_PARA is unchanged. If that package is missing,
	 * nothing is touched. Call this before getManifest, which reads REC_INIT_PARA.
	 */
	public static void setServerUrl(final Context context) {

        Context contextSet = null;
        try {
            contextSet = context.createPackageContext("com.iflytek.serverset", Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {

        }

        SharedPreferences mPrference = null;
        if (contextSet != null) {
            Log.v(TAG, "contextSet != null");
            mPrference = contextSet.getSharedPreferences("server_cfg", Context.MODE_PRIVATE);
        }

        if (mPrference != null) {
            String serverUrl = mPrference.getString("server_url", "");
            Log.v(TAG, "serverUrl:" + serverUrl);
            if (!TextUtils.isEmpty(serverUrl)) {
                REC_INIT_PARA= "server_url=" + serverUrl
                        + ",appid=" + APPID
                        + ",output=1,cfg_file=/mnt/sda/sda1/msc.cfg";
                Log.v(TAG, "not empty REC_INIT_PARA:" + REC_INIT_PARA);
            } else {
                Log.v(TAG, "empty REC_INIT_PARA:" + REC_INIT_PARA);
            }
        }

    }


}

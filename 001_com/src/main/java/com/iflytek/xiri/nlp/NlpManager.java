/*
 * Routes one parsed speech-understanding result, held as a DOM Document with result, focus, object
 * and rawtext elements, to the component that should act on it. After any pending weather
 * follow-up, process offers the document to three locally built handlers in weight order. It then
 * asks Utility.getMspkResult to choose between the cloud result and open-phrase matches from the
 * current scene, the top app's scene data and every installed app. A local winner is sent here as
 * an Intent; a cloud winner is routed by focus through processClassMap in getHandlerClassFromDoc.
 * initSceneData must run before process, since it builds the scene data and those three handlers.
 * nlpProcess, startGlobleIntent and startGlobleSceneIntent turn a command key into a service start
 * or plugin call, and first ask for exit confirmation through IExitTips when getSceneStatus is
 * positive.
 */
package com.iflytek.xiri.nlp;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.xiri.Constants;
import com.iflytek.xiri.Utility;
import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.app.manager.MultiSelectManager;
import com.iflytek.xiri.app.manager.TVBackManager;
import com.iflytek.xiri.app.manager.TVManager;
import com.iflytek.xiri.app.manager.TopActivityManager;
import com.iflytek.xiri.app.scanner.FuzzyAppLocalScanner;
import com.iflytek.xiri.app.scanner.FuzzyAppScanner;
import com.iflytek.xiri.app.scanner.FuzzyGlobalData;
import com.iflytek.xiri.app.scanner.FuzzyGlobalSceneData;
import com.iflytek.xiri.app.scanner.FuzzyLocalData;
import com.iflytek.xiri.custom.IExitTips;
import com.iflytek.xiri.utility.Collector;
import com.iflytek.xiri.utility.MyLog;
import com.iflytek.xiri.utility.XiriUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One shared instance holds the scene state for every caller, so initSceneData, setWeatherScene
 * and clearWeatherScene change what every later process call sees.
 */
public class NlpManager {

    /**
     * Tag used by the focus-routing logs in process and getHandlerClassFromDoc, kept apart from
     * TAG so those lines can be filtered together.
     */
    private static final String LOG_TAG_TMP = "LOG_FOR_TEST";
    private static final String TAG = NlpManager.class.getSimpleName();
    /**
     * mRawtext, mScene and mCloudWord are rebuilt on each initSceneData call and stay null until
     * the first one; process skips null entries when it walks its handler list.
     */
    private RawText mRawtext;
    private Scene mScene;
    /**
     * Rebuilt on every process call with the three local handlers. It may be replaced by the
     * reordered list from getOrderedList, so always read it after that call.
     */
    private List<Xiri.NLPHandler> allNlpHandlers = new ArrayList<Xiri.NLPHandler>();
    /**
     * Parsed scene description from initSceneData. It is null when the scene text fails to parse,
     * and every reader checks it before use.
     */
    private FuzzyLocalData mSceneData;
    private Context mContext;
    /**
     * Target package for scene broadcasts; the matching token below is sent as the "_objhash"
     * extra with those broadcasts.
     */
    private String mPackageNameFromScene;
    private String mTokenFromScene;
    private GlobalFuzzyWord mCloudWord;
    /**
     * isGlobleXml scans these keycodes in insertion order and the first one found in the xml
     * decides the result, so the order of the adds in the constructor matters.
     */
    private ArrayList<String> mKeyCodeList;
    // 存放关键码和def的map
    private HashMap<String, String> mKeyCodeSlotMap = new HashMap<String, String>();
    // 回到原来的场景
    private HashMap<String, String> mFocusSceneMap = new HashMap<String, String>();
	// 原来说的词
    private HashMap<String, String> mFocusRawMap = new HashMap<String, String>();
    /**
     * Request document saved by setWeatherScene and passed unchanged to Weather.begin for each
     * weather follow-up; reset to null by clearWeatherScene.
     */
    private Document mRequestDoc = null;

    /**
     * While true, process sends each new document to isWeatherCmd before any other handler. The
     * first document it cannot treat as a weather follow-up ends the state.
     */
    private boolean mIsWeatherScene;

    /**
     * City and dates of the last weather request. A follow-up that changes only the city reuses
     * the stored date, and one that changes only the date reuses the stored city.
     */
    private String mWeatherCity;
    private String mWeatherDate;
    private String mWeatherDateorg;

    /**
     * Defs that nlpProcess sends to the scene owner when the scene declares them. The second list
     * leaves out "$P(_PLAY)" and keeps those defs out of the app-routing branches.
     */
    private List<String> sceneDefList = new ArrayList<String>();
    private List<String> sceneDefListNew = new ArrayList<String>();
    
    private List<String> globalDefList = new ArrayList<String>();

    /**
     * Handler class to boost amount. It is filled by getOrderedList and never cleared, so a class
     * boosted for one scene keeps its boost in later calls.
     */
    private HashMap<Class, Integer> classBoostMap = new HashMap<Class, Integer>();

    /**
     * Scene def to handler class. Map here is this package's handler class, not java.util.Map,
     * which is not imported.
     */
    private HashMap<String, Class> defHashMap = new HashMap<String, Class>();

    /**
     * Weights kept at the same index as allNlpHandlers. process appends them and clears them once
     * ordering is done, so each call starts from an empty list.
     */
    private List<Integer> countList = new ArrayList<Integer>();
    
    /**
     * Action for intents started as a service (or handed to a plugin) in a third-party app.
     */
    public static final String FUZZY_APP_SERVICE_ACTION = "com.iflytek.xiri2.app.NOTIFY";

    /**
     * Action for intents broadcast to the package that supplied the current scene.
     */
    public static final String FUZZY_SCENE_SERVICE_ACTION = "com.iflytek.xiri2.scenes.EXECUTE";

    private static NlpManager mNlpManager;

    private ActivityManager mActivityManager;

    /**
     * Lazily creates the singleton. The first Context given is kept, and later calls return the
     * same instance whatever Context they pass.
     */
    public static NlpManager getInstance(Context context) {
        if (mNlpManager == null) {
            mNlpManager = new NlpManager(context);
        }
        return mNlpManager;
    }

    /**
     * Maps the focus text of a cloud result to the handler for it. There is one instance per
     * focus, reused for every request, and several branches below look up entries without a null
     * check.
     */
    private HashMap<String, Xiri.NLPHandler> processClassMap = new HashMap<String, Xiri.NLPHandler>();

    /**
     * Builds all lookup tables once. Handler constructors receive the same Context that the
     * singleton keeps.
     */
    private NlpManager(Context context) {
        mContext = context;
        mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        mKeyCodeList = new ArrayList<String>();
        // Both scanners are initialised here before any lookup through getInstance, because
        // nlpProcess, getAppToProcessFocus and mspkSceneGlobleXml read their data.
        FuzzyAppScanner.getInstance(context).init();
        FuzzyAppLocalScanner.getInstance(context).init();

        // Defs whose handler class gets a boost in getOrderedList; several defs can share one
        // class, such as the four that map to Command.
        defHashMap.put("$P(_MUSIC)", Music.class);
        defHashMap.put("$P(_KTV)", Music.class);
        defHashMap.put("$P(_PAGE)", Command.class);
        defHashMap.put("$P(_VIDEO)", Command.class);
        defHashMap.put("$P(_PLAY)", Command.class);
        defHashMap.put("$P(_PLAYRECORD)", Command.class);
        defHashMap.put("$P(_FLIGHT)", Flight.class);
        defHashMap.put("$P(_TRAIN)", Train.class);
        defHashMap.put("$P(_MAP)", Map.class);
        defHashMap.put("$P(_WEATHER)", Weather.class);
        defHashMap.put("$P(_STOCK)", Stock.class);
        defHashMap.put("$P(_MEMO)", Memo.class);
        defHashMap.put("$P(_EPG)", Epg.class);
        defHashMap.put("$P(_AIRCONTROL)", Command.class);
        defHashMap.put("$P(_FANCONTROL)", Command.class);

        sceneDefList.add("$P(_PLAY)");
        sceneDefList.add("$P(_PAGE)");
        sceneDefList.add("$P(_EPISODE)");
        sceneDefList.add("$P(_SELECT)");
        sceneDefListNew.add("$P(_PAGE)");
        sceneDefListNew.add("$P(_EPISODE)");
        sceneDefListNew.add("$P(_SELECT)");
        globalDefList.add("$P(_MUSIC)");
        globalDefList.add("$P(_KTV)");
        globalDefList.add("$P(_FLIGHT)");
        globalDefList.add("$P(_TRAIN)");
        globalDefList.add("$P(_SEARCH)");
        globalDefList.add("$P(_CHAT");
        globalDefList.add("$P(_MAP)");
        globalDefList.add("$P(_WEATHER)");
        globalDefList.add("$P(_STOCK)");
        globalDefList.add("$P(_MEMO)");
        globalDefList.add("$P(_EPG)");
        globalDefList.add("$P(_AIRCONTROL)");
        globalDefList.add("$P(_FANCONTROL)");

        // Each keycode is paired with the scene def that would handle it. isGlobleXml uses the
        // pair to ask whether the current scene declares that def.
        mKeyCodeList.add("KON00008");
        mKeyCodeSlotMap.put("KON00008", "$P(_PLAY)");

        mKeyCodeList.add("KON00009");
        mKeyCodeSlotMap.put("KON00009", "$P(_PLAY)");

        mKeyCodeList.add("KON00010");
        mKeyCodeSlotMap.put("KON00010", "$P(_PLAY)");
        
        mKeyCodeList.add("KON00093");
        mKeyCodeSlotMap.put("KON00093", "$P(_PLAY)");
        
        mKeyCodeList.add("KON00113");
        mKeyCodeSlotMap.put("KON00113", "$P(_PLAY)");

        mKeyCodeList.add("KON00106");
        mKeyCodeSlotMap.put("KON00106", "$P(_PLAY)");
        mKeyCodeList.add("KON00108");
        mKeyCodeSlotMap.put("KON00108", "$P(_PLAY)");

        mKeyCodeList.add("KON00011");
        mKeyCodeSlotMap.put("KON00011", "$P(_PLAY)");

        mKeyCodeList.add("KON00013");
        mKeyCodeSlotMap.put("KON00013", "$P(_PAGE)");

        mKeyCodeList.add("KON00012");
        mKeyCodeSlotMap.put("KON00012", "$P(_PAGE)");

        mKeyCodeList.add("KON00014");
        mKeyCodeSlotMap.put("KON00014", "$P(_PAGE)");

        mKeyCodeList.add("KON00091");
        mKeyCodeSlotMap.put("KON00091", "$P(_EPISODE)");

        mKeyCodeList.add("KON00092");
        mKeyCodeSlotMap.put("KON00092", "$P(_EPISODE)");

        mKeyCodeList.add("KON00111");
        mKeyCodeSlotMap.put("KON00111", "$P(_EPISODE)");

        mKeyCodeList.add("KON00114");
        mKeyCodeSlotMap.put("KON00114", "$P(_EPISODE)");

        mKeyCodeList.add("KON00086");
        mKeyCodeSlotMap.put("KON00086", "$P(_EPISODE)");
        
        mKeyCodeList.add("KON00241");
        mKeyCodeSlotMap.put("KON00241", "$P(_EPISODE)");

        // Focus names here must match the focus text the cloud returns, because
        // getHandlerClassFromDoc looks handlers up by that exact string.
        processClassMap.put("cmd", new Command(mContext));
        processClassMap.put("match", new Match(mContext));
        processClassMap.put("tvchannel", new TVChannel(mContext));
        processClassMap.put("epg", new Epg(mContext));
        processClassMap.put("video", new Video(mContext));
        processClassMap.put("cinemas", new Cinemas(mContext));
        processClassMap.put("weather", new Weather(mContext));
        processClassMap.put("stock", new Stock(mContext));
        processClassMap.put("train", new Train(mContext));
        processClassMap.put("flight", new Flight(mContext));
        processClassMap.put("schedule", new Memo(mContext));
        //添加app,website,dialog
        processClassMap.put("app", new AppLauncher(mContext));
        processClassMap.put("website", new OpenWebsite(mContext));
        processClassMap.put("merchandise", new Merchandise(mContext));
        processClassMap.put("other", new Search(mContext));
        processClassMap.put("dialog", new Dialog(mContext));
        
        processClassMap.put("air_control",new AirControl(mContext));
        processClassMap.put("map",new Map(mContext));
        processClassMap.put("music", new Music(mContext));

        // Translates scene focus tags from scene data or the hal pre-scene into the focus names
        // used as processClassMap keys; an unknown tag yields null.
        mFocusSceneMap.put("_VIDEO", "video");
        mFocusSceneMap.put("_MUSIC", "music");
        mFocusSceneMap.put("_WEATHER", "weather");
        mFocusSceneMap.put("_STOCK", "stock");
        mFocusSceneMap.put("_APP", "app");
        mFocusSceneMap.put("_WEBSITE", "website");
        mFocusSceneMap.put("_APPSTORE", "appstore");
        mFocusSceneMap.put("_MAHJONG", "mahjong");
        mFocusSceneMap.put("_DOUDIZHU", "doudizhu");

        mFocusRawMap.put("video", "影视");
        mFocusRawMap.put("music", "音乐");
        mFocusRawMap.put("weather", "天气");
        mFocusRawMap.put("stock", "股票");
        mFocusRawMap.put("app", "应用");
        mFocusRawMap.put("website", "网站");
        mFocusRawMap.put("tvchannel", "电视");
        
    }

    /**
     * Sets up per-scene state. Any exception while parsing or preparing scenetext, a null string
     * included, leaves mSceneData null, and the three local handlers are still rebuilt.
     */
    public void initSceneData(String scenetext, String packagenamefromscene, String tokenFromScene) {
        Log.d(TAG,"NlpManager initSceneData " + scenetext + " packagenamefromscene "+ packagenamefromscene+" tokenfromScene "+tokenFromScene);
        mPackageNameFromScene = packagenamefromscene;
        mTokenFromScene = tokenFromScene;
        try {
            // changeToFuzzyList runs inside the try as well, so a failure there also discards the
            // whole scene rather than keeping a half-prepared one.
            mSceneData = new FuzzyLocalData(scenetext);
            if (mSceneData != null) {
                mSceneData.changeToFuzzyList();
            }
        } catch (Exception e) {
            mSceneData = null;
        }
        // Scene is built even when mSceneData is null, so it receives whatever the parse left
        // behind.
        mScene = new Scene(mContext, mSceneData, mPackageNameFromScene, mTokenFromScene);
        mRawtext = new RawText(mContext);
        mCloudWord = new GlobalFuzzyWord(mContext);

    }

    /**
     * Requires countList to hold one weight per entry of raw_allNlpHandlers, at the same index.
     * classBoostMap is a field, so the boosts recorded here stay in it across calls. Each def found
     * in defHashMap records a boost of 10 for its handler class. The handlers are returned highest
     * weight first.
     */
    public List<Xiri.NLPHandler> getOrderedList(List<String> defList,
                                                List<Xiri.NLPHandler> raw_allNlpHandlers) {

        // Every def the scene declares that is listed in defHashMap records a boost of 10 for its
        // handler class; a def listed twice gives the same boost once.
        for (int i = 0; i < defList.size(); i++) {
            if (defHashMap.containsKey(defList.get(i))) {
                classBoostMap.put(defHashMap.get(defList.get(i)), 10);
            }
        }

        System.out.println("here hashmap is  " + classBoostMap.toString());
        System.out.println("原本的countlist " + countList.toString());

        // Adds the stored boost to the weight at the same index as each handler whose exact
        // runtime class has one; subclasses do not match.
        for (int j = 0; j < raw_allNlpHandlers.size(); j++) {
            if (classBoostMap.containsKey(raw_allNlpHandlers.get(j).getClass())) {
                countList.set(j, countList.get(j) + classBoostMap.get(raw_allNlpHandlers.get(j).getClass()));
            }
        }

        System.out.println("新的countlist is " + countList.toString());

        List<Xiri.NLPHandler> now_all_nlphandlers = new ArrayList<Xiri.NLPHandler>();

        System.out.println("原本的nlphandler排序 " + raw_allNlpHandlers.toString());
        // Copies the weights before sorting so that each sorted weight can be traced back to the
        // handler that owned it.
        List<Integer> rawCountList = new ArrayList<Integer>(countList);
        // Sorts countList itself in descending order, so afterwards the field no longer lines up
        // with raw_allNlpHandlers.
        Collections.sort(countList, Collections.reverseOrder());

        // For each sorted weight, indexOf finds the first original position holding that value.
        // For example, weights 150, 100, 160 sort to 160, 150, 100 and give handlers 3, 1, 2.
        for (int i = 0; i < countList.size(); i++) {
            int index = rawCountList.indexOf(countList.get(i));
            now_all_nlphandlers.add(raw_allNlpHandlers.get(index));
        }

        System.out.println("新的nlphandler 排序" + now_all_nlphandlers.toString());

        return now_all_nlphandlers;
    }

    public boolean process(Document doc) {
    	Log.d(TAG, "NlpManager " + (mSceneData == null ? " mSceneData is null " : " mSceneData is not null"));
        // Handlers and weights are appended in pairs, 150 for raw text, 100 for the scene and 50
        // for the cloud fuzzy word, so with no boost the order is raw text, scene, cloud word.
        allNlpHandlers.clear();
        // 先直接执行这三个类
        // rawText fuzzyword scene
        countList.add(150);
        allNlpHandlers.add(mRawtext);
        countList.add(100);
        allNlpHandlers.add(mScene);
        countList.add(50);
        allNlpHandlers.add(mCloudWord);
        // Reordering is needed only when the scene declares defs; otherwise the fixed order above
        // is used as is.
        if (mSceneData != null && mSceneData.getmDefList() != null && mSceneData.getmDefList().size() > 0) {
            allNlpHandlers = getOrderedList(mSceneData.getmDefList(), allNlpHandlers);
        }
        // Cleared here on every path so that the next call's appends start again at index 0.
        countList.clear();
        // 天气场景下，先尝试按天气的追问处理，处理不了就退出天气场景
        if (mIsWeatherScene) {
            // A handled follow-up ends processing. Otherwise the weather state is dropped before
            // the normal chain runs, so the same document still gets a full chance.
            if (isWeatherCmd(doc)) {
                return true;
            } else {
                clearWeatherScene();
            }
        }

        // 本地能解决的case,直接处理,跳出循环
        for (int i = 0; i < allNlpHandlers.size(); i++) {
            // Handlers are tried in list order; the first whose begin returns true ends the
            // request, and null entries are skipped.
            Log.d(TAG, "allNlpHandlers size is " + allNlpHandlers.size() + " i is " + i);
            if (allNlpHandlers.get(i) != null && allNlpHandlers.get(i).begin(doc)) {
                System.out.println(allNlpHandlers.get(i).toString() + " process the doc");
                return true;
            }
        }
        
        // True means the cloud xml won or no local candidate could be chosen. False means a local
        // open-phrase winner has already been dispatched inside mspkSceneGlobleXml.
        boolean isContinue = mspkSceneGlobleXml(doc);

        // 表示场景和xml的竞争中，云端获胜了
        if (isContinue) {
            MyLog.logD("MHPP","NlpManager:云端获胜了");
            // The scene focus stays "" without scene data, and becomes null when the scene's focus
            // tag is not in mFocusSceneMap; either way it matches no focus in the lists check.
            String sceneFocus = "";
            if (mSceneData != null) {
            	Log.d(LOG_TAG_TMP, "场景不为空");
                sceneFocus = mFocusSceneMap.get(mSceneData.getmSceneFocus());
                Log.d(LOG_TAG_TMP, "sceneFocus is " + sceneFocus);
            }
            return getHandlerClassFromDoc(doc, sceneFocus);
        }

        // A local winner was dispatched, so the request counts as handled.
        return true;
    }

    // 不同的focus有不同的处理流程
    private boolean getHandlerClassFromDoc(Document doc, String scenefocus) {
    	
        // 先直接处理focus 可能有两个，如果有两个的话，直接对比属于哪一类
        List<String> lists = getFocusStringsFromDoc(doc);
        // Holds one entry per result element that has a focus, in document order with duplicates
        // kept. The branches below choose a handler from it: a single focus goes straight to its
        // handler, and several go through cmd, app, scene, global and hal checks before a fallback
        // chain.
        Log.d(LOG_TAG_TMP, "lists is " + lists.toString());

        boolean is_done = false;

        // 正常情况下focus只有一个吧 先只处理一个，如果多的话处理多个
        if (lists.size() == 1) {
            // With one focus, its handler's answer is the final result, and a focus with no
            // handler gives false.
            String focus = lists.get(0);
            // 如果可以直接处理
            if (processClassMap.containsKey(focus)) {
                Log.d(LOG_TAG_TMP, "focus " + focus + " 可以直接处理");
                is_done = processClassMap.get(focus).begin(doc);
            } else {
                Log.d(LOG_TAG_TMP, "focus " + focus + "不可以直接处理");
                is_done = false;
            }
        } else if (lists.size() == 0) {
            // No focus at all means nothing can route the document.
            is_done = false;
        } else {
            // 是从cmd开始处理还是从scene开始处理,要是按照原始的处理来的话，肯定从cmd开始
            if (lists.contains("cmd")) {
                // getKeycodeFromDoc returns "" rather than null, so the equals chain below cannot
                // throw. This keycode list is written out here and is not mKeyCodeList.
                String keycode = getKeycodeFromDoc(doc);
                Log.d(LOG_TAG_TMP, "The keycode is " + keycode);
                if (keycode.equals("KON00008") || keycode.equals("KON00009") || keycode.equals("KON00010") || keycode.equals("KON00093") || keycode.equals("KON00113") ||keycode.equals("KON00106") || keycode.equals("KON00108")
                        || keycode.equals("KON00011")|| keycode.equals("KON00013") || keycode.equals("KON00012") || keycode.equals("KON00014")|| keycode.equals("KON00092")
                        || keycode.equals("KON00091") || keycode.equals("KON00086") ||keycode.equals("KON00128") ||keycode.equals("KON00133")) {
                    is_done = processClassMap.get("cmd").begin(doc);
                    if (is_done == true) {
                        return is_done;
                    }
                }
            }
            // The app handler gets the first chance whenever app is among the focuses; only its
            // failure leads to the narrowing below.
            if(lists.contains("app")){
                MyLog.logD("LOG_FOR_TEST","如果包含了app,那么走app逻辑");
                boolean isOk = processClassMap.get("app").begin(doc);
                if(isOk){
                    return true;
                }
                // 如果是多关键字匹配的情况，有list命令，或者list词 ，总之获取分类列表就按关键字分类（所有app）来
                AppDocInfo appDocInfo = getAppNameFromDoc(doc);
                // The app focus is dropped unless the app's name source is "list". A null
                // AppDocInfo (no app result with an object) keeps it in the list.
                if (appDocInfo != null) {
                    if (!"list".equals(appDocInfo.mNameSrc)) {
                        lists.remove("app");
                    }
                }
                
                // If removing app leaves one focus, that focus's handler decides and its result is
                // returned even when false.
                if(lists.size()==1){
                    String focus = lists.get(0);
                    if (processClassMap.containsKey(focus)) {
                        MyLog.logD("LOG_FOR_TEST", "focus " + focus + " 可以直接处理");
                        is_done = processClassMap.get(focus).begin(doc);
                        return is_done;
                    }
                }
            }

            // 这边需要注意，其实有场景的情况下，这个一定不为空，本地场景一定能处理的话，就不要进入这个流程
            if (lists.contains(scenefocus) && processClassMap.containsKey(scenefocus)) {
                Log.d(LOG_TAG_TMP, "场景focus " + scenefocus + " 可以直接处理");
                is_done = processClassMap.get(scenefocus).begin(doc);
                // 需要将这个返回值返回
            } else {
                Log.d(LOG_TAG_TMP, "场景focus " + scenefocus + " 不可以直接处理");
                // 如果场景处理不了，这里才到了全局
                // 先判断走不走全局，需要判断离线场景和在线场景，如果都不存在场景再走全局，走当前包名的专属处理
                String packageName = TopActivityManager.getInstance(mContext).getTopActivityPkgName();
                FuzzyGlobalData fuzzyGlobleData = FuzzyAppScanner.getInstance(mContext).getFuzzyGlobleData(packageName);
                String globleFocus = "";
                if (fuzzyGlobleData != null) {
                    globleFocus = mFocusSceneMap.get(fuzzyGlobleData.getmPreScene(mContext));
                    if(globleFocus == null){
                        globleFocus = "";
                    }
                }
                Log.d(LOG_TAG_TMP, "全局focus " + globleFocus);
                
                // Live TV and playback checks run only when the top app declares a known
                // pre-scene.
                if (!globleFocus.isEmpty()) {
                    Log.d(LOG_TAG_TMP, "全局focus不为空");

                    // In live or playback TV, cmd with KON00129 returns at once; otherwise
                    // tvchannel is tried and then epg, whose answer is final.
                    if (TVManager.isLiveStatus()  || TVBackManager.isTVBackStatus()) {
                        if (lists.contains("cmd")) {
                            String keycode = getKeycodeFromDoc(doc);
                            if ("KON00129"
                                    .equals(keycode)) {
                                return processClassMap.get("cmd")
                                        .begin(doc);
                            }
                        }

                        if (lists.contains("tvchannel")) {
                            Log.d(LOG_TAG_TMP, "其他情况tvchannel处理");
                            is_done = processClassMap.get("tvchannel").begin(doc);
                            if (is_done == true) {
                                return is_done;
                            }
                        }

                        if (lists.contains("epg")) {
                            return processClassMap.get("epg").begin(doc);
                        }
                    }

                    // The global focus decides only when the cloud also produced it; a missing
                    // handler gives false rather than moving on.
                    if (lists.contains(globleFocus)) {
                        Log.d(LOG_TAG_TMP, "全局focus不为空可以直接处理");
                        Xiri.NLPHandler nlpHandler = processClassMap.get(globleFocus);
                        if (nlpHandler != null) {
                            return nlpHandler.begin(doc);
                        } else {
                            return false;
                        }
                    }
                }

                // Constants.getPreScene is expected to return non-null here, since isEmpty is
                // called on it directly.
                String scene = Constants.getPreScene(mContext);
                Log.d(LOG_TAG_TMP, "hal focus "+scene);
                
                // With no scene, no global pre-scene and no hal scene, the handlers run in order
                // cmd (only KON00129 or KON00104), tvchannel, epg, match, then video, each
                // stopping on success.
                if (scene.isEmpty()) {
                    // 也就是说场景 全局场景 hal场景全为空,这个时候才执行xml里面直接点击来的任务，即cmd 和interrupt
                    // 如果存在直接处理
                    if (lists.contains("cmd")) {
                        String keycode = getKeycodeFromDoc(doc);
                        if ("KON00129".equals(keycode)
                                || "KON00104".equals(keycode)) {
                            Log.d(LOG_TAG_TMP, "其他情况cmd处理");
                            is_done = processClassMap.get("cmd")
                                    .begin(doc);
                            if (is_done) {
                                return is_done;
                            }
                        }
                    }

                    if (lists.contains("tvchannel")) {
                        Log.d(LOG_TAG_TMP, "其他情况tvchannel处理");
                        is_done = processClassMap.get("tvchannel").begin(
                                doc);
                        if (is_done == true) {
                            return is_done;
                        }
                    }

                    if (lists.contains("epg")) {
                        Log.d(LOG_TAG_TMP, "其他情况epg处理");
                        is_done = processClassMap.get("epg").begin(doc);
                        if (is_done == true) {
                            return is_done;
                        }
                    }

                    if (lists.contains("match")) {
                        Log.d(LOG_TAG_TMP, "其他情况match处理");
                        is_done = processClassMap.get("match").begin(doc);
                        if (is_done == true) {
                            return is_done;
                        }
                    }
                    // processClassMap always holds video, since the constructor adds it and
                    // nothing removes it, so video is always tried last in this branch.
                    if (processClassMap.containsKey("video")) {
                        Log.d(LOG_TAG_TMP, "其他情况video处理");
                        is_done = processClassMap.get("video").begin(doc);
                        if (is_done == true) {
                            return is_done;
                        }
                    }

                } else if (lists.contains(mFocusSceneMap.get(scene)) && processClassMap.containsKey(mFocusSceneMap.get(scene))) {
                    // When the hal scene maps to a focus the cloud produced, that handler's answer
                    // is final.
                    Log.d(LOG_TAG_TMP, "hal focus 可以直接处理");
                    if(!"weather".equals(mFocusSceneMap.get(scene))){
                    }
                    return processClassMap.get(mFocusSceneMap.get(scene)).begin(doc);
                }

                // 对于其他情况有：
                // 如果没有 且页面不存在直接处理集合中 ,那么拦截用户的需求，cmd，tvchannel，epg，match，schedule 依次调用
                if (lists.contains("cmd")) {
                    Log.d(LOG_TAG_TMP, "其他情况cmd处理");
                    is_done = processClassMap.get("cmd").begin(doc);
                    if (is_done) {
                        return is_done;
                    }
                }
                if (lists.contains("tvchannel")) {
                    Log.d(LOG_TAG_TMP, "其他情况tvchannel处理");
                    is_done = processClassMap.get("tvchannel").begin(doc);
                    if (is_done == true) {
                        return is_done;
                    }
                }
                if (lists.contains("epg")) {
                    Log.d(LOG_TAG_TMP, "其他情况epg处理");
                    is_done = processClassMap.get("epg").begin(doc);
                    if (is_done == true) {
                        return is_done;
                    }
                }

                if (lists.contains("match")) {
                    Log.d(LOG_TAG_TMP, "其他情况match处理");
                    is_done = processClassMap.get("match").begin(doc);
                    if (is_done == true) {
                        return is_done;
                    }
                }
                if(lists.contains("schedule")){
                	Log.d(LOG_TAG_TMP, "其他情况schedule处理");
                    is_done = processClassMap.get("schedule").begin(doc);
                    if (is_done) {
                        return is_done;
                    }
                }
                //如果含有app,那么进行另外的处理
                boolean isContainApp = false;
                // Tells ConvertUtil.getOtherTip that app was among the focuses so it can shape its
                // tip.
                if(lists.contains("app")){
                    isContainApp = true;
                }
                
                Log.d(LOG_TAG_TMP, "如果其他都不可以的话。。保险起见这儿加了个反馈");
                // A non-empty tip is shown as a "您可以这么说" feedback, logged under "multi_focus", and
                // counts as handled. Only when no tip exists is video tried as the final fallback.
                String otherTip = ConvertUtil.getOtherTip(doc,"",isContainApp);
                if(XiriUtil.isNotEmpty(otherTip)){
                    Xiri.getInstance().feedback("您可以这么说："+"\n"+otherTip,3);
                    Collector.getInstance(mContext).uploadNlpInfo("multi_focus", "global", null, null, null);
                    is_done = true;
                }else{
                    if (processClassMap.containsKey("video")) {
                        Log.d(LOG_TAG_TMP, "其他情况video处理");
                        is_done = processClassMap.get("video").begin(doc);
                        if (is_done == true) {
                            return is_done;
                        }
                    }
                    is_done = false;
                }
            }
        }

        return is_done;
    }

    /**
     * Returns the first keycode under the object of the first result whose focus is exactly "cmd".
     * It returns "" when no such result, object or keycode exists, or when any exception is
     * thrown.
     */
    public String getKeycodeFromDoc(Document doc) {
        String keycode = "";
        String focus = "";

        try {
            NodeList resultNodeList = doc.getElementsByTagName("result");

            int len = resultNodeList.getLength();
            Element resultelement = null;

            // 一般是一个
            for (int i = 0; i < len; i++) {
                // Stops at the first cmd result. The toLowerCase check below matches only when
                // this loop found one, because focus otherwise stays "".
                resultelement = (Element) resultNodeList.item(i);
                if (resultelement.getElementsByTagName("focus").getLength() > 0) {
                    if ("cmd".equals(resultelement.getElementsByTagName("focus").item(0)
                            .getTextContent())) {
                        focus = resultelement.getElementsByTagName("focus").item(0)
                                .getTextContent();
                        break;
                    }
                }
            }

            if (focus != null && "cmd".equals(focus.toLowerCase())
                    && resultelement.getElementsByTagName("object").getLength() > 0) {
                Element objelement = (Element) resultelement.getElementsByTagName("object").item(0);

                if (objelement.getElementsByTagName("keycode").getLength() > 0) {
                    keycode = ((Element) objelement.getElementsByTagName("keycode").item(0))
                            .getTextContent();
                }

                return keycode;
            }
        } catch (Exception e) {
            return keycode;
        }

        return keycode;
    }

    /**
     * Only the first focus of each result is read, so a result with several focus elements adds
     * one entry.
     */
    private List<String> getFocusStringsFromDoc(Document doc) {
        NodeList resultNodeList = doc.getElementsByTagName("result");
        List<String> tmpLists = new ArrayList<String>();
        for (int i = 0; i < resultNodeList.getLength(); i++) {
            Element resultelement = (Element) resultNodeList.item(i);
            if (resultelement.getElementsByTagName("focus").getLength() > 0) {
                String focus_string = resultelement.getElementsByTagName("focus").item(0)
                        .getTextContent();
                tmpLists.add(focus_string);
            }
        }

        return tmpLists;
    }

    /**
     * Sends the command key for a def category to whoever supports it. The order is: the scene
     * owner by broadcast, then a single supporting app by service or plugin, then a selector when
     * several apps qualify. It returns true whenever a branch was taken.
     */
    public boolean nlpProcess(final Intent intent, final String category) {

        // Never null; it may be empty, and its order follows the scanner's HashMap iteration.
        final List<String> packageName = getAppToProcessFocus(category);

        Log.d(TAG, "Package here is " + packageName);

        boolean isok = false;

        String key = "";

        // The scene branch needs live scene data that declares the def, and the def must be one of
        // the scene-only defs in sceneDefList.
        if (mSceneData != null && mSceneData.isContainDefList(category)
                && sceneDefList.contains(category)) {

            // The scene maps the def to its own command key, sent as "_command"; the talk id goes
            // in "_token" so the receiver can tie the reply to the current dialogue.
            key = mSceneData.getIdKeyHashMap().get(category);
            intent.putExtra("_command", key);
            if (!mSceneData.getSceneString().isEmpty()) {
                intent.putExtra("_scene", mSceneData.getSceneString());
            }
            intent.setAction(FUZZY_SCENE_SERVICE_ACTION);
            intent.setPackage(mPackageNameFromScene);
            intent.putExtra("_objhash", mTokenFromScene);
            intent.putExtra("_token", Xiri.getInstance().getTalkid());
            Log.d(TAG, "云端获胜场景处理");
            mContext.sendBroadcast(intent);
            Collector.getInstance(mContext).uploadNlpInfo(key, "scene", mPackageNameFromScene,
                    mSceneData.getSceneString(), Command.nlpParamsMap);
            Log.d("XiriScene", Uri.decode(intent.toURI()));
            isok = true;
        } else if (packageName.size() == 1 && !sceneDefListNew.contains(category)) {
            // Page, episode and select defs never go to apps, so without a matching scene they
            // fall through and return false.
            FuzzyGlobalData fuzzyGlobalData = FuzzyAppScanner.getInstance(mContext)
                    .getLocalDataFromPackageName(packageName.get(0));
            // getLocalDataFromPackageName is assumed to return data for every package that
            // getAppToProcessFocus reported.
            fuzzyGlobalData.changeToFuzzyList();

            key = fuzzyGlobalData.getIdKeyHashMap().get(category);
            Log.d(TAG, "接入应用处理 key is " + key);
            intent.putExtra("_command", key);
            intent.putExtra("_token", Xiri.getInstance().getTalkid());
            intent.setPackage(packageName.get(0));
            intent.setAction(FUZZY_APP_SERVICE_ACTION);

            // A positive scene status means the user is in a game, playback, live or back-TV
            // state. Dispatch then waits for the confirmation dialog, and wantExit(1000) is
            // requested at once.
            int sStatus = getSceneStatus();
            if (sStatus > 0) {
                IExitTips.OnClickCallBackListener listener = new IExitTips.OnClickCallBackListener() {

                    @Override
                    public void click(boolean doit) {
                        if (doit) {
                            boolean ishave = Xiri.getInstance().hasPlugin(packageName.get(0));
                            MyLog.logD("PLUGIN", "global plugin ishave:" + ishave);
                            if (ishave) {
                                MyLog.logD("PLUGIN", "global plugin:" + intent.toURI());
                                Xiri.getInstance().pluginOnExecute(packageName.get(0), intent);
                            } else {
                                mContext.startService(intent);
                            }
                            Log.d("XiriScene", Uri.decode(intent.toURI()));
                        }
                    }
                };
                // Only the game status (1) is flagged as a key event to the dialog listener.
                boolean isKeyEvent = (sStatus == 1 ? true : false);
                IExitTips.getInstance().getIExitTipsShowListener()
                        .onShow(
                                mContext,
                                NlpManager.getInstance(mContext).getExitTips(
                                        sStatus),
                                listener,
                                isKeyEvent);
                Xiri.getInstance().wantExit(1000);
            } else {
                // A registered plugin for the package takes the intent; otherwise it is started as
                // a service.
                boolean ishave = Xiri.getInstance().hasPlugin(packageName.get(0));
                MyLog.logD("PLUGIN", "global plugin ishave:" + ishave);
                if (ishave) {
                    MyLog.logD("PLUGIN", "global plugin:" + intent.toURI());
                    Xiri.getInstance().pluginOnExecute(packageName.get(0), intent);
                } else {
                    mContext.startService(intent);
                }
                Log.d("XiriScene", Uri.decode(intent.toURI()));

            }
            isok = true;
        } else if (packageName.size() > 1 && !sceneDefListNew.contains(category)) {
            // The stored default app is only logged here; choosing among the candidates is left to
            // MultiSelectManager.
            String defaultApp = MultiSelectManager.getInstance(mContext).getDefaultAppFromPreference(
                    category);
            Log.d("APPTEST", "packagename  " +defaultApp +  " package size " + packageName.size()+" categorty "+category);
            // Returns true as soon as the selector is shown; the intent is dispatched later from
            // onDo, while the other two callbacks do nothing.
            MultiSelectManager.getInstance(mContext).onMultiAppSelectViewShow(category,
                    new MultiSelectManager.IDOListener() {
                        @Override
                        public void onNothingSupport() {
                        }

                        @Override
                        public void onDo(final String packagename) {
                            // Repeats the single-app path for the chosen package, confirmation
                            // dialog included. The shared intent is filled in only when the user
                            // picks.
                            FuzzyGlobalData fuzzyGlobalData = FuzzyAppScanner.getInstance(
                                    mContext).getLocalDataFromPackageName(
                                    packagename);
                            fuzzyGlobalData.changeToFuzzyList();
                            final String key = fuzzyGlobalData.getIdKeyHashMap()
                                    .get(category);
                            Log.d(TAG, "接入应用处理 key is " + key);
                            intent.putExtra("_command", key);
                            intent.putExtra("_token", Xiri.getInstance().getTalkid());
                            intent.setPackage(packagename);
                            intent.setAction(FUZZY_APP_SERVICE_ACTION);

                            int sStatus = NlpManager.getInstance(mContext)
                                    .getSceneStatus();
                            if (sStatus > 0) {
                                IExitTips.OnClickCallBackListener listener = new IExitTips.OnClickCallBackListener() {

                                    @Override
                                    public void click(boolean doit) {
                                        if (doit) {
                                            boolean ishave = Xiri.getInstance()
                                                    .hasPlugin(
                                                            packagename);
                                            MyLog.logD("PLUGIN",
                                                    "global plugin ishave:"
                                                            + ishave);
                                            if (ishave) {
                                                MyLog.logD("PLUGIN",
                                                        "global plugin:"
                                                                + intent.toURI());
                                                Xiri.getInstance()
                                                        .pluginOnExecute(
                                                                packagename,
                                                                intent);
                                            } else {
                                                mContext.startService(intent);
                                            }
                                            Log.d("XiriScene", Uri.decode(intent.toURI()));
                                        }
                                    }
                                };
                                boolean isKeyEvent = (sStatus == 1 ? true : false);
                                IExitTips.getInstance().getIExitTipsShowListener()
                                        .onShow(
                                                mContext,
                                                NlpManager.getInstance(mContext)
                                                        .getExitTips(
                                                                sStatus),
                                                listener,
                                                isKeyEvent);
                                Xiri.getInstance().wantExit(1000);
                            } else {
                                boolean ishave = Xiri.getInstance().hasPlugin(packagename);
                                MyLog.logD("PLUGIN", "global plugin ishave:" + ishave);
                                if (ishave) {
                                    MyLog.logD("PLUGIN", "global plugin:" + intent.toURI());
                                    Xiri.getInstance().pluginOnExecute(packagename, intent);
                                } else {
                                    mContext.startService(intent);
                                }
                            }
                            Log.d("XiriScene", Uri.decode(intent.toURI()));
                        }

                        @Override
                        public void onArgusNotSupport(List<String> packages) {
                        }
                    }, null);
            isok = true;
        }

        return isok;
    }

    /**
     * Maps the pre-scene declared by the top activity's package to a focus name, and returns ""
     * when there is no data or no mapping.
     */
    public String getTopScene() {
        String packageName = TopActivityManager.getInstance(mContext).getTopActivityPkgName();
        FuzzyGlobalData fuzzyGlobleData = FuzzyAppScanner.getInstance(mContext).getFuzzyGlobleData(packageName);
        String globleFocus = "";
        if (fuzzyGlobleData != null) {
            globleFocus = mFocusSceneMap.get(fuzzyGlobleData.getmPreScene(mContext));
            if(globleFocus == null){
                globleFocus = "";
            }
        }
        return globleFocus;
    }
    
    /**
     * Variant of nlpProcess that takes scene data from ls_slot instead of the current scene. It
     * has no sceneDefList filter, no confirmation dialog and no plugin check, and the app branch
     * uses the first package only.
     */
    public boolean cloud_scene_app(final Intent intent, final String category, String ls_slot) {
        final List<String> packageName = getAppToProcessFocus(category);
        // 服务端获胜了怎么办，如果读得过来，先处理场景，读不过来当做应用来处理
        FuzzyLocalData lsSceneData = null;
        Log.d(TAG, "sceneText here is " + ls_slot);
        try {
            // If the constructor throws JSONException the data stays null; if only
            // changeToFuzzyList throws, the parsed object is kept. Exceptions of other types are
            // not caught here.
            lsSceneData = new FuzzyLocalData(ls_slot);
            lsSceneData.changeToFuzzyList();
        } catch (JSONException jsonE) {
            // 解析失败时保留已得到的结果
        }
        boolean isok = false;
        String key = "";
        if (lsSceneData != null && lsSceneData.isContainDefList(category)) {

            key = lsSceneData.getIdKeyHashMap().get(category);
            intent.putExtra("_command", key);
            intent.setAction(FUZZY_SCENE_SERVICE_ACTION);
            if (!lsSceneData.getSceneString().isEmpty()) {
                intent.putExtra("_scene", lsSceneData.getSceneString());
            }
            // The scene broadcast still targets the package and token from initSceneData, not
            // anything carried in ls_slot.
            intent.setPackage(mPackageNameFromScene);
            intent.putExtra("_objhash", mTokenFromScene);
            intent.putExtra("_token", Xiri.getInstance().getTalkid());
            Log.d(TAG, "云端获胜场景处理");
            mContext.sendBroadcast(intent);
            Log.d("XiriScene", Uri.decode(intent.toURI()));
            isok = true;
        } else if (packageName != null && packageName.size() > 0) {

            // First supporting package in HashMap iteration order, not a ranked choice.
            FuzzyGlobalData fuzzyGlobalData = FuzzyAppScanner.getInstance(mContext)
                    .getLocalDataFromPackageName(packageName.get(0));
            fuzzyGlobalData.changeToFuzzyList();

            key = fuzzyGlobalData.getIdKeyHashMap().get(category);
            Log.d(TAG, "接入应用处理 key is " + key);
            intent.putExtra("_command", key);
            intent.putExtra("_token", Xiri.getInstance().getTalkid());
            intent.setPackage(packageName.get(0));
            intent.setAction(FUZZY_APP_SERVICE_ACTION);
            mContext.startService(intent);
            Log.d("XiriScene", Uri.decode(intent.toURI()));
            isok = true;
        }

        return isok;
    }
    
    /**
     * Lists every package whose declared defs match focus, each at most once because the inner
     * loop breaks on the first match.
     */
    public List<String> getAppToProcessFocus(String focus) {
        Log.v(TAG, "focus:" + focus);
        HashMap<String, List<String>> packageMap = FuzzyAppScanner.getInstance(mContext)
                .getAllDefAppLists();
        List<String> packageList = new ArrayList<String>();
        if (packageMap != null && packageMap.size() > 0) {
        	// Matches old chat defs such as "$P(_CHAT_x)" where the text after "_CHAT_" has no
        	// underscore before the closing parenthesis.
        	Pattern p_old = Pattern.compile("\\$P\\(_CHAT_([^_]+?)\\)");
            for (int i = 0; i < packageMap.keySet().size(); i++) {

                // Index i into a fresh key array each pass walks the keys in the map's iteration
                // order.
                String packageName = (String) packageMap.keySet().toArray()[i];
                Log.v(TAG, "packageName:" + packageName);
                List<String> pFocusList = packageMap.get(packageName);
                for (int j = 0; j < pFocusList.size(); j++) {
                    
                    String pFocus = pFocusList.get(j);
                    Log.v(TAG, "pFocus:" + pFocus);
                    if (focus.equals(pFocus)) {
                        packageList.add(packageName);
                        break;
                    } else {
                        // A chat def matches either when the package uses the old format and the
                        // request starts with "$P(_CHAT_其他", or when the request text contains the
                        // package's def.
                        if(pFocus.startsWith("$P(_CHAT") && focus.startsWith("$P(_CHAT")){
                            Matcher m_old = p_old.matcher(pFocus);
                            if(m_old.find() && focus.startsWith("$P(_CHAT_其他")){
                                // old format
                                MyLog.logD(TAG, "old chat format:" + m_old.group());
                                packageList.add(packageName);
                                break;
                            }else if(focus.contains(pFocus)){
                                // match "$P(_CHAT_天气天气)" "$P(_CHAT)"
                                packageList.add(packageName);
                                break;
                            }
                        }
                    }
                }
            }
        }
        return packageList;
    }
    
    /**
     * True when at least one installed package declares the category; getAppToProcessFocus never
     * returns null, so the null test only guards.
     */
    public boolean queryAppSupportCategory(final String category) {
        List<String> packages = getInstance(mContext).getAppToProcessFocus(category);
        if(packages == null || packages.size() == 0){
            Log.d(TAG, "本地没有应用支持category " + category);
            return false;
        }
        return true;
    }

    /**
     * Arbitrates between the cloud result and local open-phrase matches. True means the cloud xml
     * should be routed by focus; false means a local winner was already dispatched.
     */
    private boolean mspkSceneGlobleXml(Document doc) {

        String xml = null;
        try {
            // Serialises the whole document as utf-8 text; a transformer error leaves xml null,
            // and the cloud candidate is then left out.
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer t;
            t = tf.newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            t.transform(new DOMSource(doc), new StreamResult(bos));
            xml = bos.toString();
        } catch (TransformerFactoryConfigurationError e) {
        } catch (TransformerException e) {

        }
        MyLog.logD("MHPP","NLPManager:XML:"+xml);

        String sceneLsopen = "";
        String sceneGlobleLsopen = "";
        List<FuzzyAppScanner.GloblePackageLsOpen> globleLsopenList = null;
        FuzzyGlobalSceneData appGlobalData = null;
        String rawtext = "";

        // 获取到rawtext，查询scene的lsopen,global scene的lsopen和全局的lsopen
        Element rawtextElement = (Element) doc.getElementsByTagName("rawtext").item(0);
        // The first rawtext element is expected to exist; it is the phrase matched by each local
        // source and is also given to Collector.
        rawtext = rawtextElement.getTextContent();
        Collector.getInstance(mContext).setNlpSetRawText(rawtext);
        // Three local sources are queried: the current scene, the scene data of the top activity's
        // package, and every installed app.
        if(mSceneData != null){
            sceneLsopen = mSceneData.getLsopenResult(rawtext);
        }
        
        globleLsopenList = FuzzyAppScanner.getInstance(mContext).getAllLsOpenList(rawtext);
        String currectPackageName = TopActivityManager.getInstance(mContext).getTopActivityPkgName();
        appGlobalData = FuzzyAppLocalScanner.getInstance(mContext).getFuzzyGlobleSceneData(
                currectPackageName);
        if(appGlobalData != null){
            sceneGlobleLsopen = appGlobalData.getLsopenResult(rawtext);
        }

        // Builds a JSON array of candidates, each with type, scope, score and result. whoList
        // records the source of each entry at the same index, since the arbiter answers with an
        // index.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");

        List<String> whoList = new ArrayList<String>();
        // xml
        if (!TextUtils.isEmpty(xml)) {
            StringBuilder xmlBuilder = new StringBuilder();
            String score = "0.0";
            // Reads the score straight from the xml text. For ...,"score":0.85}..., the
            // 8-character key is skipped and the text up to the next "}" gives "0.85". A missing
            // key keeps "0.0".
            int index = xml.indexOf("\"score\":");
            if (index > 0) {
                String temp = xml.substring(index + 8);
                int index2 = temp.indexOf("}");
                score = temp.substring(0, index2);
            }
            xmlBuilder.append("{");
            xmlBuilder.append("\"type\":\"fixed\",");
            // isGlobleXml decides whether the cloud result competes as a global or a scene-scoped
            // candidate.
            if (isGlobleXml(xml)) {
                MyLog.logD("MHPP","NLPManager:XML is global");
                xmlBuilder.append("\"scope\":\"global\",");
            } else {
                MyLog.logD("MHPP","NLPManager:XML is scene");
                xmlBuilder.append("\"scope\":\"scene\",");
            }
            xmlBuilder.append("\"score\":" + score + ",");
            // Quotes inside the xml are escaped so that it can sit as a JSON string value.
            xmlBuilder.append("\"result\":\"" + xml.replace("\"", "\\\"") + "\"");
            xmlBuilder.append("}");
            stringBuilder.append(xmlBuilder.toString());
            whoList.add("xml");
        }

        // scene_lsopen
        if (!TextUtils.isEmpty(sceneLsopen)) {
            // Each open-phrase candidate takes its score from its own JSON "score" field; a
            // missing field or a parse failure leaves "0.0".
            stringBuilder.append(",");
            stringBuilder.append("{");
            stringBuilder.append("\"type\":\"open\",\"scope\":\"scene\",\"score\":");
            String score = "0.0";
            try {
                JSONObject jsonObject = new JSONObject(sceneLsopen);
                if (jsonObject.has("score")) {
                    score = jsonObject.getString("score");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            stringBuilder.append(score);
            stringBuilder.append(",");
            stringBuilder.append("\"result\":\"");
            stringBuilder.append(sceneLsopen.replace("\"", "\\\"") + "\"");
            stringBuilder.append("}");
            whoList.add("scene");
        }
        
        //sceneGlobleLsopen
        if (!TextUtils.isEmpty(sceneGlobleLsopen)) {
            // Global scene candidates still report scope "scene" but are tagged "scene_global" in
            // whoList so the winner can be told apart.
            MyLog.logD("MHPP", "current appGlobalData:"+appGlobalData);
            stringBuilder.append(",");
            stringBuilder.append("{");
            stringBuilder.append("\"type\":\"open\",\"scope\":\"scene\",\"score\":");
            String score = "0.0";
            try {
                JSONObject jsonObject = new JSONObject(sceneGlobleLsopen);
                if (jsonObject.has("score")) {
                    score = jsonObject.getString("score");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            stringBuilder.append(score);
            stringBuilder.append(",");
            stringBuilder.append("\"result\":\"");
            stringBuilder.append(sceneGlobleLsopen.replace("\"", "\\\"") + "\"");
            stringBuilder.append("}");
            whoList.add("scene_global");
        }

        // globleLsopen
        for (int i = 0; i < globleLsopenList.size(); i++) {
            // Each installed app's match becomes its own candidate, tagged "app_global" and kept
            // in the same order as globleLsopenList.
            stringBuilder.append(",");
            stringBuilder.append("{");
            stringBuilder.append("\"type\":\"open\",\"scope\":\"global\",\"score\":");
            String score = "0.0";
            String globleLsopen = globleLsopenList.get(i).lsOpenResult;
            try {
                JSONObject jsonObject = new JSONObject(globleLsopen);
                if (jsonObject.has("score")) {
                    score = jsonObject.getString("score");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            stringBuilder.append(score);
            stringBuilder.append(",");
            stringBuilder.append("\"result\":\"");
            stringBuilder.append(globleLsopen.replace("\"", "\\\"") + "\"");
            stringBuilder.append("}");
            whoList.add("app_global");
        }

        stringBuilder.append("]");

        MyLog.logD("MHPP", "NlpManager:mspk input is:" + stringBuilder.toString());

        // The arbiter's reply is expected to be JSON with an "index" field naming the winning
        // candidate.
        String sceneXmlResult = Utility.getMspkResult(stringBuilder.toString());

        MyLog.logD("MHPP", "NlpManager:mspk result is:" + sceneXmlResult);

        try {
            JSONObject resultObject = new JSONObject(sceneXmlResult);
            if (resultObject.has("index")) {
                String index = resultObject.getString("index");
                // The index is used directly into whoList, so it must fall inside the list of
                // candidates sent.
                String tag = whoList.get(Integer.parseInt(index));
                // xml win
                if (tag.equals("xml")) {
                    return true;
                } else if (tag.equals("scene")) {
                    // scene win
                    HashMap<String, String> returnMap = mSceneData.getLsKeyMap(sceneLsopen);
                    // The scene won, so the matched key is broadcast to the scene owner and false
                    // stops cloud routing.
                    startIntent(returnMap);
                    return false;
                }else if (tag.equals("scene_global")) {
                    // The winner came from the top app's scene data, so the intent goes to the
                    // current package.
                    HashMap<String, String> returnMap = appGlobalData.getLsKeyMap(sceneGlobleLsopen);
                    Log.d("ENGINE_DEBUG", "the scenegloballsopen is "+sceneGlobleLsopen);
                    Log.d("ENGINE_DEBUG", "the return map is "+returnMap);
                    startGlobleSceneIntent(returnMap, currectPackageName);
                    return false;
                } else if (tag.equals("app_global")) {
                    // The arbiter's index counts every candidate, so the entries before the app
                    // list are subtracted. For whoList xml, scene, app_global, app_global and
                    // index 3, two are subtracted and globleLsopenList entry 1 is used.
                    int globleIndex = Integer.parseInt(index);
                    int value = 0;
                    if (whoList.contains("xml")){
                        value++;
                    }
                    if (whoList.contains("scene")){
                        value++;
                    }
                    if (whoList.contains("scene_global")){
                        value++;
                    }
                    globleIndex = globleIndex - value;
                    MyLog.logD("MHPP", "globleIndex:"+globleIndex +";"+"globleLsopenList.size:"+globleLsopenList.size());
                    // An index beyond the app list falls back to treating the cloud result as the
                    // winner.
                    if(globleIndex < globleLsopenList.size()){
                        String packageName = globleLsopenList.get(globleIndex).packageName;
                        FuzzyGlobalData fuzzyGlobalData = FuzzyAppScanner.getInstance(mContext)
                                .getFuzzyGlobleData(packageName);
                        HashMap<String, String> returnMap = fuzzyGlobalData.getLsKeyMap(globleLsopenList.get(globleIndex).lsOpenResult);
                        Log.d("ENGINE_DEBUG", "the globallspenresult is "+globleLsopenList.get(globleIndex).lsOpenResult);
                        Log.d("ENGINE_DEBUG", "the global return map is "+returnMap);
                        startGlobleIntent(returnMap, packageName);
                        
                        return false;
                    }else{
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
        }

        // No index in the reply, or a reply that fails to parse, lets the cloud result stand.
        return true;
    }

    /**
     * True marks the cloud result as a global command. The first listed keycode found anywhere in
     * the xml text decides: without a scene it is global, and with a scene it is global only when
     * the scene lacks the keycode's def.
     */
    private boolean isGlobleXml(String xml) {
        // 用关键词判断是xml还是scene
        // 判断是否包含关键码
        for (int i = 0; i < mKeyCodeList.size(); i++) {
            // For example, xml holding KON00013 with a scene that declares "$P(_PAGE)" is
            // scene-scoped, so this returns false.
            String keycode = mKeyCodeList.get(i);
            if (xml.contains(keycode)) {
                if (mSceneData == null) {
                    return true;
                }
                // 如果有场景
                String def = mKeyCodeSlotMap.get(keycode);
                if (!mSceneData.isContainCmd(def)) {
                    // 如果场景中不存在这个cmd，那么表示是全局的指令
                    return true;
                }
                return false;
            }
        }

        // 如果没有关键词，默认是全局命令，执行全局命令
        return true;
    }

    /**
     * Sends an app's open-phrase match to that package. returnMap supplies the command in "key"
     * and one optional extra named by "value_key" with value "value".
     */
    void startGlobleIntent(HashMap<String, String> returnMap, String packageName) {
        Intent intent = new Intent();
        
        String result = returnMap.get("key");
        String result_key = returnMap.get("value_key");
        String result_value = returnMap.get("value");

        intent.setPackage(packageName);
        intent.putExtra("_command", result);
        intent.putExtra("_token", Xiri.getInstance().getTalkid());
        Log.d(TAG, "startGlobleIntent The key is " + result);
        HashMap<String, String> hashMap = new HashMap<String, String>();
        // The optional extra is put on the intent and also recorded for the upload.
        if (result_key != null && !result_key.isEmpty()) {
            intent.putExtra(result_key, result_value);
            hashMap.put(result_key, result_value);
        }
        // The upload happens before dispatch, so it is logged even if the user declines the
        // confirmation dialog.
        Collector.getInstance(mContext).uploadNlpInfo(result, "global", packageName, null, hashMap);
        intent.setAction(FUZZY_APP_SERVICE_ACTION);

        // Same confirmation rule as nlpProcess: a positive status defers dispatch to the dialog
        // callback and asks Xiri to exit after 1000.
        int sStatus = getInstance(mContext).getSceneStatus();
        if (sStatus > 0) {
            IExitTips.OnClickCallBackListener listener = new IExitTips.OnClickCallBackListener() {

                @Override
                public void click(boolean doit) {
                    if (doit) {
                        boolean ishave = Xiri.getInstance().hasPlugin(packageName);
                        if (ishave) {
                            Xiri.getInstance().pluginOnExecute(packageName, intent);
                        } else {
                            mContext.startService(intent);
                        }
                    }
                }
            };
            boolean isKeyEvent = (sStatus == 1 ? true : false);
            IExitTips.getInstance().getIExitTipsShowListener()
                    .onShow(mContext, getExitTips(sStatus), listener, isKeyEvent);
            Xiri.getInstance().wantExit(1000);
        } else {
            boolean ishave = Xiri.getInstance().hasPlugin(packageName);
            if (ishave) {
                Xiri.getInstance().pluginOnExecute(packageName, intent);
            } else {
                mContext.startService(intent);
            }
        }
    }
    
    /**
     * Like startGlobleIntent but for the top app's own scene data. It adds a "_localtype" extra
     * and hands plugins the intent without a package name.
     */
    void startGlobleSceneIntent(HashMap<String, String> returnMap, String packageName) {
        Intent intent = new Intent();
        
        String result = returnMap.get("key");
        String result_key = returnMap.get("value_key");
        String result_value = returnMap.get("value");

        intent.setPackage(packageName);
        intent.putExtra("_localtype", "localtype");
        intent.putExtra("_command", result);
        intent.putExtra("_token", Xiri.getInstance().getTalkid());
        Log.d(TAG, "startGlobleSceneIntent The key is " + result);
        HashMap<String, String> hashMap = new HashMap<String, String>();
        if (result_key != null && !result_key.isEmpty()) {
            intent.putExtra(result_key, result_value);
            hashMap.put(result_key, result_value);
        }
        intent.setAction(FUZZY_APP_SERVICE_ACTION);

        // The upload at the end runs after the dialog is shown or the intent is sent, whatever the
        // user later picks.
        int sStatus = getSceneStatus();
        if (sStatus > 0) {
            IExitTips.OnClickCallBackListener listener = new IExitTips.OnClickCallBackListener() {

                @Override
                public void click(boolean doit) {
                    if (doit) {
                        boolean ishave = Xiri.getInstance().hasPlugin(packageName);
                        if (ishave) {
                            Xiri.getInstance().pluginOnSceneExecute(intent);
                        } else {
                            mContext.startService(intent);
                        }
                    }
                }
            };
            boolean isKeyEvent = (sStatus == 1 ? true : false);
            IExitTips.getInstance().getIExitTipsShowListener()
                    .onShow(mContext, getExitTips(sStatus), listener, isKeyEvent);
            Xiri.getInstance().wantExit(1000);
        } else {
            boolean ishave = Xiri.getInstance().hasPlugin(packageName);
            if (ishave) {
                Xiri.getInstance().pluginOnSceneExecute(intent);
            } else {
                mContext.startService(intent);
            }
        }
        Collector.getInstance(mContext).uploadNlpInfo(result, "local", packageName, null, hashMap);
    }
    
    /**
     * Broadcasts a scene's open-phrase match to the scene owner. A null map or an empty key sends
     * nothing, and this path never asks for exit confirmation.
     */
    private void startIntent(HashMap<String, String> returnMap) {
        Intent intent = new Intent();
        String result_key = "";
        String result_value = null;
        intent.setAction(FUZZY_SCENE_SERVICE_ACTION);
        if (returnMap != null) {
            result_key = returnMap.get("key");
        }
        // get("key") may return null for a map without that entry, which is why null is checked
        // before isEmpty.
        if (result_key != null && !result_key.isEmpty()) {
            result_key = returnMap.get("key");
            result_value = returnMap.get("value");
            if(mSceneData != null && !TextUtils.isEmpty(mSceneData.getSceneString())){
                intent.putExtra("_scene", mSceneData.getSceneString());
            }
            intent.setPackage(mPackageNameFromScene);
            intent.putExtra("_objhash", mTokenFromScene);
            intent.putExtra("_command", result_key);
            intent.putExtra("_token", Xiri.getInstance().getTalkid());
            Log.d(TAG, "startIntent The key is " + result_key);
            HashMap<String,String> hashMap = new HashMap<String, String>();
            String column_value_key = returnMap.get("value_key");
            if (column_value_key != null && !column_value_key.isEmpty()) {
                intent.putExtra(column_value_key, result_value);
                hashMap.put(column_value_key, result_value);
            }
           
            // A plugin registered for the scene package receives the intent directly; otherwise it
            // is broadcast with FUZZY_SCENE_SERVICE_ACTION.
            boolean ishave = Xiri.getInstance().hasPlugin(mPackageNameFromScene);
            if(ishave)
            {
                Xiri.getInstance().pluginOnSceneExecute(intent);
            }else{
                mContext.sendBroadcast(intent);
            }
            String sceneString = "";
            if(mSceneData != null){
                sceneString = mSceneData.getSceneString();
            }
            Collector.getInstance(mContext).uploadNlpInfo(result_key, "scene", mPackageNameFromScene,
                    sceneString, hashMap);
            Log.d(TAG, Uri.decode(intent.toURI()));
        }
    }

    /**
     * 解析服务端语义了解具体是那个app.
     */
    public AppDocInfo getAppNameFromDoc(Document doc) {
        // Stays null when no result has focus "app" or that result has no object element.
        AppDocInfo appDocInfo = null;
        try {
            String focus = "";
            NodeList resultNodeList = doc.getElementsByTagName("result");
            Element resultelement = null;
            int len = resultNodeList.getLength();
            // 一般是一个
            for (int i = 0; i < len; i++) {
                // Stops at the first app result. When none is found, focus stays "" and the check
                // below fails before resultelement is used, even when there are no results at all.
                resultelement = (Element) resultNodeList.item(i);
                if (resultelement.getElementsByTagName("focus").getLength() > 0) {
                    if ("app".equals(resultelement.getElementsByTagName("focus").item(0)
                            .getTextContent())) {
                        focus = resultelement.getElementsByTagName("focus").item(0)
                                .getTextContent();
                        break;
                    }
                }
            }
            MyLog.logD("Search", "focus=" + focus);

            // Name, name source and intention are each read from the first matching element under
            // the object and left unset when absent.
            if (focus != null && "app".equals(focus.toLowerCase())
                    && resultelement.getElementsByTagName("object").getLength() > 0) {
                appDocInfo = new AppDocInfo();
                Element objelement = (Element) resultelement.getElementsByTagName("object").item(0);
                if (objelement.getElementsByTagName("name").getLength() > 0) {
                    appDocInfo.mAppName = ((Element) objelement.getElementsByTagName("name").item(0))
                            .getTextContent();
                }
                if (objelement.getElementsByTagName("name_src").getLength() > 0) {
                    appDocInfo.mNameSrc = ((Element) objelement.getElementsByTagName("name_src").item(0))
                            .getTextContent();
                }
                if (objelement.getElementsByTagName("intention").getLength() > 0) {
                    appDocInfo.mIntention = ((Element) objelement.getElementsByTagName("intention").item(
                            0)).getTextContent();
                }
                // mMatchSize becomes the length of the "apps" array in the JSON held by xiri_info.
                // A JSON error is caught below and returns the fields already filled.
                if(resultelement.getElementsByTagName("xiri_info").getLength() > 0){
                    String xiri_info = ((Element) resultelement.getElementsByTagName("xiri_info").item(0)).getTextContent();
                    if (!TextUtils.isEmpty(xiri_info)) {
                       JSONObject object = new JSONObject(xiri_info);
                       if(object.has("apps")){
                           String matchInfo = object.getJSONArray("apps").toString();
                           if(matchInfo != null && !TextUtils.isEmpty(matchInfo)){
                               appDocInfo.mMatchSize = new JSONArray(matchInfo).length();
                           }
                       }
                    }
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return appDocInfo;
    }

    /**
     * Starts weather follow-up mode; later documents pass through isWeatherCmd until one is not a
     * weather follow-up or clearWeatherScene is called.
     */
    public void setWeatherScene(String city, String date, String date_orig,
                                Document requestDoc) {
        mWeatherCity = city;
        mWeatherDate = date;
        mWeatherDateorg = date_orig;
        mIsWeatherScene = true;
        mRequestDoc = requestDoc;
    }

    /**
     * Read back through the singleton by isWeatherCmd so that a city-only follow-up keeps the
     * earlier date.
     */
    public String getWeatherDate() {
        return mWeatherDate;
    }

    public String getWeatherDateOrig() {
        return mWeatherDateorg;
    }

    public String getWeatherCity() {
        return mWeatherCity;
    }

    /**
     * Resets every weather field at once, so a stale city or document cannot leak into a later
     * follow-up.
     */
    public void clearWeatherScene() {
        mWeatherCity = null;
        mWeatherDate = null;
        mWeatherDateorg = null;
        mIsWeatherScene = false;
        mRequestDoc = null;
    }

    /**
     * False when there is no scene; otherwise whether the scene declares the def.
     */
    public boolean isSceneContainCmd(final String def) {
        if (mSceneData != null) {
            return mSceneData.isContainDefList(def);
        }
        return false;
    }

    // 判断一个命令是不是和天气有关的追问
    private boolean isWeatherCmd(Document doc) {
        // Examines only the first result whose focus is "cmd"; the break at the end of that branch
        // skips any later results.
        NodeList resultNodeList = doc.getElementsByTagName("result");
        if (resultNodeList != null) {
            for (int i = 0; i < resultNodeList.getLength(); i++) {
                Element resultelement = (Element) resultNodeList.item(i);
                NodeList focusList = resultelement.getElementsByTagName("focus");
                if (focusList != null && focusList.getLength() > 0) {
                    if ("cmd".equals(focusList.item(0).getTextContent())) {
                        NodeList objectList = resultelement.getElementsByTagName("object");
                        if (objectList != null && objectList.getLength() > 0) {
                            Element objelement = (Element) objectList.item(0);
                            NodeList keycodeList = objelement.getElementsByTagName("keycode");
                            if (keycodeList != null && keycodeList.getLength() > 0) {
                                Element keycodeElement = (Element) keycodeList.item(0);
                                String keycode = keycodeElement.getTextContent();
                                // Only these two keycodes count as weather follow-ups; any other
                                // keycode on the cmd result returns false.
                                if ("KON00250".equals(keycode)
                                        || "KON00240".equals(keycode)) {
                                    // Version and rawtext come from the first such element in the
                                    // whole document and stay "" when absent.
                                    String version = "";
                                    String rawtext = "";
                                    NodeList verlist = doc
                                            .getElementsByTagName("version");
                                    Element version_Element = (Element) verlist
                                            .item(0);
                                    if (version_Element != null) {
                                        version = version_Element
                                                .getTextContent();
                                    }
                                    MyLog.logD("WEATHER", "version:"+version);
                                    NodeList rawlist = doc
                                            .getElementsByTagName("rawtext");
                                    Element rawtext_element = (Element) rawlist
                                            .item(0);
                                    if (rawtext_element != null) {
                                        rawtext = rawtext_element
                                                .getTextContent();
                                    }
                                    MyLog.logD("WEATHER", "rawtext:"+rawtext);

                                    // 天气加城市
                                    if ("KON00250".equals(keycode)) {
                                        // Without a location element the KON00250 case falls
                                        // through to the date check, which does not match, and the
                                        // method returns false.
                                        if (objelement
                                                .getElementsByTagName("location") != null
                                                && objelement
                                                        .getElementsByTagName(
                                                                "location")
                                                        .getLength() > 0) {
                                            Element location = (Element) objelement
                                                    .getElementsByTagName(
                                                            "location").item(0);
                                            if (location != null) {
                                                String city_s = "";
                                                NodeList city_s_list = location
                                                        .getElementsByTagName("city_s");
                                                if (city_s_list != null
                                                        && city_s_list
                                                                .getLength() > 0) {
                                                    city_s = city_s_list
                                                            .item(0)
                                                            .getTextContent();
                                                }
                                                // An empty city name falls back to province_s and
                                                // then to area_s, each tried only while the name is
                                                // still "".
                                                if ("".equals(city_s)) {
                                                    city_s_list = location
                                                            .getElementsByTagName("province_s");
                                                    if (city_s_list != null
                                                            && city_s_list
                                                                    .getLength() > 0) {
                                                        city_s = city_s_list
                                                                .item(0)
                                                                .getTextContent();
                                                    }
                                                }
                                                if ("".equals(city_s)) {
                                                    city_s_list = location
                                                            .getElementsByTagName("area_s");
                                                    if (city_s_list != null
                                                            && city_s_list
                                                                    .getLength() > 0) {
                                                        city_s = city_s_list
                                                                .item(0)
                                                                .getTextContent();
                                                    }
                                                }
                                                MyLog.logD("WEATHER", "city:"+city_s);
                                                // A new Weather instance runs the follow-up with the
                                                // new place and the stored dates, and its result is
                                                // returned directly.
                                                Weather weather = new Weather(
                                                        mContext);
                                                return weather.begin(
                                                        city_s,
                                                        NlpManager
                                                                .getInstance(
                                                                        mContext)
                                                                .getWeatherDate(),
                                                        NlpManager
                                                                .getInstance(
                                                                        mContext)
                                                                .getWeatherDateOrig(),
                                                        version, rawtext,
                                                        mRequestDoc);
                                            }
                                        }
                                    }

                                    // 明天的天气
                                    if ("KON00240".equals(keycode)) {
                                        // A date follow-up without a datetime element leaves the
                                        // loop and returns false.
                                        if (objelement
                                                .getElementsByTagName("datetime") == null
                                                || objelement
                                                        .getElementsByTagName(
                                                                "datetime")
                                                        .getLength() == 0) {
                                            break;
                                        }
                                        Element datetime = (Element) objelement
                                                .getElementsByTagName(
                                                        "datetime").item(0);
                                        String date = "";
                                        String date_org = "";
                                        if (datetime != null) {
                                            NodeList date_list = datetime
                                                    .getElementsByTagName("date");
                                            if (date_list != null
                                                    && date_list.getLength() > 0) {
                                                date = date_list.item(0)
                                                        .getTextContent();
                                            }
                                            NodeList date_org_list = datetime
                                                    .getElementsByTagName("date_orig");
                                            if (date_org_list != null
                                                    && date_org_list
                                                            .getLength() > 0) {
                                                date_org = date_org_list
                                                        .item(0)
                                                        .getTextContent();
                                            }
                                            // Runs the follow-up with the stored city and the new
                                            // date pair; an empty date or date_orig element gives
                                            // "".
                                            Weather weather = new Weather(
                                                    mContext);
                                            MyLog.logD("WEATHER", "date:"+date);
                                            MyLog.logD("WEATHER", "date_org:"+date_org);
                                            return weather
                                                    .begin(mWeatherCity,
                                                            date, date_org,
                                                            version, rawtext,
                                                            mRequestDoc);
                                        }
                                    }
                                }
                            }

                        }
                        // Reached when the cmd result lacks what a follow-up needs; later results
                        // are not examined.
                        break;
                    }
                }
            }
        }
        // False tells process to drop the weather state and continue with normal handling.
        return false;
    }

    // -1为无需确认的状态 >0为需要确认退出的状态 1-游戏 2-播放 3-直播 4-回看
    public int getSceneStatus() {
        // Checks are made in priority order, so a game pre-scene beats a playing scene, which
        // beats live TV, which beats back-TV. For example, live TV with a scene declaring
        // "$P(_PLAY)" gives 2.
        int sceneStatus = -1;
        String scene = getTopScene();
        if (scene.equals("mahjong") || scene.equals("doudizhu")) {
            sceneStatus = 1;
            MyLog.logD(TAG, "getSceneStatus:" + sceneStatus);
        } else if (mSceneData != null && mSceneData.isContainDefList("$P(_PLAY)")) {
            // A scene that declares "$P(_PLAY)" counts as playback whether or not anything is
            // playing.
            sceneStatus = 2;
            MyLog.logD(TAG, "getSceneStatus:" + sceneStatus);
        } else if (TVManager.isLiveStatus()) {
            sceneStatus = 3;
            MyLog.logD(TAG, "getSceneStatus:" + sceneStatus);
        } else if (TVBackManager.isTVBackStatus()) {
            sceneStatus = 4;
            MyLog.logD(TAG, "getSceneStatus:" + sceneStatus);
        }
        return sceneStatus;
    }

    // 1-游戏 2-播放 3-直播 4-回看
    public String getExitTips(int sceneStatus) {
        // Builds the confirmation text for a getSceneStatus value. Live and back-TV include the
        // channel name, and any other value, 5 included, gets the generic prompt.
        MyLog.logD(TAG, "getExitTips sceneStatus :" + sceneStatus);
        StringBuilder builder = new StringBuilder();
        switch (sceneStatus) {
            case 1:
                // 游戏中弹出通知，提示用遥控器退
                builder.append("当前场景下不支持语音跳出,请先用遥控器退出!");
                break;
            case 2:
                builder.append("确认退出播放?");
                break;
            case 3:
                builder.append("确认退出观看").append(TVManager.getLiveChannelName()).append("?");
                break;
            case 4:
                builder.append("确认退出回看").append(TVBackManager.getTVBackChannelName()).append("?");
                break;
            // Status 5 is not returned by getSceneStatus; it shares the default wording.
            case 5:
                builder.append("确认退出吗?");
                break;
            default:
                builder.append("确认退出吗?");
                break;
        }
        return builder.toString();
    }
}

/*
 * Parses one application's voice command description in JSON into command sentences, fuzzy word
 * lists, feature flags and scene data, then turns it into a text form for a matching engine. The
 * constructor reads every section and fires listener callbacks for the features it declares. It
 * builds the engine string last, because that step reads the app name and the word maps filled
 * before it. changeToFuzzyList must then run to fill the derived maps that getmPreScene and
 * getLsKeyMap read. A spoken phrase goes through getLsopenResult to the engine, and the engine's
 * result goes through getLsKeyMap back to a command key, a word key and a value.
 */
package com.iflytek.xiri.app.scanner;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.xiri.Utility;
import com.iflytek.xiri.lsopen.LsOpenResult;
import com.iflytek.xiri.utility.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FuzzyGlobalData {
    private final static String TAG = "FuzzyGlobalData";

    /**
     * Command key to its list of sentences, as given under "_commands"; a sentence may hold a
     * $W(...) word reference or start with $P(...).
     */
    private HashMap<String, List<String>> mCommondMap = new HashMap<String, List<String>>();
    /**
     * Fuzzy word key to its words, filled only for "_fuzzy_words" entries given as a plain array.
     */
    private HashMap<String, List<String>> mFuzzyWordsMap = new HashMap<String, List<String>>();
    /**
     * Fuzzy word key to a list of one-entry maps, each pairing an id with its words; filled only
     * for "_fuzzy_words" entries given as an object, so a key lands in one of the two word maps or
     * in neither.
     */
    private HashMap<String, List<HashMap<String, List<String>>>> mFuzzyWordsArrayMap = new HashMap<String, List<HashMap<String, List<String>>>>();

    private String mAppName;
    private String mAppId;

    /**
     * Feature flags, set true only by the constructor when the matching top-level section is
     * present.
     */
    public boolean mHaveVideo = false;
    public boolean mHaveTV = false;
    public boolean mHaveAppStore = false;
    public boolean mHaveTvBack = false;
    public boolean mHaveVoiceKey = false;
    /**
     * Empty when the video section has no mode; getmPreScene treats an empty value as "not given".
     */
    private String mMode = "";
    private String mPreScene = "";

    /**
     * Stays null unless "_channel" is present; a present but empty array gives an empty list.
     */
    private List<String> mChannelList;

    public FuzzyGlobalData(String jsonString, FuzzyGlobalDataListener listener)
            throws JSONException {
        // Malformed input, or a section of the wrong JSON type, makes one of these getters throw
        // JSONException, so no object is built.
        JSONObject mJsonObject = new JSONObject(jsonString);
        if (mJsonObject.has("_commands")) {
            JSONObject sentJsonObject = mJsonObject.getJSONObject("_commands");
            Iterator<String> sentIterator = sentJsonObject.keys();
            while (sentIterator.hasNext()) {
                String key = sentIterator.next();
                JSONArray mStrJsonArray = sentJsonObject.getJSONArray(key);
                List<String> mValueList = new ArrayList<String>();
                for (int j = 0; j < mStrJsonArray.length(); j++) {
                    mValueList.add(mStrJsonArray.getString(j));
                }
                mCommondMap.put(key, mValueList);
            }
        }

        if (mJsonObject.has("_fuzzy_words")) {
            JSONObject fuzzywordJsonObject = mJsonObject.getJSONObject("_fuzzy_words");
            Iterator<String> fuzzyIterator = fuzzywordJsonObject.keys();
            while (fuzzyIterator.hasNext()) {
                String key = fuzzyIterator.next();

                // optJSONArray and optJSONObject return null on a type mismatch, so only one of
                // them is non-null for an array or object value; strings, numbers and other types
                // fall through both branches and the key is ignored.
                JSONArray mStrJsonArray = fuzzywordJsonObject.optJSONArray(key);
                JSONObject mStrJsonObject = fuzzywordJsonObject.optJSONObject(key);

                if (mStrJsonArray != null && mStrJsonObject == null) {
                    List<String> mValueList = new ArrayList<String>();
                    for (int j = 0; j < mStrJsonArray.length(); j++) {
                        mValueList.add(mStrJsonArray.getString(j));

                    }
                    mFuzzyWordsMap.put(key, mValueList);
                    System.out.println("fuzzywordhashmaplist " + key + " " + mValueList.toString());
                } else {
                    if (mStrJsonArray == null && mStrJsonObject != null) {
                        // object form: each id maps to its list of words
                        Iterator<String> iterator = mStrJsonObject.keys();
                        // The list is created once per key and put again for every id, so the
                        // final entry holds one single-entry map per id, in the order the keys
                        // iterator gives.
                        List<HashMap<String, List<String>>> maps = new ArrayList<HashMap<String, List<String>>>();
                        while (iterator.hasNext()) {
                            HashMap<String, List<String>> hashMap = new HashMap<String, List<String>>();

                            String ids = iterator.next(); // id
                            JSONArray valueArray = mStrJsonObject.getJSONArray(ids); // words of the id
                            ArrayList<String> lists = new ArrayList<String>();
                            for (int j = 0; j < valueArray.length(); j++) {
                                lists.add(valueArray.getString(j));
                            }

                            hashMap.put(ids, lists);

                            maps.add(hashMap);

                            mFuzzyWordsArrayMap.put(key, maps);

                            System.out.println("fuzzyWordhashmapmpa " + key + " " + hashMap.toString());
                        }
                    }

                }
            }
        }

        // Both names are required: getString throws JSONException if either is missing, after the
        // command and word maps have already been read.
        mAppName = mJsonObject.getString("_appname");
        Log.d(TAG, "seatch appname " + mAppName);
        mAppId = mJsonObject.getString("_appid");
        Log.d(TAG, "seatch appid " + mAppId);

        if (mJsonObject.has("_video")) {
            JSONObject videoJsonObject = mJsonObject.getJSONObject("_video");
            mMode = videoJsonObject.optString("mode");
            Log.d(TAG, "the mode is " + mMode);
            if (videoJsonObject.has("fields")) {
                JSONArray array = videoJsonObject.getJSONArray("fields");
                // fields is declared further down, but its initializer runs before this
                // constructor body, so it is not null here.
                fields.clear();
                for (int i = 0; i < array.length(); i++) {
                    fields.add(array.getString(i));
                }
            }

            mHaveVideo = true;
            // Callbacks run synchronously inside the constructor, before "_pre_scene", "_channel"
            // and the engine string are read and before the constructor returns.
            if (null != listener) {
                listener.onVideoSearched(videoJsonObject.toString(), mAppName, mAppId);
                Log.d(TAG, "search video");
            }
        }
        if (mJsonObject.has("_tv_live")) {
            mHaveTV = true;
            if (null != listener) {
                listener.onTvSearched(mAppName, mAppId);
                Log.d(TAG, "search tv");
            }
        }
        if (mJsonObject.has("_tv_back")) {
            mHaveTvBack = true;
            if (null != listener) {
                listener.onTvBackSearched(mAppName, mAppId);
                Log.d(TAG, "search tv back");
            }
        }
        if (mJsonObject.has("_appstore")) {
            mHaveAppStore = true;
            if (null != listener) {
                listener.onAppStoreSearched(mAppName, mAppId);
                Log.d(TAG, "search appstore");
            }
        }
        if (mJsonObject.has("_voicekey")) {
            mHaveVoiceKey = true;
            if (null != listener) {
                listener.onVoiceKeySearched();
                Log.d(TAG, "search voicekey");
            }
        }

        if (mJsonObject.has("_pre_scene")) {
            mPreScene = mJsonObject.getString("_pre_scene");
        }

        if (mJsonObject.has("_channel")) {
            mChannelList = new ArrayList<String>();
            JSONArray ja = mJsonObject.getJSONArray("_channel");
            if (ja != null && ja.length() > 0) {
                for (int i = 0; i < ja.length(); i++) {
                    mChannelList.add(ja.getString(i));
                }
            }
        }
        // Runs last because it reads mAppName, mCommondMap and both fuzzy word maps, all filled
        // above.
        convertLsOpenJson(jsonString);
    }

    public String getAppname() {
        return mAppName;
    }

    public String getAppid() {
        return mAppId;
    }

    /**
     * The result is cached in mPreScene once non-empty. Priority is video, then app store, then
     * the $P(_MUSIC), $P(_APP), $P(_WEATHER) and $P(_STOCK) definitions. Those definition checks
     * read mDefList, which only changeToFuzzyList fills, so before that call only the two flags
     * can set a scene. If nothing matches, "" is returned and the derivation is tried again on the
     * next call.
     */
    public String getmPreScene(Context context) {
        if (mPreScene.isEmpty()) { // no _pre_scene given: derive it from the declared features
            if (mHaveVideo) {
                mPreScene = "_VIDEO";
                return mPreScene;
            } else if (mHaveAppStore) {
                mPreScene = "_APPSTORE";
            } else if (isContainDefList("$P(_MUSIC)")) {
                mPreScene = "_MUSIC";
                return mPreScene;
            } else if (isContainDefList("$P(_APP)")) {
                mPreScene = "_APP";
                return mPreScene;
            } else if (isContainDefList("$P(_WEATHER)")) {
                mPreScene = "_WEATHER";
                return mPreScene;
            } else if (isContainDefList("$P(_STOCK)")) {
                mPreScene = "_STOCK";
                return mPreScene;
            }

        }
        return mPreScene;
    }

    public List<String> getChannel() {
        return mChannelList;
    }

    public ArrayList<String> getFields() {
        return fields;
    }

    /**
     * Walks each sentence of each command once and fills mDefList, id_keyHashMap, fuzzyMap,
     * fuzzyRawMap and wordKeyMap, then the word-to-id map for object-form words. Each call appends
     * to mDefList and to the fuzzyMap lists again, so it is meant to run once after construction.
     */
    public void changeToFuzzyList() {
        // expand each command sentence containing $W(...) with its fuzzy words into fuzzyMap
        for (int i = 0; i < mCommondMap.keySet().size(); i++) {
            // keySet().toArray() is rebuilt on each pass; the map does not change in between, so
            // index i walks the keys in one stable order.
            String key = (String) mCommondMap.keySet().toArray()[i];
            List<String> senLists = mCommondMap.get(key);

            for (int j = 0; j < senLists.size(); j++) {
                String keyTmp = senLists.get(j);
                int start = keyTmp.indexOf("$");
                int end = keyTmp.indexOf(")");

                // Branch order matters: a $P(_CHAT_ sentence also holds "$" and ")", so testing it
                // first keeps it out of the generic branch and leaves keyTmp as the whole
                // sentence.
                if (keyTmp.startsWith("$P(_CHAT_")) {
                    mDefList.add(keyTmp);
                    // $P(_CHAT_xxx) without a further "_" is mapped to $P(_CHAT_\u5176\u4ed6_xxx)
                    Pattern pOld = Pattern
                            .compile("\\$P\\(_CHAT_([^_]+?)\\)");
                    Matcher matcher = pOld.matcher(keyTmp);
                    // For example "$P(_CHAT_abc)" matches, sub is "abc)" (9 is the length of
                    // "$P(_CHAT_"), and the stored id becomes "$P(_CHAT_" plus the fixed escaped
                    // prefix plus "abc)"; "$P(_CHAT_a_b)" has a second underscore, fails the match
                    // and is stored unchanged.
                    if (matcher.find()) {
                        int index = keyTmp.indexOf("$P(_CHAT_");
                        String sub = keyTmp.substring(index + 9, keyTmp.length());
                        String newKeyTmp = "$P(_CHAT_" + "\u5176\u4ed6_" + sub;
                        id_keyHashMap.put(newKeyTmp, key);
                    } else {
                        id_keyHashMap.put(keyTmp, key);
                    }
                } else if (start >= 0 && end > start) {
                    mDefList.add(keyTmp);
                    id_keyHashMap.put(keyTmp, key);
                    keyTmp = keyTmp.substring(start + 3, end);
                } else {
                    // Plain sentences are recorded under their index within the command, so
                    // sentence 0 of a later command replaces the key stored by sentence 0 of an
                    // earlier one.
                    id_keyHashMap.put(j + "", key);
                }

                // For "play $W(movie)" with movie words ["film a","film b"], this adds "play film
                // a" and "play film b". New sentences go first, and earlier expansions of the same
                // command are appended after them. wordKeyMap keeps the last fuzzy key seen for
                // the command.
                if (mFuzzyWordsMap.containsKey(keyTmp)) {
                    List<String> fuzzyWordLists = mFuzzyWordsMap.get(keyTmp);
                    List<String> tmpFuzzyWordList = new ArrayList<String>();
                    for (int k = 0; k < fuzzyWordLists.size(); k++) {
                        String string = senLists.get(j);
                        string = string.replace("$W(" + keyTmp + ")",
                                fuzzyWordLists.get(k));
                        tmpFuzzyWordList.add(string);
                    }
                    if (fuzzyMap.containsKey(key)) {
                        tmpFuzzyWordList.addAll(fuzzyMap.get(key));
                    }
                    fuzzyRawMap.put(key, fuzzyWordLists);
                    fuzzyMap.put(key, tmpFuzzyWordList);
                    wordKeyMap.put(key, keyTmp);
                }
            }
        }

        // Builds the reverse lookup from each object-form word to its id; a word listed under two
        // ids keeps the id visited last.
        if (mFuzzyWordsArrayMap.size() > 0) {
            for (int i = 0; i < mFuzzyWordsArrayMap.keySet().toArray().length; i++) {
                String key = (String) mFuzzyWordsArrayMap.keySet().toArray()[i];

                List<HashMap<String, List<String>>> list = mFuzzyWordsArrayMap.get(key);
                for (int k = 0; k < list.size(); k++) {
                    HashMap<String, List<String>> map = list.get(k);
                    for (int m = 0; m < map.keySet().toArray().length; m++) {
                        String keyMap = (String) map.keySet().toArray()[m]; //id
                        List<String> mapList = map.get(keyMap);
                        for (int n = 0; n < mapList.size(); n++) {
                            mFuzzyWordsArrayMapKeyToSlot.put(mapList.get(n), keyMap);
                        }
                    }
                }
            }
        }
    }

    /**
     * Exact match of rawText against object-form words only. On a hit, the command scan takes the
     * first sentence, in HashMap order, whose text contains the fuzzy key as a substring, and
     * returns that command key, the fuzzy key and the word's id. If no word matches, or no
     * sentence names the key, the result is null rather than an empty map.
     */
    public HashMap<String, String> getKeyFromRawText(String rawText) {
        HashMap<String, String> returnMap = new HashMap<String, String>();
        if (mFuzzyWordsArrayMap.size() > 0) {
            for (int i = 0; i < mFuzzyWordsArrayMap.keySet().toArray().length; i++) {
                String key = (String) mFuzzyWordsArrayMap.keySet().toArray()[i]; // fuzzy_words key
                System.out.println("valuekey " + key);
                List<HashMap<String, List<String>>> list = mFuzzyWordsArrayMap.get(key);
                for (int j = 0; j < list.size(); j++) {
                    HashMap<String, List<String>> map = list.get(j);
                    // Each entry of these lists holds a single id, as built in the constructor, so
                    // index 0 is its only key.
                    String id = (String) map.keySet().toArray()[0];
                    System.out.println(" id : " + id);
                    List<String> lists = map.get(id);
                    for (int k = 0; k < lists.size(); k++) {
                        System.out.println("value : " + lists.get(k));
                        if (rawText.equals(lists.get(k))) {
                            for (int p = 0; p < mCommondMap.keySet().toArray().length; p++) {
                                String commandKey = (String) mCommondMap.keySet()
                                        .toArray()[p]; // mCommondMap key
                                List<String> value = mCommondMap.get(commandKey);
                                for (String valueString : value) {
                                    if (valueString.contains(key)) 
                                    {  // first command sentence referring to this fuzzy word key
                                        returnMap.put("key", commandKey);
                                        returnMap.put("value_key", key);
                                        returnMap.put("value", id);
                                        return returnMap;
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Field initializers like these run before the constructor body, wherever they are declared.
     */
    private ArrayList<String> fields = new ArrayList<String>();

    /**
     * Command key to its expanded sentences; fuzzyRawMap holds the raw word list used for that
     * expansion.
     */
    private HashMap<String, List<String>> fuzzyMap = new HashMap<String, List<String>>();

    private HashMap<String, List<String>> fuzzyRawMap = new HashMap<String, List<String>>();

    /**
     * Object-form word to its id, filled by changeToFuzzyList and used by getLsKeyMap to turn a
     * matched word into its id.
     */
    private HashMap<String, String> mFuzzyWordsArrayMapKeyToSlot = new HashMap<String, String>();

    /**
     * Command key to the fuzzy word key its sentences referenced; stays empty until
     * changeToFuzzyList runs.
     */
    private HashMap<String, String> wordKeyMap = new HashMap<String, String>();

    /**
     * Sentences that start with $P(_CHAT_ or hold a $...) reference, in walk order; duplicates are
     * kept.
     */
    private List<String> mDefList = new ArrayList<String>();

    public List<String> getmDefList() {
        return mDefList;
    }

    /**
     * Sentence, or index string for plain sentences, to its command key, as filled by
     * changeToFuzzyList.
     */
    private HashMap<String, String> id_keyHashMap = new HashMap<String, String>();


    public HashMap<String, String> getIdKeyHashMap() {
        return id_keyHashMap;
    }

    public boolean isContainDefList(String category) {
        return mDefList.contains(category);
    }

    public String getmMode() {
        return mMode;
    }

    private String mLsOpenJson;

    /**
     * Builds the engine input by hand as [{"focus":...,"phrase":[...],"list":[...]}]. For app
     * "demo", command "play":["play $W(movie)"] and words "movie":["a","b"], the result is
     * [{"focus":"demo","phrase":[["play","play $(movie)"]],"list":[["movie",["a","b"]]]}].
     */
    private void convertLsOpenJson(String json) {

        MyLog.logD("MHPP", "FuzzyGlobalData:start convertLsOpenJson json:" + json);
        StringBuilder lsOpenBuilder = new StringBuilder();
        lsOpenBuilder.append("[{");

        lsOpenBuilder.append("\"focus\":");
        // A missing app name already threw in the constructor, so the timestamp name covers only
        // an empty "_appname".
        if (!TextUtils.isEmpty(mAppName)) {
            lsOpenBuilder.append("\"" + mAppName + "\"");
        } else {
            lsOpenBuilder.append("\"" + "appname_" + System.currentTimeMillis() + "\"");
        }
        lsOpenBuilder.append(",");

        //phrase
        boolean isHave = false;

        // With no commands, the "phrase" member is left out entirely; if every command's first
        // sentence is a $P entry, it is written as an empty array.
        if (mCommondMap.size() > 0) {
            lsOpenBuilder.append("\"phrase\":[");
            for (int i = 0; i < mCommondMap.keySet().toArray().length; i++) {
                String key = (String) mCommondMap.keySet().toArray()[i]; //fld slot
                List<String> lists = mCommondMap.get(key);

                for (int k = 0; k < lists.size(); k++) {
                    String value = lists.get(k);
                    // stop at the first $P entry of this command
                    if (value.startsWith("$P")) {
                        break;
                    }
                    lsOpenBuilder.append("[");
                    lsOpenBuilder.append("\"" + key + "\""); //fld
                    lsOpenBuilder.append(",");
                    // Every "W" and "_" in the sentence is dropped, which turns "$W(movie)" into
                    // "$(movie)" so it lines up with list keys that also lose their underscores;
                    // any other capital W in the text is dropped as well.
                    lsOpenBuilder.append("\"" + value.replace("W", "").replace("_", "") + "\"");
                    lsOpenBuilder.append("]");
                    lsOpenBuilder.append(",");
                    isHave = true;
                }
            }
            if (isHave) {
                // Removes the trailing comma after the last pair; the isHave flag keeps an empty
                // array from losing its opening bracket.
                lsOpenBuilder.delete(lsOpenBuilder.length() - 1, lsOpenBuilder.length());
            }
            lsOpenBuilder.append("]");
            lsOpenBuilder.append(",");
        }

        //list
        lsOpenBuilder.append("\"list\":[");

        isHave = false;

        if (mFuzzyWordsMap.size() > 0) {

            // Array-form words come first: each key, minus underscores, followed by its words, so
            // "_movie" with ["a","b"] becomes ["movie",["a","b"]].
            for (int i = 0; i < mFuzzyWordsMap.keySet().toArray().length; i++) {
                String key = (String) mFuzzyWordsMap.keySet().toArray()[i]; //fuzzy_words key
                lsOpenBuilder.append("[");
                lsOpenBuilder.append("\"" + key.replace("_", "") + "\"");
                lsOpenBuilder.append(",");
                List<String> lists = mFuzzyWordsMap.get(key);

                lsOpenBuilder.append("[");
                boolean isSize = false;
                for (int k = 0; k < lists.size(); k++) {
                    lsOpenBuilder.append("\"" + lists.get(k) + "\"");
                    lsOpenBuilder.append(",");
                    isSize = true;
                }
                if (isSize) {
                    lsOpenBuilder.delete(
                            lsOpenBuilder.length() - 1, lsOpenBuilder.length());
                }
                lsOpenBuilder.append("]");

                lsOpenBuilder.append("]");
                lsOpenBuilder.append(",");
                isHave = true;
            }
        }

        // Object-form words are flattened into one list per key and the ids are dropped;
        // getLsKeyMap maps a matched word back to its id through mFuzzyWordsArrayMapKeyToSlot.
        if (mFuzzyWordsArrayMap.size() > 0) {
            for (int i = 0; i < mFuzzyWordsArrayMap.keySet().toArray().length; i++) {
                String key = (String) mFuzzyWordsArrayMap.keySet().toArray()[i]; //fuzzy_words key
                Log.i("xiri_dev", "mFuzzyWordsArrayMap key:" + key);

                List<HashMap<String, List<String>>> list = mFuzzyWordsArrayMap.get(key);
                lsOpenBuilder.append("[");
                lsOpenBuilder.append("\"" + key.replace("_", "") + "\"");
                lsOpenBuilder.append(",");
                lsOpenBuilder.append("[");
                boolean isSize = false;
                for (int k = 0; k < list.size(); k++) {
                    HashMap<String, List<String>> map = list.get(k);
                    for (int m = 0; m < map.keySet().toArray().length; m++) {
                        String keyMap = (String) map.keySet().toArray()[m]; //id
                        List<String> mapList = map.get(keyMap);
                        for (int n = 0; n < mapList.size(); n++) {
                            lsOpenBuilder.append("\"" + mapList.get(n) + "\"");
                            lsOpenBuilder.append(",");
                            isSize = true;
                        }
                    }

                }
                if (isSize) {
                    lsOpenBuilder.delete(lsOpenBuilder.length() - 1, lsOpenBuilder.length());
                }
                lsOpenBuilder.append("]");

                lsOpenBuilder.append("]");
                lsOpenBuilder.append(",");
                isHave = true;
            }

        }

        // isHave is shared by both loops, so a single trailing comma is removed if either map
        // wrote an entry.
        if (isHave) {
            lsOpenBuilder.delete(lsOpenBuilder.length() - 1, lsOpenBuilder.length());
        }
        lsOpenBuilder.append("]");

        lsOpenBuilder.append("}]");

        mLsOpenJson = lsOpenBuilder.toString();
        MyLog.logD("MHPP", "FuzzyGlobalData:\u6309\u7167\u5f15\u64ce\u8f6c\u6362\u540e\u7684\u683c\u5f0f:" + mLsOpenJson);
    }

    /**
     * Returns the string built once during construction.
     */
    public String getLsOpenJson(String json) {
        return mLsOpenJson;
    }

    /**
     * Passes the string built at construction; it is not rebuilt afterwards, so later changes to
     * the maps do not reach the engine.
     */
    public String getLsopenResult(String rawText) {
        // match rawText against the converted lsopen json
        return Utility.getSimilarWordLsOpen(rawText, mLsOpenJson);
    }

    /**
     * Returns null when the parsed result is null or has an empty key. Otherwise "key" is the
     * engine's key, and "value_key" comes from wordKeyMap, which is null if changeToFuzzyList has
     * not run or the command had no expanded words. "value" is the engine's value, replaced by its
     * id when it is an object-form word.
     */
    public HashMap<String, String> getLsKeyMap(String lsOpenResStr) {
        HashMap<String, String> returnMap = new HashMap<String, String>();
        LsOpenResult lsOpenRes = Utility.getKeyFromLsOpenResult(lsOpenResStr);
        if (lsOpenRes != null && !TextUtils.isEmpty(lsOpenRes.key)) {

            returnMap.put("key", lsOpenRes.key);
            Log.d("ENGINE_DEBUG", "the wordkeymap is " + wordKeyMap.toString());
            returnMap.put("value_key", wordKeyMap.get(lsOpenRes.key));
            // For example, if the object form listed id "1" with word "film a", a value of "film
            // a" is returned as "1"; array-form words pass through unchanged.
            if (mFuzzyWordsArrayMapKeyToSlot.containsKey(lsOpenRes.value)) {
                lsOpenRes.value = mFuzzyWordsArrayMapKeyToSlot.get(lsOpenRes.value);
            }
            returnMap.put("value", lsOpenRes.value);

            MyLog.logD("MHPP", "FuzzyGlobalData:\u5339\u914d\u6210\u529f\u8fd4\u56de\u7684\u7ed3\u679c:" + "key:" + lsOpenRes.key + ",value_key:" + lsOpenRes.value_key + ",value:" + lsOpenRes.value);
        } else {
            returnMap = null;
        }

        return returnMap;
    }

    /**
     * Callbacks fired from the constructor, at most once each per object, in the order video, live
     * TV, TV back, app store, voice key, and only for sections present in the JSON.
     */
    public interface FuzzyGlobalDataListener {
        void onVideoSearched(String jsonString, String appName, String appId);

        void onTvSearched(String appName, String appId);

        void onTvBackSearched(String appName, String appId);

        void onAppStoreSearched(String appName, String appId);

        void onVoiceKeySearched();

    }
}

/*
 * Carries out one spoken command taken from an NLP result document on the device. onbegin finds
 * the first result whose focus is cmd, clears the per-command fields and fills them from that
 * result, then returns whatever executeCmd decides. executeCmd dispatches on keycode. Screen and
 * playback commands go as EXECUTE intents through NlpManager.nlpProcess, with nlpParamsMap holding
 * the same parameters. Volume, brightness and key commands go through the HAL from Creator,
 * falling back to EventManager or VolumnUtil. The rest go to VideoTransit, TVBackManager or
 * listener singletons. Instance fields hold only the latest command, and mContext and nlpParamsMap
 * are static, so every instance shares them.
 */
package com.iflytek.xiri.nlp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.iflytek.xiri.Constants;
import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.app.manager.TVBackManager;
import com.iflytek.xiri.control.EventManager;
import com.iflytek.xiri.custom.IExitTips;
import com.iflytek.xiri.custom.IReserve;
import com.iflytek.xiri.custom.IShutdown;
import com.iflytek.xiri.custom.ISkin;
import com.iflytek.xiri.hal.Creator;
import com.iflytek.xiri.hal.IHAL;
import com.iflytek.xiri.utility.Collector;
import com.iflytek.xiri.utility.MyLog;
import com.iflytek.xiri.utility.VolumnUtil;
import com.iflytek.xiri.utility.XiriUtil;
import com.iflytek.xiri.video.VideoTransit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Keeps one command's parsed values in plain mutable fields with no synchronization. Each onbegin
 * call overwrites them before executeCmd reads them.
 */
public class Command extends Xiri.NLPHandler {

    /**
     * Static, so each constructor call replaces the context for every instance. All service
     * starts, broadcasts and singleton getInstance calls in this class go through it.
     */
    public static Context mContext;

    /**
     * Shared by all instances. Each scene-command branch clears it and fills it with string copies
     * of the intent extras just before calling nlpProcess. For example, KON00133 with col "3" and
     * raw "2" leaves index "3" and row "2". Branches that never touch it leave the previous
     * command's entries in place.
     */
    public static HashMap<String, String> nlpParamsMap = new HashMap<String, String>();

    /**
     * Stores the context in the static field, so the most recently built Command decides the
     * context for all of them.
     */
    public Command(Context context) {
        mContext = context;
    }

    /**
     * Used only by the KON00087 branch, which sets mStartService, so this intent is started as a
     * service rather than broadcast.
     */
    private static final String LASTEPISODE_ACTION = "com.iflytek.xiri.video.player.LASTEPISODE";
    /**
     * The previous-channel and next-channel actions are sent through VideoTransit, with the intent
     * package set to this app's own package.
     */
    private static final String PREVCHANNEL_ACTION = "com.iflytek.xiri.video.PREVCHANNEL";
    private static final String NEXTCHANNEL_ACTION = "com.iflytek.xiri.video.NEXTCHANNEL";

    private static String TAG = "Command";

    /**
     * Selects the branch in executeCmd. If it stays empty because the object element or its
     * keycode tag is missing, executeCmd returns false at once.
     */
    public String keycode = "";
    /**
     * Read from the id tag. It is parsed as the selection index for KON00128 and the page index
     * for KON00014. It is also the brightness value for KON00180 and KON00233, where a percent
     * sign is stripped from it in place.
     */
    public String id = "";// 第几个

    /**
     * Filled from the "raw" tag, while col comes from "col". Only KON00133 reads them, parsing
     * each to an int that falls back to 0.
     */
    public String row = "";
    public String col = "";
    /**
     * Both are sent by KON00068, as the channel and number extras. KON00070 sends only name.
     */
    public String channel_id = "";// 频道号
    public String name = "";// 频道名字
    /**
     * Text of the volume tag. KON00003 parses it as an integer. KON00212 strips a percent sign
     * from this field in place and parses the rest as a float.
     */
    public String volume = "";// 音量

    /**
     * Read from the result element rather than from object, so it is filled even when object is
     * absent.
     */
    public String subject = "";// 视频信息||频道
    public String topic = "";// 频道类型
    /**
     * Recognized text of the whole utterance, read from the first rawtext element in the document.
     * It is echoed as feedback and searched for substrings by the settings branch.
     */
    public String rawtext = "";
    public String city_s = "";

    /**
     * Set only from the first datetime element under object, which must then contain both date and
     * date_orig tags.
     */
    public String date = "";
    private String date_org = "";

    /**
     * Taken from the first version element anywhere in the document, before the focus check.
     * Documents that are not commands update it too, and onbegin does not clear it.
     */
    private String version = "";
    /**
     * Filled from the episode_id tag. KON00086, KON00101 and KON00241 parse it as the index, using
     * 0 when parsing fails.
     */
    public String episode = "";// 集
    /**
     * Passed unparsed as the channelIndex string extra for KON00129.
     */
    public String number = "";

    /**
     * Seek and skip components. executeCmd folds them into whole seconds as hour*3600 + minute*60
     * + second. A tag that fails to parse leaves its part at 0.
     */
    public float hour = 0;
    public float minute = 0;
    public float second = 0;

    /**
     * Reset to false at the start of each onbegin. Only the KON00087 branch sets it to true. It
     * then makes the final dispatch call startService instead of sendBroadcast.
     */
    private Boolean mStartService = false;

    /**
     * Copies the four text children of one datetime element. Any child that is missing keeps its
     * empty-string default, so this constructor does not throw on a partial element.
     */
    public class Datetime {
        public String date = "";
        public String date_orig = "";
        public String time = "";
        public String time_orig = "";

        public Datetime(Element element) {
            Element tempElement;
            // getElementsByTagName searches all descendants, not just direct children. A matching
            // tag nested deeper is taken too, and the first in document order wins.
            if (element.getElementsByTagName("date").getLength() > 0) {
                tempElement = (Element) element.getElementsByTagName("date").item(0);
                date = tempElement.getTextContent();
            }
            if (element.getElementsByTagName("date_orig").getLength() > 0) {
                tempElement = (Element) element.getElementsByTagName("date_orig").item(0);
                date_orig = tempElement.getTextContent();
            }
            if (element.getElementsByTagName("time").getLength() > 0) {
                tempElement = (Element) element.getElementsByTagName("time").item(0);
                time = tempElement.getTextContent();
            }
            if (element.getElementsByTagName("time_orig").getLength() > 0) {
                tempElement = (Element) element.getElementsByTagName("time_orig").item(0);
                time_orig = tempElement.getTextContent();
            }
        }
    }

    /**
     * Null unless object contains datetime tags. Then it holds one entry per tag, in document
     * order. KON00240 checks for null and size, and reads only the first entry.
     */
    public List<Datetime> datetimeList;

    @Override
    protected boolean onbegin(Document nlpDoc) {
        mStartService = false;
        try {
            Element resultElement = null;
            // Picks the first result whose first focus text is exactly "cmd". If none qualifies,
            // resultElement is left at the last result, or null when there are none. focus then
            // stays empty and the method returns before using it.
            NodeList targetNode = nlpDoc.getElementsByTagName("result");
            String focus = "";
            int i = 0;

            for (i = 0; i < targetNode.getLength(); i++) {
                resultElement = (Element) targetNode.item(i);
                if (resultElement.getElementsByTagName("focus").getLength() > 0
                        && "cmd".equals(resultElement.getElementsByTagName("focus").item(0).getTextContent())) {
                    focus = resultElement.getElementsByTagName("focus").item(0).getTextContent();
                    break;
                }
            }

            Element versionElement = (Element) nlpDoc.getElementsByTagName("version").item(0);
            if (versionElement != null) {
                version = versionElement.getTextContent();
            }

            MyLog.logD(TAG, "focus=" + focus);
            // focus can only be empty or exactly "cmd" here, because the loop assigns it only on
            // an exact match.
            if (focus == null || !"cmd".equals(focus.toLowerCase())) {
                return false;
            }

            // Every field parsed below is cleared per command.
            keycode = "";
            id = "";
            row = "";
            col = "";
            name = "";
            number = "";
            city_s = "";
            date = "";
            datetimeList = null;
            channel_id = "";
            volume = "";
            subject = "";
            topic = "";
            rawtext = "";
            episode = "";
            hour = 0;
            minute = 0;
            second = 0;

            // A document without a rawtext element makes item(0) null. The resulting
            // NullPointerException lands in the catch below, and onbegin returns false after the
            // fields have already been cleared.
            rawtext = ((Element) nlpDoc.getElementsByTagName("rawtext").item(0)).getTextContent();

            // Without an object element only rawtext and subject get values. keycode stays empty,
            // so executeCmd returns false.
            if (resultElement.getElementsByTagName("object").getLength() > 0) {
                Element object = (Element) resultElement.getElementsByTagName("object").item(0);
                if (object.getElementsByTagName("location").getLength() > 0) {
                    Element temp = (Element) object.getElementsByTagName("location").item(0);
                    // A location tag without a city_s child throws here and aborts the whole
                    // command. The same happens at the datetime lookups below when date or
                    // date_orig is missing.
                    city_s = ((Element) temp.getElementsByTagName("city_s").item(0)).getTextContent();
                }
                if (object.getElementsByTagName("datetime").getLength() > 0) {
                    Element temp = (Element) object.getElementsByTagName("datetime").item(0);
                    // This lookup is stricter than the Datetime constructor: both children must
                    // exist or the command is dropped through the catch.
                    date = temp.getElementsByTagName("date").item(0).getTextContent();
                    date_org = temp.getElementsByTagName("date_orig").item(0).getTextContent();
                }

                if (object.getElementsByTagName("keycode").getLength() > 0) {
                    keycode = ((Element) object.getElementsByTagName("keycode").item(0)).getTextContent();
                }

                if (object.getElementsByTagName("id").getLength() > 0) {
                    id = ((Element) object.getElementsByTagName("id").item(0)).getTextContent();
                }

                // The row field is filled from the tag named "raw".
                if (object.getElementsByTagName("raw").getLength() > 0) {
                    row = ((Element) object.getElementsByTagName("raw").item(0)).getTextContent();
                }

                if (object.getElementsByTagName("col").getLength() > 0) {
                    col = ((Element) object.getElementsByTagName("col").item(0)).getTextContent();
                }

                if (object.getElementsByTagName("channel_id").getLength() > 0) {
                    channel_id = ((Element) object.getElementsByTagName("channel_id").item(0)).getTextContent();
                }

                if (object.getElementsByTagName("name").getLength() > 0) {
                    name = ((Element) object.getElementsByTagName("name").item(0)).getTextContent();
                }

                if (object.getElementsByTagName("volume").getLength() > 0) {
                    volume = ((Element) object.getElementsByTagName("volume").item(0)).getTextContent();
                }

                if (object.getElementsByTagName("hour").getLength() > 0) {
                    // Float parsing accepts fractions. For example, minute "1.5" with no other
                    // parts later gives a 90-second offset. A parse failure is swallowed and
                    // leaves the value at 0.
                    try {
                        hour = Float.parseFloat(((Element) object.getElementsByTagName("hour").item(0)).getTextContent());
                    } catch (Exception e) {
                    }
                }

                if (object.getElementsByTagName("minute").getLength() > 0) {
                    try {
                        minute = Float.parseFloat(((Element) object.getElementsByTagName("minute").item(0)).getTextContent());
                    } catch (Exception e) {
                    }
                }

                if (object.getElementsByTagName("second").getLength() > 0) {
                    try {
                        second = Float.parseFloat(((Element) object.getElementsByTagName("second").item(0)).getTextContent());
                    } catch (Exception e) {
                    }
                }

                if (object.getElementsByTagName("episode_id").getLength() > 0) {
                    episode = ((Element) object.getElementsByTagName("episode_id").item(0)).getTextContent();
                }
                if (object.getElementsByTagName("number").getLength() > 0) {
                  number = ((Element) object.getElementsByTagName("number").item(0)).getTextContent();
                }

                // datetimeList is built only when datetime tags are present.
                if (object.getElementsByTagName("datetime").getLength() > 0) {
                    datetimeList = new ArrayList<Datetime>();
                    NodeList temp = object.getElementsByTagName("datetime");
                    for (int j = 0; j < temp.getLength(); j++) {
                        Element datetimeElement = (Element) temp.item(j);
                        datetimeList.add(new Datetime(datetimeElement));
                    }
                }
            }
            // Searched under the whole result element, so a subject tag inside object also
            // matches.
            if (resultElement.getElementsByTagName("subject").getLength() > 0) {
                subject = resultElement.getElementsByTagName("subject").item(0).getTextContent();
            }

            // Exceptions thrown by executeCmd, such as a NumberFormatException from an unguarded
            // parse, are caught below too and turn the answer into false.
            return executeCmd();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Runs in three stages. The first if-chain covers the look-back, EPG, appliance and
     * fast-forward prompt cases. The second covers scene commands sent through nlpProcess. Then a
     * set parserIntent is dispatched, or, when none is set, the third chain covers HAL-driven
     * volume, brightness and key commands. A keycode matched by no stage gets the "unsupported"
     * reply and an "unknown" upload.
     */
    private Boolean executeCmd() {
        if (keycode == null || "".equals(keycode)) {
            return false;
        }

        Intent parserIntent = null;

        // All four conditions must hold. If any fails, KON00240 matches nothing in the second
        // chain, leaves parserIntent null and ends in the third chain's closing list, which
        // returns false.
        if ("KON00240".equals(keycode) && TVBackManager.isTVBackStatus() 
                && !"".equals(TVBackManager.getTVBackChannelName())
                && datetimeList != null && datetimeList.size() > 0) {
            Intent changeChannelIntent = new Intent();
            String start = "";
            // An empty time means start of day. For example, a first entry with date D and no time
            // gives starttime "D 00:00:00".
            if ("".equals(datetimeList.get(0).time)) {
                start = "00:00:00";
            } else {
                start = datetimeList.get(0).time;
            }
            changeChannelIntent.putExtra("starttime", datetimeList.get(0).date + " " + start);
            // date_orig and time_orig are joined with no separator, unlike starttime.
            changeChannelIntent.putExtra("startinfo", datetimeList.get(0).date_orig + datetimeList.get(0).time_orig);
            changeChannelIntent.putExtra("_token", getTalkid());
            // The start string built above is passed again as a separate argument, alongside the
            // intent that already carries it in extras.
            TVBackManager.changeChanenlByName(mContext, changeChannelIntent,
                    "", TVBackManager.getTVBackChannelName(), datetimeList.get(0).date
                            + " " + start,"", false);
            return true;
        }else  if ("KON00035".equals(keycode)){
            //handle epg
            Intent epgIntent = new Intent("com.iflytek.xiri.video.epg");
            epgIntent.putExtra("_token", getTalkid());
            mContext.startService(epgIntent);
            return true;
        } else if ("KON00036".equals(keycode)
                || "KON00037".equals(keycode)
                || "KON00038".equals(keycode)
                || "KON00039".equals(keycode)
                || "KON00040".equals(keycode)
                || "KON00041".equals(keycode)
                || "KON00042".equals(keycode)
                || "KON00045".equals(keycode)
                || "KON00072".equals(keycode)
                || "KON00073".equals(keycode)
                || "KON00074".equals(keycode)) {

            // Computed once for all eleven appliance codes. It checks whether the package named by
            // the literal is installed, and decides between the broadcast fallback and the
            // "unsupported" reply.
            boolean airtrol = XiriUtil.apkInstalled(mContext, "com.iflytek.showcome");
            Intent airIntent = new Intent();
            airIntent.setAction("com.iflytek.xiri2.app.NOTIFY");
            
            // Every appliance branch follows one pattern. It sets the cmd extra, mirrors it in
            // nlpParamsMap and offers the intent to the current scene under the air-control scene
            // command. When no scene consumes it, it broadcasts the cmd if the package is present
            // and echoes rawtext, or otherwise replies "unsupported". It returns true in every
            // case.
            if ("KON00036".equals(keycode)) {
               airIntent.putExtra("cmd", "poweron");
               nlpParamsMap.clear();
               nlpParamsMap.put("cmd", "poweron");
               boolean result = NlpManager.getInstance(mContext).nlpProcess(airIntent, "$P(_AIRCONTROL)");
               if(!result){ 
                   if(airtrol){
                       Intent tempairIntent = new Intent("com.iflytek.TVDCS.AIR");
                       tempairIntent.putExtra("cmd", "poweron");
                       mContext.sendBroadcast(tempairIntent);                  
                       feedback(rawtext, 2);
                   }else{
                       feedback("暂不支持此功能", 4);
                   }
               }
               return true;
            } else if ("KON00037".equals(keycode)) {
               airIntent.putExtra("cmd", "poweroff");
               nlpParamsMap.clear();
               nlpParamsMap.put("cmd", "poweroff");
               boolean result =NlpManager.getInstance(mContext).nlpProcess(airIntent, "$P(_AIRCONTROL)");
               if(!result){ 
                   if(airtrol){
                       Intent tempairIntent = new Intent("com.iflytek.TVDCS.AIR");
                       tempairIntent.putExtra("cmd", "poweroff");
                       mContext.sendBroadcast(tempairIntent);                  
                       feedback(rawtext, 2);
                   }else{
                       feedback("暂不支持此功能", 4);
                   }
               }
               return true;
            } else if ("KON00038".equals(keycode)) {
                airIntent.putExtra("cmd", "clean");
                nlpParamsMap.clear();
                nlpParamsMap.put("cmd", "clean");
                boolean result =NlpManager.getInstance(mContext).nlpProcess(airIntent, "$P(_AIRCONTROL)");
                if(!result){ 
                    if(airtrol){
                        Intent tempairIntent = new Intent("com.iflytek.TVDCS.AIR");
                        tempairIntent.putExtra("cmd", "clean");
                        mContext.sendBroadcast(tempairIntent);                  
                        feedback(rawtext, 2);
                    }else{
                        feedback("暂不支持此功能", 4);
                    }
                }
               return true;
            }else if("KON00039".equals(keycode)){
                // Sends the same "clean" command as KON00038, through the same scene command and
                // fallback.
                airIntent.putExtra("cmd", "clean");
                nlpParamsMap.clear();
                nlpParamsMap.put("cmd", "clean");
                boolean result = NlpManager.getInstance(mContext).nlpProcess(airIntent, "$P(_AIRCONTROL)");
                if(!result){ 
                    if(airtrol){
                        Intent tempairIntent = new Intent("com.iflytek.TVDCS.AIR");
                        tempairIntent.putExtra("cmd", "clean");
                        mContext.sendBroadcast(tempairIntent);                  
                        feedback(rawtext, 2);
                    }else{
                        feedback("暂不支持此功能", 4);
                    }
                }
               return true;
            }else if("KON00040".equals(keycode)){
                airIntent.putExtra("cmd", "health");
                nlpParamsMap.clear();
                nlpParamsMap.put("cmd", "health");
                boolean result = NlpManager.getInstance(mContext).nlpProcess(airIntent, "$P(_AIRCONTROL)");
                if(!result){ 
                    if(airtrol){
                        Intent tempairIntent = new Intent("com.iflytek.TVDCS.AIR");
                        tempairIntent.putExtra("cmd", "health");
                        mContext.sendBroadcast(tempairIntent);                  
                        feedback(rawtext, 2);
                    }else{
                        feedback("暂不支持此功能", 4);
                    }
                }
               return true;
            }else if("KON00041".equals(keycode)){
                airIntent.putExtra("cmd", "exchangeair");
                nlpParamsMap.clear();
                nlpParamsMap.put("cmd", "exchangeair");
                boolean result = NlpManager.getInstance(mContext).nlpProcess(airIntent, "$P(_AIRCONTROL)");
                if(!result){ 
                    if(airtrol){
                        Intent tempairIntent = new Intent("com.iflytek.TVDCS.AIR");
                        tempairIntent.putExtra("cmd", "exchangeair");
                        mContext.sendBroadcast(tempairIntent);                  
                        feedback(rawtext, 2);
                    }else{
                        feedback("暂不支持此功能", 4);
                    }
                }
               return true;
            }else if("KON00042".equals(keycode)){
                airIntent.putExtra("cmd", "sleep");
                nlpParamsMap.clear();
                nlpParamsMap.put("cmd", "sleep");
                boolean result = NlpManager.getInstance(mContext).nlpProcess(airIntent, "$P(_AIRCONTROL)");
                if(!result){ 
                    if(airtrol){
                        Intent tempairIntent = new Intent("com.iflytek.TVDCS.AIR");
                        tempairIntent.putExtra("cmd", "sleep");
                        mContext.sendBroadcast(tempairIntent);                  
                        feedback(rawtext, 2);
                    }else{
                        feedback("暂不支持此功能", 4);
                    }
                }
               return true;
            }else if("KON00045".equals(keycode)){
                airIntent.putExtra("cmd", "controller");
                nlpParamsMap.clear();
                nlpParamsMap.put("cmd", "controller");
                boolean result = NlpManager.getInstance(mContext).nlpProcess(airIntent, "$P(_AIRCONTROL)");
                if(!result){ 
                    if(airtrol){
                        Intent tempairIntent = new Intent("com.iflytek.TVDCS.AIR");
                        tempairIntent.putExtra("cmd", "controller");
                        mContext.sendBroadcast(tempairIntent);                  
                        feedback(rawtext, 2);
                    }else{
                        feedback("暂不支持此功能", 4);
                    }
                }
               return true;
            }else if("KON00072".equals(keycode)){
                airIntent.putExtra("cmd", "poweron");
                nlpParamsMap.clear();
                nlpParamsMap.put("cmd", "poweron");
                // The three fan codes use the fan scene command and the FAN broadcast action, but
                // gate the fallback on the same installed-package check as the air codes.
                boolean result = NlpManager.getInstance(mContext).nlpProcess(airIntent, "$P(_FANCONTROL)");
                if(!result){ 
                    if(airtrol){
                        Intent tempairIntent = new Intent("com.iflytek.TVDCS.FAN");
                        tempairIntent.putExtra("cmd", "poweron");
                        mContext.sendBroadcast(tempairIntent);                  
                        feedback(rawtext, 2);
                    }else{
                        feedback("暂不支持此功能", 4);
                    }
                }
               return true;
            }else if("KON00073".equals(keycode)){
                airIntent.putExtra("cmd", "poweroff");
                nlpParamsMap.clear();
                nlpParamsMap.put("cmd", "poweroff");
                boolean result = NlpManager.getInstance(mContext).nlpProcess(airIntent, "$P(_FANCONTROL)");
                if(!result){ 
                    if(airtrol){
                        Intent tempairIntent = new Intent("com.iflytek.TVDCS.FAN");
                        tempairIntent.putExtra("cmd", "poweroff");
                        mContext.sendBroadcast(tempairIntent);                  
                        feedback(rawtext, 2);
                    }else{
                        feedback("暂不支持此功能", 4);
                    }
                }
               return true;
            }else if("KON00074".equals(keycode)){
                airIntent.putExtra("cmd", "swing");
                nlpParamsMap.clear();
                nlpParamsMap.put("cmd", "swing");
                boolean result = NlpManager.getInstance(mContext).nlpProcess(airIntent, "$P(_FANCONTROL)");
                if(!result){ 
                    if(airtrol){
                        Intent tempairIntent = new Intent("com.iflytek.TVDCS.FAN");
                        tempairIntent.putExtra("cmd", "swing");
                        mContext.sendBroadcast(tempairIntent);                  
                        feedback(rawtext, 2);
                    }else{
                        feedback("暂不支持此功能", 4);
                    }
                }
               return true;
            }
        }else if("KON00105".equals(keycode) || "KON00107".equals(keycode)){
            // Sends no action. If the current scene offers the play command, the reply asks for a
            // duration, such as "fast forward 3 minutes". Otherwise it says the app lacks the
            // feature. Both inner pairs return true, so these codes never reach later stages.
            boolean isContain = NlpManager.getInstance(mContext).isSceneContainCmd("$P(_PLAY)");
            if(isContain){
              if("KON00105".equals(keycode)){
                  feedback("请指定快进时长，如“快进3分钟”！", 4);
                  return true;
              }else if("KON00107".equals(keycode)){
                  feedback("请指定快退时长，如“快退3分钟”！", 4);
                  return true;
              }
            }else{
                if("KON00105".equals(keycode)){
                    feedback("该应用暂不支持“快进”功能！", 4);
                    return true;
                }else if("KON00107".equals(keycode)){
                    feedback("该应用暂不支持“快退”功能！", 4);
                    return true;
                }
            }
        }
        
        // Every scene branch in this chain offers an EXECUTE intent to the active scene through
        // nlpProcess under a named scene command. If nothing consumes it, the branch uploads an
        // "unknown" record and replies that this screen does not support the function. Either way
        // it returns true.
        if ("KON00128".equals(keycode)) { // 选中
            Intent tdIntent = new Intent();
            tdIntent.setAction("com.iflytek.xiri2.scenes.EXECUTE");
            int tdId = 0;
            try {
                // A missing or non-numeric id leaves the index at 0. For example, id "3" selects
                // index 3.
                tdId = Integer.parseInt(id);
            } catch (Exception e) {
            }
            tdIntent.putExtra("index", tdId);
            // Here row is an empty String extra, while KON00133 puts an int under the same key.
            // Receivers must cope with both types.
            tdIntent.putExtra("row", "");
            nlpParamsMap.clear();
            nlpParamsMap.put("index", String.valueOf(tdId));
            boolean result =NlpManager.getInstance(mContext).nlpProcess(tdIntent, "$P(_SELECT)");
            if (!result) {
                Collector.getInstance(mContext).uploadNlpInfo(null, "unknown", null, null, null);
                feedback("该界面下暂不支持此功能", 4);
            }
            return true;
        }else if ("KON00133".equals(keycode)) { // 选中
            Intent tdIntent = new Intent();
            tdIntent.setAction("com.iflytek.xiri2.scenes.EXECUTE");
            int tdId = 0;
            // This local row shadows the field, so the field is read as this.row. The index comes
            // from col, not id.
            int row = 0;
            try {
                tdId = Integer.parseInt(col);
            } catch (Exception e) {
            }
            try {
                row = Integer.parseInt(this.row);
            } catch (Exception e) {
            }
            tdIntent.putExtra("index", tdId);
            tdIntent.putExtra("row", row);
            nlpParamsMap.clear();
            nlpParamsMap.put("index", String.valueOf(tdId));
            nlpParamsMap.put("row", String.valueOf(row));
            boolean result =NlpManager.getInstance(mContext).nlpProcess(tdIntent, "$P(_SELECT)");
            if (!result) {
                Collector.getInstance(mContext).uploadNlpInfo(null, "unknown", null, null, null);
                feedback("该界面下暂不支持此功能", 4);
            }
            return true;
        } else if ("KON00008".equals(keycode)) { // 播放
            Intent tdIntent = new Intent();
            tdIntent.setAction("com.iflytek.xiri2.scenes.EXECUTE");
            // KON00008, KON00009 and KON00010 differ only in the _action value, PLAY, PAUSE or
            // RESUME, all sent under the play scene command.
            tdIntent.putExtra("_action", "PLAY");
            nlpParamsMap.clear();
            nlpParamsMap.put("_action", "PLAY");
            boolean result =NlpManager.getInstance(mContext).nlpProcess(tdIntent, "$P(_PLAY)");
            if (!result) {
                Collector.getInstance(mContext).uploadNlpInfo(null, "unknown", null, null, null);
                feedback("该界面下暂不支持此功能", 4);
            }
            return true;
        } else if ("KON00009".equals(keycode)) { // 暂停
            Intent tdIntent = new Intent();
            tdIntent.setAction("com.iflytek.xiri2.scenes.EXECUTE");
            tdIntent.putExtra("_action", "PAUSE");
            nlpParamsMap.clear();
            nlpParamsMap.put("_action", "PAUSE");
            boolean result =NlpManager.getInstance(mContext).nlpProcess(tdIntent, "$P(_PLAY)");
            if (!result) {
                Collector.getInstance(mContext).uploadNlpInfo(null, "unknown", null, null, null);
                feedback("该界面下暂不支持此功能", 4);
            }
            return true;
        } else if ("KON00010".equals(keycode)) {// 继续
            Intent tdIntent = new Intent();
            tdIntent.setAction("com.iflytek.xiri2.scenes.EXECUTE");
            tdIntent.putExtra("_action", "RESUME");
            nlpParamsMap.clear();
            nlpParamsMap.put("_action", "RESUME");
            boolean result =NlpManager.getInstance(mContext).nlpProcess(tdIntent, "$P(_PLAY)");
            if (!result) {
                Collector.getInstance(mContext).uploadNlpInfo(null, "unknown", null, null, null);
                feedback("该界面下暂不支持此功能", 4);
            }
            return true;
        } else if ("KON00086".equals(keycode)) { // 第几集
            Intent tdIntent = new Intent();
            tdIntent.setAction("com.iflytek.xiri2.scenes.EXECUTE");
            tdIntent.putExtra("_action", "INDEX");
            int tdId = 0;
            // An episode that is empty or non-numeric gives index 0. KON00101 and KON00241 below
            // repeat this branch exactly.
            try {
                tdId = Integer.parseInt(episode);// 可能是第几集
            } catch (Exception e) {
            }
            tdIntent.putExtra("index", tdId);
            nlpParamsMap.clear();
            nlpParamsMap.put("_action", "INDEX");
            nlpParamsMap.put("index", String.valueOf(tdId));
            boolean result =NlpManager.getInstance(mContext).nlpProcess(tdIntent, "$P(_EPISODE)");
            if (!result) {
                Collector.getInstance(mContext).uploadNlpInfo(null, "unknown", null, null, null);
                feedback("该界面下暂不支持此功能", 4);
            }
            return true;
        } else if ("KON00101".equals(keycode)) {
            Intent tdIntent = new Intent();
            tdIntent.setAction("com.iflytek.xiri2.scenes.EXECUTE");
            tdIntent.putExtra("_action", "INDEX");
            int tdId = 0;
            try {
                tdId = Integer.parseInt(episode);// 可能是第几集
            } catch (Exception e) {
            }
            tdIntent.putExtra("index", tdId);
            nlpParamsMap.clear();
            nlpParamsMap.put("_action", "INDEX");
            nlpParamsMap.put("index", String.valueOf(tdId));
            boolean result =NlpManager.getInstance(mContext).nlpProcess(tdIntent, "$P(_EPISODE)");
            if (!result) {
                Collector.getInstance(mContext).uploadNlpInfo(null, "unknown", null, null, null);
                feedback("该界面下暂不支持此功能", 4);
            }
            return true;
        } else if ("KON00241".equals(keycode)) {
            Intent tdIntent = new Intent();
            tdIntent.setAction("com.iflytek.xiri2.scenes.EXECUTE");
            tdIntent.putExtra("_action", "INDEX");
            int tdId = 0;
            try {
                tdId = Integer.parseInt(episode);// 可能是第几集
            } catch (Exception e) {
            }
            tdIntent.putExtra("index", tdId);
            nlpParamsMap.clear();
            nlpParamsMap.put("_action", "INDEX");
            nlpParamsMap.put("index", String.valueOf(tdId));
            boolean result =NlpManager.getInstance(mContext).nlpProcess(tdIntent, "$P(_EPISODE)");
            if (!result) {
                Collector.getInstance(mContext).uploadNlpInfo(null, "unknown", null, null, null);
                feedback("该界面下暂不支持此功能", 4);
            }
            return true;
        } else if ("KON00087".equals(keycode)) { // 上一集
            // Only this branch builds a parserIntent without returning. Control falls through to
            // the dispatch after the chain, which starts it as a service because mStartService is
            // now true.
            parserIntent = new Intent(LASTEPISODE_ACTION);
            parserIntent.putExtra("info", rawtext);
            mStartService = true;
        } else if ("KON00091".equals(keycode)) { // 上一集
            // KON00091 and KON00111 send identical PREV intents under the episode scene command.
            // KON00092 and KON00114 do the same with NEXT.
            Intent tdIntent = new Intent();
            tdIntent.setAction("com.iflytek.xiri2.scenes.EXECUTE");
            tdIntent.putExtra("_action", "PREV");
            nlpParamsMap.clear();
            nlpParamsMap.put("_action", "PREV");
            boolean result =NlpManager.getInstance(mContext).nlpProcess(tdIntent, "$P(_EPISODE)");
            if (!result) {
                Collector.getInstance(mContext).uploadNlpInfo(null, "unknown", null, null, null);
                feedback("该界面下暂不支持此功能", 4);
            }
            return true;
        } else if ("KON00092".equals(keycode)) { // 下一集
            Intent tdIntent = new Intent();
            tdIntent.setAction("com.iflytek.xiri2.scenes.EXECUTE");
            tdIntent.putExtra("_action", "NEXT");
            nlpParamsMap.clear();
            nlpParamsMap.put("_action", "NEXT");
            boolean result =NlpManager.getInstance(mContext).nlpProcess(tdIntent, "$P(_EPISODE)");
            if (!result) {
                Collector.getInstance(mContext).uploadNlpInfo(null, "unknown", null, null, null);
                feedback("该界面下暂不支持此功能", 4);
            }
            return true;
        } else if ("KON00093".equals(keycode)) { // 重播
            Intent tdIntent = new Intent();
            tdIntent.setAction("com.iflytek.xiri2.scenes.EXECUTE");
            tdIntent.putExtra("_action", "RESTART");
            nlpParamsMap.clear();
            nlpParamsMap.put("_action", "RESTART");
            boolean result =NlpManager.getInstance(mContext).nlpProcess(tdIntent, "$P(_PLAY)");
            if (!result) {
                Collector.getInstance(mContext).uploadNlpInfo(null, "unknown", null, null, null);
                feedback("该界面下暂不支持此功能", 4);
            }
            return true;
        } else if ("KON00106".equals(keycode)) { // 快进
            Intent tdIntent = new Intent();
            tdIntent.setAction("com.iflytek.xiri2.scenes.EXECUTE");
            tdIntent.putExtra("_action", "FORWARD");
            // Truncates to whole seconds. For example, hour 1, minute 2 and second 3.5 give 3600 +
            // 120 + 3.5 = 3723.5, cast to 3723.
            int position = (int) (hour * 3600 + minute * 60 + second);
            tdIntent.putExtra("offset", position);
            MyLog.logD(TAG, "快进" + " " + position);
            nlpParamsMap.clear();
            nlpParamsMap.put("_action", "FORWARD");
            nlpParamsMap.put("offset", String.valueOf(position));
            boolean result =NlpManager.getInstance(mContext).nlpProcess(tdIntent, "$P(_PLAY)");
            if (!result) {
                Collector.getInstance(mContext).uploadNlpInfo(null, "unknown", null, null, null);
                feedback("该界面下暂不支持此功能", 4);
            }
            return true;
        } else if ("KON00108".equals(keycode)) { // 快退
            Intent tdIntent = new Intent();
            tdIntent.setAction("com.iflytek.xiri2.scenes.EXECUTE");
            tdIntent.putExtra("_action", "BACKWARD");
            int position = (int) (hour * 3600 + minute * 60 + second);
            tdIntent.putExtra("offset", position);
            MyLog.logD(TAG, "快退" + " " + position);
            nlpParamsMap.clear();
            nlpParamsMap.put("_action", "BACKWARD");
            nlpParamsMap.put("offset", String.valueOf(position));
            boolean result =NlpManager.getInstance(mContext).nlpProcess(tdIntent, "$P(_PLAY)");
            if (!result) {
                Collector.getInstance(mContext).uploadNlpInfo(null, "unknown", null, null, null);
                feedback("该界面下暂不支持此功能", 4);
            }
            return true;
        } else if ("KON00113".equals(keycode)) { // 跳到
            Intent tdIntent = new Intent();
            tdIntent.setAction("com.iflytek.xiri2.scenes.EXECUTE");
            tdIntent.putExtra("_action", "SEEK");
            int position = (int) (hour * 3600 + minute * 60 + second);
            // The seek intent carries the value as "position", while nlpParamsMap stores it under
            // "offset".
            tdIntent.putExtra("position", position);
            MyLog.logD(TAG, "跳到" + " " + position);
            nlpParamsMap.clear();
            nlpParamsMap.put("_action", "SEEK");
            nlpParamsMap.put("offset", String.valueOf(position));
            boolean result =NlpManager.getInstance(mContext).nlpProcess(tdIntent, "$P(_PLAY)");
            if (!result) {
                Collector.getInstance(mContext).uploadNlpInfo(null, "unknown", null, null, null);
                feedback("该界面下暂不支持此功能", 4);
            }
            return true;

        } else if ("KON00011".equals(keycode)) {
            // 返回
            HashMap<String, String> params = new HashMap<String, String>();
            // The usage record is uploaded before the scene is tried, so it is sent whether or not
            // a scene consumes EXIT.
            params.put("keycode", "KON00011");
            Collector.getInstance(mContext).uploadNlpInfo("control", "global", null,
                    null, params);
            Intent tdIntent = new Intent();
            tdIntent.setAction("com.iflytek.xiri2.scenes.EXECUTE");
            tdIntent.putExtra("_action", "EXIT");
            nlpParamsMap.clear();
            nlpParamsMap.put("_action", "EXIT");
            boolean result =NlpManager.getInstance(mContext).nlpProcess(tdIntent, "$P(_PLAY)");
            // When no scene consumes EXIT, the back key is sent through the HAL.
            // EventManager is used only if the HAL is absent or refuses.
            if (!result) {
                Bundle data = new Bundle();
                data.putInt("keycode", KeyEvent.KEYCODE_BACK);
                IHAL iHAL = Creator.getInstance(mContext).getHAL();
                MyLog.logD(TAG, "iHAL=" + iHAL);
                boolean bHAL = false;
                if (iHAL != null) {
                    bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.SendKey", data);
                }
                if (!bHAL) {
                    EventManager.sendKey(KeyEvent.KEYCODE_BACK);
                }
                feedback("返回", 2);
            }
            return true;
        } else if ("KON00111".equals(keycode)) { // 上一集
            Intent tdIntent = new Intent();
            tdIntent.setAction("com.iflytek.xiri2.scenes.EXECUTE");
            tdIntent.putExtra("_action", "PREV");
            nlpParamsMap.clear();
            nlpParamsMap.put("_action", "PREV");
            boolean result =NlpManager.getInstance(mContext).nlpProcess(tdIntent, "$P(_EPISODE)");
            if (!result) {
                Collector.getInstance(mContext).uploadNlpInfo(null, "unknown", null, null, null);
                feedback("该界面下暂不支持此功能", 4);
            }
            return true;
        } else if ("KON00114".equals(keycode)) { // 下一集
            Intent tdIntent = new Intent();
            tdIntent.setAction("com.iflytek.xiri2.scenes.EXECUTE");
            tdIntent.putExtra("_action", "NEXT");
            nlpParamsMap.clear();
            nlpParamsMap.put("_action", "NEXT");
            boolean result =NlpManager.getInstance(mContext).nlpProcess(tdIntent, "$P(_EPISODE)");
            if (!result) {
                Collector.getInstance(mContext).uploadNlpInfo(null, "unknown", null, null, null);
                feedback("该界面下暂不支持此功能", 4);
            }
            return true;
        } else if ("KON00034".equals(keycode)) {
            // Returns false immediately, with no feedback and no upload.
            return false;
        } else if ("KON00068".equals(keycode)) { // 调到xx台
            Intent tdIntent = new Intent();
            tdIntent.setAction("com.iflytek.xiri2.scenes.EXECUTE");
            tdIntent.putExtra("channel", name);
            tdIntent.putExtra("number", channel_id);
            nlpParamsMap.clear();
            nlpParamsMap.put("channel", name);
            nlpParamsMap.put("number", channel_id);
            // The nlpProcess result is ignored, so a channel request no scene takes gets no
            // "unsupported" reply.
            NlpManager.getInstance(mContext).nlpProcess(tdIntent, "$P(_SET_CHANNEL)");
            return true;
        } else if ("KON00070".equals(keycode)) {
            // 调到XX频道
            Intent tdIntent = new Intent();
            tdIntent.setAction("com.iflytek.xiri2.scenes.EXECUTE");
            tdIntent.putExtra("channel", name);
            nlpParamsMap.clear();
            nlpParamsMap.put("channel", name);
            NlpManager.getInstance(mContext).nlpProcess(tdIntent, "$P(_SET_CHANNEL)");
            return true;
        } else if ("KON00012".equals(keycode)) {
            // 上一页
            Intent tdIntent = new Intent();
            tdIntent.setAction("com.iflytek.xiri2.scenes.EXECUTE");
            tdIntent.putExtra("_action", "PREV");
            nlpParamsMap.clear();
            nlpParamsMap.put("_action", "PREV");
            boolean result =NlpManager.getInstance(mContext).nlpProcess(tdIntent, "$P(_PAGE)");
            if (!result) {
                Collector.getInstance(mContext).uploadNlpInfo(null, "unknown", null, null, null);
                feedback("该界面下暂不支持此功能", 4);
            }
            return true;
        } else if ("KON00013".equals(keycode)) {
            // 下一页
            Intent tdIntent = new Intent();
            tdIntent.setAction("com.iflytek.xiri2.scenes.EXECUTE");
            tdIntent.putExtra("_action", "NEXT");
            nlpParamsMap.clear();
            nlpParamsMap.put("_action", "NEXT");
            boolean result =NlpManager.getInstance(mContext).nlpProcess(tdIntent, "$P(_PAGE)");
            if (!result) {
                Collector.getInstance(mContext).uploadNlpInfo(null, "unknown", null, null, null);
                feedback("该界面下暂不支持此功能", 4);
            }
            return true;
        } else if ("KON00014".equals(keycode)) {// 跳到第几页
            Intent tdIntent = new Intent();
            tdIntent.setAction("com.iflytek.xiri2.scenes.EXECUTE");
            tdIntent.putExtra("_action", "INDEX");
            int tdId = 0;
            try {
                tdId = Integer.parseInt(id);
            } catch (Exception e) {
            }
            tdIntent.putExtra("index", tdId);
            nlpParamsMap.clear();
            nlpParamsMap.put("_action", "INDEX");
            nlpParamsMap.put("index", String.valueOf(tdId));
            boolean result =NlpManager.getInstance(mContext).nlpProcess(tdIntent, "$P(_PAGE)");
            if (!result) {
                Collector.getInstance(mContext).uploadNlpInfo(null, "unknown", null, null, null);
                feedback("该界面下暂不支持此功能", 4);
            }
            return true;
        } else if ("KON00220".equals(keycode)) {// 录制节目列表
            Intent tdIntent = new Intent();
            tdIntent.setAction("com.iflytek.xiri2.scenes.EXECUTE");
            // Sends no extras and does not clear nlpParamsMap, which keeps whatever the previous
            // scene command stored.
            boolean result =NlpManager.getInstance(mContext).nlpProcess(tdIntent, "$P(_PLAYRECORD)");
            if (!result) {
                Collector.getInstance(mContext).uploadNlpInfo(null, "unknown", null, null, null);
                feedback("该界面下暂不支持此功能", 4);
            }
            return true;
        }else if ("KON00129".equals(keycode)) {// 按序号切换频道
            Intent tvChannelIntent = new Intent("com.iflytek.xiri.tvchannel");
            // The number text goes through as a String extra, unparsed and unchecked.
            tvChannelIntent.putExtra("channelIndex", number);
            tvChannelIntent.putExtra("_token", getTalkid());
            VideoTransit.getInstance(mContext).execute(tvChannelIntent);
            return true;
        } else if ("KON00117".equals(keycode)) {
            feedback("预约管理", 2);
            // KON00117 and KON00071 both say "reservation management" and open the reservation
            // listener.
            IReserve.getInstance().getiReserveListener().onReserveOpen();
            return true;
        } else if ("KON00071".equals(keycode)) {
            feedback("预约管理", 2);
            IReserve.getInstance().getiReserveListener().onReserveOpen();
            return true;
        }else if("KON00046".equals(keycode)){
            parserIntent = new Intent(PREVCHANNEL_ACTION);
            parserIntent.putExtra("info", rawtext);
            // Restricting the package keeps this intent inside the app before VideoTransit
            // executes it.
            parserIntent.setPackage(mContext.getPackageName());
            VideoTransit.getInstance(mContext).execute(parserIntent);
            return true;
        }else if("KON00047".equals(keycode)){
            parserIntent = new Intent(NEXTCHANNEL_ACTION);
            parserIntent.putExtra("info", rawtext);
            parserIntent.setPackage(mContext.getPackageName());
            VideoTransit.getInstance(mContext).execute(parserIntent);
            return true;
        }
        // For a broadcast, rawtext is echoed as feedback unless it is empty or the keycode is
        // KON00001. Started services get no feedback here.
        if (parserIntent != null) {
            parserIntent.putExtra("_token", getTalkid());
            if (!mStartService) {
                mContext.sendBroadcast(parserIntent);
                if (rawtext != null && !"".equals(rawtext) && !"KON00001".equals(keycode)) {
                    feedback(rawtext, 2);
                }
            } else {
                mContext.startService(parserIntent);
            }
        }else{
            // data carries HAL outputs such as GetVolume results and key codes, and cb carries
            // values to set. Several branches replace data with a fresh Bundle before use.
            Bundle data = new Bundle();
            Bundle cb = new Bundle();
            if ("KON00004".equals(keycode)) {
                // 加大音量
                int maxVolumn = VolumnUtil.getInstance(mContext).getMaxVolumn();
                boolean bHAL = false;
                data = new Bundle();
                IHAL iHAL = Creator.getInstance(mContext).getHAL();
                MyLog.logD(TAG, "iHAL=" + iHAL);
                // A HAL that cannot read the volume takes the volume key below. If GetVolume
                // succeeds but leaves no "volume" entry, getInt yields 0, so the new level is
                // computed from zero.
                if (iHAL != null && iHAL.control(mContext, "com.iflytek.xiri2.hal.GetVolume", data)) {
                    int nVolume = data.getInt("volume");
                    int newVolume = nVolume + Constants.HALVOLSTEP;
                    // Clamped to the maximum. For example, if the step were 5 and the maximum 100,
                    // current 98 gives 103, which becomes 100 and the reply says the maximum is
                    // reached.
                    if (newVolume > maxVolumn) {
                        newVolume = maxVolumn;
                        cb.putInt("volume", newVolume);
                        bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.SetVolume", cb);
                        if (bHAL) {
                            feedback("音量已达到最大值", 2);
                        }
                    } else {
                        cb.putInt("volume", newVolume);
                        bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.SetVolume", cb);
                        if (bHAL) {
                            feedback("音量增大", 2);
                        }
                    }
                }
                // Without a HAL, or when GetVolume or SetVolume fails, the volume-up key is sent
                // instead.
                if (!bHAL) {
                    EventManager.sendKey(KeyEvent.KEYCODE_VOLUME_UP);
                    feedback("音量增大", 2);
                }
                // The upload runs after every path, including the key fallback, and records only
                // the keycode.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("keycode", "KON00004");
                Collector.getInstance(mContext).uploadNlpInfo("control", "global",
                        null, null, params);
                return true;
            } else if ("KON00005".equals(keycode)) {
                // 减小音量
                int minVolumn = VolumnUtil.getInstance(mContext).getMinVolumn();
                boolean bHAL = false;
                data = new Bundle();
                IHAL iHAL = Creator.getInstance(mContext).getHAL();
                MyLog.logD(TAG, "iHAL=" + iHAL);
                if (iHAL != null && iHAL.control(mContext, "com.iflytek.xiri2.hal.GetVolume", data)) {
                    int nVolume = data.getInt("volume");
                    int newVolume = nVolume - Constants.HALVOLSTEP;
                    // Clamped to the minimum. For example, if the step were 5 and the minimum 0,
                    // current 3 gives -2, which becomes 0 and the reply says the minimum is
                    // reached.
                    if (newVolume < minVolumn) {
                        newVolume = minVolumn;
                        cb.putInt("volume", newVolume);
                        bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.SetVolume", cb);
                        if (bHAL) {
                            feedback("音量已达到最小值", 2);
                        }
                    } else {
                        cb.putInt("volume", newVolume);
                        bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.SetVolume", cb);
                        if (bHAL) {
                            feedback("音量减小", 2);
                        }
                    }
                }
                // Without a HAL, or when GetVolume or SetVolume fails, the volume-down key is sent
                // instead.
                if (!bHAL) {
                    EventManager.sendKey(KeyEvent.KEYCODE_VOLUME_DOWN);
                    feedback("音量减小", 2);
                }
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("keycode", "KON00005");
                Collector.getInstance(mContext).uploadNlpInfo("control", "global",
                        null, null, params);
                return true;
            } else if ("KON00212".equals(keycode)) {
                // 设置音量XX%
                int maxVolumn = VolumnUtil.getInstance(mContext).getMaxVolumn();
                // Edits the field in place, so the percent sign is gone for the feedback text
                // below too.
                if(volume.contains("%")){
                    MyLog.logD(TAG, "Contain %");
                    volume = volume.replace("%", "");
                }else{
                    MyLog.logD(TAG, "not contain %");
                }
                // A non-numeric value throws here, before any feedback, upload or HAL call, and
                // onbegin then returns false. Only the upper end is capped at 100 percent, so a
                // negative value is passed through.
                float volumnPercent = Float.parseFloat(volume);
                volumnPercent = Math.min(volumnPercent, 100) / 100;
                // Percent of the HAL maximum. For example, "50%" with a maximum of 100 sets 50.
                // Values over 100% set the maximum.
                cb.putInt("volume", (int) (maxVolumn * volumnPercent));
                boolean bHAL = false;
                data = new Bundle();
                IHAL iHAL = Creator.getInstance(mContext).getHAL();
                MyLog.logD(TAG, "iHAL=" + iHAL);
                if (iHAL != null) {
                    bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.SetVolume", cb);
                }
                if (!bHAL) {
                    // The fallback scales by the default maximum instead of the HAL maximum. For
                    // example, "25%" with a default maximum of 15 sets (int)3.75 = 3.
                    int volume = (int) (Constants.DEFMAXVOL * volumnPercent);
                    VolumnUtil.getInstance(mContext).setVolumn(volume);
                }
                // Uses the stripped field text, not the computed level, so "50%" reads back as
                // "音量50%".
                feedback("音量" + volume + "%", 2);
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("keycode", "KON00212");
                // Records the HAL-scale level even when the VolumnUtil fallback set the volume
                // instead.
                params.put("volume", String.valueOf((int) (maxVolumn * volumnPercent)));
                Collector.getInstance(mContext).uploadNlpInfo("control", "global",
                        null, null, params);
                return true;
            } else if ("KON00232".equals(keycode)) {
                // 音量中等
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("keycode", "KON00232");
                // The upload uses half of HALMAXVOL, while the HAL receives half of the VolumnUtil
                // maximum and the fallback half of DEFMAXVOL. Each cast truncates, so an odd
                // maximum such as 15 gives 7.
                params.put("volume", String.valueOf((int) (Constants.HALMAXVOL * 0.5)));
                Collector.getInstance(mContext).uploadNlpInfo("control", "global",
                        null, null, params);
                boolean bHAL = false;
                cb.putInt("volume", (int) (VolumnUtil.getInstance(mContext).getMaxVolumn() * 0.5));
                data = new Bundle();
                IHAL iHAL = Creator.getInstance(mContext).getHAL();
                MyLog.logD(TAG, "iHAL=" + iHAL);
                if (iHAL != null) {
                    bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.SetVolume", cb);
                }
                if (!bHAL) {
                    int volume = (int) (Constants.DEFMAXVOL * 0.5);
                    VolumnUtil.getInstance(mContext).setVolumn(volume);
                }
                feedback("音量中等", 2);
                return true;
            } else if ("KON00003".equals(keycode)) {
                // 设置音量
                int volume = 0;
                int maxVolumn = VolumnUtil.getInstance(mContext).getMaxVolumn();
                int minVolumn = VolumnUtil.getInstance(mContext).getMinVolumn();
                boolean bHAL = false;
                data = new Bundle();
                IHAL iHAL = Creator.getInstance(mContext).getHAL();
                // A value that does not parse gets the range reply, with HAL limits when a HAL
                // exists and default limits otherwise. The branch returns without uploading.
                try {
                    volume = Integer.parseInt(this.volume);
                } catch (Exception e) {
                    if (Creator.getInstance(mContext).getHAL() != null) {
                        feedback("可设定的音量范围是" + minVolumn + "至" + maxVolumn, 4);
                    } else {
                        feedback("可设定的音量范围是" + Constants.DEFMINVOL + "至" + Constants.DEFMAXVOL,
                                4);
                    }
                    return true;
                }
                if (iHAL != null) {
                    // Setting bHAL to true here only blocks the VolumnUtil fallback. It does not
                    // mean the HAL changed the volume.
                    if (volume > maxVolumn || volume < minVolumn) {// 超过最大最小值合法范围
                        bHAL = true;
                        feedback("可设定的音量范围是" + minVolumn + "至" + maxVolumn,
                                4);
                    } else {
                        cb.putInt("volume", volume);
                        MyLog.logD(TAG, "iHAL=" + iHAL);
                        bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.SetVolume", cb);
                        if (bHAL) {
                            feedback("音量" + volume, 2);
                        }
                    }
                }
                // Reached without a HAL, or when SetVolume failed. The value is then checked
                // against the default range. For example, 120 with a default maximum of 100 gets
                // the range reply.
                if (!bHAL) {
                    if (volume <= Constants.DEFMAXVOL && volume >= Constants.DEFMINVOL) {
                        VolumnUtil.getInstance(mContext).setVolumn(volume);
                        feedback("音量" + volume, 2);
                    } else {
                        feedback("可设定的音量范围是" + Constants.DEFMINVOL + "至" + Constants.DEFMAXVOL,
                                4);
                    }
                }
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("keycode", "KON00003");
                params.put("volume", String.valueOf(volume));
                Collector.getInstance(mContext).uploadNlpInfo("control", "global",
                        null, null, params);
                return true;
            } else if ("KON00203".equals(keycode)) {
                // 最大声音
                int maxVolumn = VolumnUtil.getInstance(mContext).getMaxVolumn();
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("keycode", "KON00203");
                params.put("volume", String.valueOf(maxVolumn));
                Collector.getInstance(mContext).uploadNlpInfo("control", "global",
                        null, null, params);
                boolean bHAL = false;
                // The HAL is given the VolumnUtil maximum, but the fallback sets DEFMAXVOL. The
                // upload records the VolumnUtil maximum.
                cb.putInt("volume", maxVolumn);
                data = new Bundle();
                IHAL iHAL = Creator.getInstance(mContext).getHAL();
                MyLog.logD(TAG, "iHAL=" + iHAL);
                if (iHAL != null) {
                    bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.SetVolume", cb);
                }
                if (!bHAL) {
                    VolumnUtil.getInstance(mContext).setVolumn(Constants.DEFMAXVOL);
                }
                feedback("最大音量", 2);
                return true;
            } else if ("KON00204".equals(keycode)) {
                // 最小声音
                int minVolumn = VolumnUtil.getInstance(mContext).getMinVolumn();
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("keycode", "KON00204");
                params.put("volume", String.valueOf(minVolumn));
                Collector.getInstance(mContext).uploadNlpInfo("control", "global",
                        null, null, params);
                boolean bHAL = false;
                // Mirrors the maximum branch: VolumnUtil minimum for the HAL and the upload,
                // DEFMINVOL for the fallback.
                cb.putInt("volume", minVolumn);
                data = new Bundle();
                IHAL iHAL = Creator.getInstance(mContext).getHAL();
                MyLog.logD(TAG, "iHAL=" + iHAL);
                if (iHAL != null) {
                    bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.SetVolume", cb);
                }
                if (!bHAL) {
                    VolumnUtil.getInstance(mContext).setVolumn(Constants.DEFMINVOL);
                }
                feedback("最小音量", 2);
                return true;
            } else if ("KON00002".equals(keycode)) {
                // 设为静音
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("keycode", "KON00002");
                Collector.getInstance(mContext).uploadNlpInfo("control", "global",
                        null, null, params);
                boolean bHAL = false;
                // Mute passes a boolean to SetMute. When the HAL is absent or refuses,
                // VolumnUtil.setSilent is used. KON00134 below does the reverse with false and
                // setNormal.
                cb.putBoolean("mute", true);
                data = new Bundle();
                IHAL iHAL = Creator.getInstance(mContext).getHAL();
                MyLog.logD(TAG, "iHAL=" + iHAL);
                if (iHAL != null) {
                    bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.SetMute", cb);
                }
                if (!bHAL) {
                    VolumnUtil.getInstance(mContext).setSilent();
                }
                feedback("设置静音", 2);
                return true;
            } else if ("KON00134".equals(keycode)) {
                // 取消静音
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("keycode", "KON00134");
                Collector.getInstance(mContext).uploadNlpInfo("control", "global",
                        null, null, params);
                boolean bHAL = false;
                cb.putBoolean("mute", false);
                data = new Bundle();
                IHAL iHAL = Creator.getInstance(mContext).getHAL();
                MyLog.logD(TAG, "iHAL=" + iHAL);
                if (iHAL != null) {
                    bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.SetMute", cb);
                }
                if (!bHAL) {
                    VolumnUtil.getInstance(mContext).setNormal();
                }
                feedback("取消静音", 2);
                return true;
            } else if ("KON00181".equals(keycode)) {
                // 调高亮度
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("keycode", "KON00181");
                Collector.getInstance(mContext).uploadNlpInfo("control", "global",
                        null, null, params);
                data = new Bundle();
                boolean bHAL = false;
                IHAL iHAL = Creator.getInstance(mContext).getHAL();
                MyLog.logD(TAG, "iHAL=" + iHAL);
                if (iHAL != null) {
                    // A HAL that cannot report brightness ends the branch here with the
                    // "unsupported" reply, and the set is not attempted.
                    bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.GetBrightness", data);
                    if (!bHAL) {
                        feedback("暂不支持亮度增大功能", 4);
                        return true;
                    }
                    int nBrightness = data.getInt("brightness");
                    // A reported brightness of 0, which is also what a missing "brightness" entry
                    // yields, switches to the HAL's relative IncreaseBrightness instead of a
                    // computed set.
                    if (nBrightness == 0) {
                        bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.IncreaseBrightness", cb);
                        if (bHAL) {
                            feedback("亮度增大", 2);
                        }
                    } else {
                        // For example, if the step were 10 and the maximum 100, current 95 gives
                        // 105, which is clamped to 100 and reported as the maximum.
                        int newBrightness = nBrightness + Constants.HALBRIGHTSTEP;
                        if (newBrightness > Constants.HALMAXBRIGHT) {
                            newBrightness = Constants.HALMAXBRIGHT;
                            cb.putInt("brightness", newBrightness);
                            bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.SetBrightness", cb);
                            if (bHAL) {
                                feedback("亮度已达到最大值", 2);
                            }
                        } else {
                            cb.putInt("brightness", newBrightness);
                            bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.SetBrightness", cb);
                            if (bHAL) {
                                feedback("亮度增大", 2);
                            }
                        }
                    }
                }
                // Also reached when no HAL exists, so brightness has no fallback path.
                if (!bHAL) {
                    feedback("暂不支持亮度增大功能", 4);
                }
                return true;
            } else if ("KON00233".equals(keycode)) {
                // 调节亮度XX%
                if(id.contains("%")){
                    MyLog.logD(TAG, "Contain %");
                    id = id.replace("%", "");
                }else{
                    MyLog.logD(TAG, "not contain %");
                }
                // Not clamped. "150%" gives 1.5 times HALMAXBRIGHT, and "30%" with a maximum of
                // 100 gives 30. Non-numeric text throws, and onbegin returns false.
                float brightPercent = Float.parseFloat(id);
                brightPercent = brightPercent / 100;
                cb.putInt("brightness", (int) (Constants.HALMAXBRIGHT * brightPercent));
                boolean bHAL = false;
                data = new Bundle();
                IHAL iHAL = Creator.getInstance(mContext).getHAL();
                MyLog.logD(TAG, "iHAL=" + iHAL);
                if (iHAL != null) {
                    bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.SetBrightness", cb);
                }
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("keycode", "KON00233");
                // Records the percent text after the sign was stripped, and only after the HAL
                // call.
                params.put("brightness", String.valueOf(id));
                Collector.getInstance(mContext).uploadNlpInfo("control", "global",
                        null, null, params);
                if (bHAL) {
                    feedback("亮度" + id +"%", 2);
                }
                else {
                    feedback("暂不支持亮度"+ id +"%功能", 4);
                }
                return true;
            } else if ("KON00182".equals(keycode)) {
                // 调低亮度
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("keycode", "KON00182");
                Collector.getInstance(mContext).uploadNlpInfo("control", "global",
                        null, null, params);
                data = new Bundle();
                boolean bHAL = false;
                IHAL iHAL = Creator.getInstance(mContext).getHAL();
                MyLog.logD(TAG, "iHAL=" + iHAL);
                if (iHAL != null) {
                    bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.GetBrightness", data);
                    if (!bHAL) {
                        feedback("暂不支持亮度减小功能", 4);
                        return true;
                    }
                    // A reported 0, or no entry, uses the HAL's relative DecreaseBrightness.
                    // Otherwise the step is subtracted and clamped at HALMINBRIGHT.
                    int nBrightness = data.getInt("brightness");
                    if (nBrightness == 0) {
                        bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.DecreaseBrightness", cb);
                        if (bHAL) {
                            feedback("亮度减小", 2);
                        }
                    } else {
                        int newBrightness = nBrightness - Constants.HALBRIGHTSTEP;
                        if (newBrightness < Constants.HALMINBRIGHT) {
                            newBrightness = Constants.HALMINBRIGHT;
                            cb.putInt("brightness", newBrightness);
                            bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.SetBrightness", cb);
                            if (bHAL) {
                                feedback("亮度已达到最小值", 2);
                            }
                        } else {
                            cb.putInt("brightness", newBrightness);
                            bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.SetBrightness", cb);
                            if (bHAL) {
                                feedback("亮度减小", 2);
                            }
                        }
                    }
                }
                if (!bHAL) {
                    feedback("暂不支持亮度减小功能", 4);
                }
                return true;
            } else if ("KON00180".equals(keycode)) {
                // 设置亮度XXX
                int targetBrightness = -1;
                int maxBrightness = Constants.HALMAXBRIGHT;
                int minBrightness = Constants.HALMINBRIGHT;
                boolean bHAL = false;
                try {
                    targetBrightness = Integer.parseInt(id);
                } catch (Exception e) {
                }
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("keycode", "KON00180");
                params.put("brightness", String.valueOf(targetBrightness));
                Collector.getInstance(mContext).uploadNlpInfo("control", "global",
                        null, null, params);
                data = new Bundle();
                IHAL iHAL = Creator.getInstance(mContext).getHAL();
                // Compares the two HAL brightness constants against -1. When both equal it, the
                // reply is "unsupported" before any range check.
                if (maxBrightness == -1 && minBrightness == -1) { // 不支持的接口
                    feedback("暂不支持亮度功能", 4);
                    return true;
                }
                // For example, with limits 0 to 100, 150 is rejected. With a HAL the reply states
                // the range. Without one, an unparsed value gets the generic "unsupported" reply
                // and any other value the value-specific one.
                if (targetBrightness < minBrightness || targetBrightness > maxBrightness) {
                    if (iHAL != null) {
                        feedback("可设定的亮度范围是" + minBrightness + "至" + maxBrightness,
                                4);
                    } else {
                        if (targetBrightness == -1) {
                            feedback("暂不支持亮度功能", 4);
                        } else {
                            feedback("暂不支持亮度" + id + "功能", 4);
                        }
                    }
                    return true;
                }
                cb.putInt("brightness", targetBrightness);
                MyLog.logD(TAG, "iHAL=" + iHAL);
                if (iHAL != null) {
                    bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.SetBrightness", cb);
                }
                // The feedback repeats the raw id text rather than the parsed number.
                if (bHAL) {
                    feedback("亮度" + id, 2);
                } else {
                    if (targetBrightness == -1) {
                        feedback("暂不支持亮度功能", 4);
                    } else {
                        feedback("暂不支持亮度" + id + "功能", 4);
                    }
                }
                return true;
            } else if ("KON00234".equals(keycode)) {
                // 最大亮度
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("keycode", "KON00234");
                params.put("brightness", String.valueOf(Constants.HALMAXBRIGHT));
                Collector.getInstance(mContext).uploadNlpInfo("control", "global",
                        null, null, params);
                cb.putInt("brightness", Constants.HALMAXBRIGHT);
                boolean bHAL = false;
                data = new Bundle();
                IHAL iHAL = Creator.getInstance(mContext).getHAL();
                MyLog.logD(TAG, "iHAL=" + iHAL);
                if (iHAL != null) {
                    bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.SetBrightness", cb);
                }
                if (bHAL) {
                    feedback("最大亮度", 2);
                } else {
                    feedback("暂不支持亮度最大功能", 4);
                }
                return true;
            } else if ("KON00236".equals(keycode)) {
                // 最小亮度
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("keycode", "KON00236");
                params.put("brightness", String.valueOf(Constants.HALMINBRIGHT));
                Collector.getInstance(mContext).uploadNlpInfo("control", "global",
                        null, null, params);
                cb.putInt("brightness", Constants.HALMINBRIGHT);
                boolean bHAL = false;
                data = new Bundle();
                IHAL iHAL = Creator.getInstance(mContext).getHAL();
                MyLog.logD(TAG, "iHAL=" + iHAL);
                if (iHAL != null) {
                    bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.SetBrightness", cb);
                }
                if (bHAL) {
                    feedback("最小亮度", 2);
                } else {
                    feedback("暂不支持亮度最小功能", 4);
                }
                return true;
            } else if ("KON00235".equals(keycode)) {
                // 中等亮度
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("keycode", "KON00235");
                // Half of HALMAXBRIGHT, truncated by the int cast. The same value is uploaded and
                // sent to SetBrightness.
                params.put("brightness", String.valueOf((int) (Constants.HALMAXBRIGHT * 0.5)));
                Collector.getInstance(mContext).uploadNlpInfo("control", "global",
                        null, null, params);
                cb.putInt("brightness", (int) (Constants.HALMAXBRIGHT * 0.5));
                boolean bHAL = false;
                data = new Bundle();
                IHAL iHAL = Creator.getInstance(mContext).getHAL();
                MyLog.logD(TAG, "iHAL=" + iHAL);
                if (iHAL != null) {
                    bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.SetBrightness", cb);
                }
                if (bHAL) {
                    feedback("中等亮度", 2);
                } else {
                    feedback("暂不支持亮度中等功能", 4);
                }
                return true;
            } else if ("KON00158".equals(keycode)) {
                // 菜单
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("keycode", "KON00158");
                Collector.getInstance(mContext).uploadNlpInfo("control", "global",
                        null, null, params);
                // The menu key is sent through the HAL only. There is no EventManager fallback, so
                // without a HAL the reply is "unsupported".
                data.putInt("keycode", KeyEvent.KEYCODE_MENU);
                boolean bHAL = false;
                IHAL iHAL = Creator.getInstance(mContext).getHAL();
                MyLog.logD(TAG, "iHAL=" + iHAL);
                if (iHAL != null) {
                    bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.SendKey", data);
                }
                if (bHAL) {
                    feedback("菜单", 2);
                } else {
                    feedback("暂不支持菜单功能", 4);
                }
                return true;
            } else if ("KON00048".equals(keycode)) {
                // 主页
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("keycode", "KON00048");
                Collector.getInstance(mContext).uploadNlpInfo("control", "global",
                        null, null, params);
                IHAL iHAL = Creator.getInstance(mContext).getHAL();
                MyLog.logD(TAG, "iHAL=" + iHAL);
                // A positive scene status means the home command first shows the exit-tips dialog,
                // with text chosen by that status. The home key is sent only from the callback
                // when the user confirms.
                int status = NlpManager.getInstance(mContext).getSceneStatus();
                if(status > 0){
                    IExitTips.OnClickCallBackListener callback = new IExitTips.OnClickCallBackListener() {
                        @Override
                        public void click(boolean status) {
                            if(status){
                                boolean bhal = false;
                                Bundle data = new Bundle();
                                data.putInt("keycode", KeyEvent.KEYCODE_HOME);
                                if (iHAL != null) {
                                    bhal = iHAL.control(mContext, "com.iflytek.xiri2.hal.SendKey", data);
                                }
                                if(!bhal){
                                    EventManager.sendKey(KeyEvent.KEYCODE_HOME);
                                }
                                Command.this.feedback("主页", 2);
                            }
                        }
                    };
                    // Passes true only when the status is exactly 1, and false for any larger
                    // status.
                    boolean flag = (status == 1) ? true : false;
                    IExitTips.getInstance().getIExitTipsShowListener().onShow(mContext, NlpManager.getInstance(mContext).getExitTips(status), callback,flag);
                    // Called right after the dialog is shown, and before any click has run the
                    // callback.
                    Xiri.getInstance().wantExit(1000);
                }else{
                    // With no pending scene status, the home key goes straight to the HAL, and
                    // EventManager is used only when the HAL is absent or refuses.
                    boolean bhal = false;
                    data.putInt("keycode", KeyEvent.KEYCODE_HOME);
                    if (iHAL != null) {
                        bhal = iHAL.control(mContext, "com.iflytek.xiri2.hal.SendKey", data);
                    }
                    if(!bhal){
                        EventManager.sendKey(KeyEvent.KEYCODE_HOME);
                    }
                    feedback("主页", 2);
                }
                return true;
            } else if ("KON00103".equals(keycode)) {
                // 关机
                IShutdown.getInstance().getiShutdownListener().onShutDownShow();
                feedback("关机", 2);
                return true;
            } else if ("KON00104".equals(keycode)) {
                // 回看
                Intent tvbackcomeIntent = new Intent("com.iflytek.xiri.video.lookback");
                tvbackcomeIntent.putExtra("_token", getTalkid());
                VideoTransit.getInstance(mContext).execute(tvbackcomeIntent);
                return true;
            } else if ("KON00058".equals(keycode)) {
                // 打开设置
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("keycode", "KON00058");
                Collector.getInstance(mContext).uploadNlpInfo("control", "global",
                        null, null, params);
                Boolean bHAL = false;
                // The substrings are tested in this order and the first match wins. For example,
                // text containing both "系统" and "网络" opens system settings.
                if (rawtext.indexOf("系统") >= 0) {// 系统设置
                    IHAL iHAL = Creator.getInstance(mContext).getHAL();
                    MyLog.logD(TAG, "iHAL=" + iHAL);
                    if (iHAL != null) {
                        // Passes the data bundle created before this chain, which no step in this
                        // branch has filled.
                        bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.SystemSetting", data);
                    }
                    if (bHAL) {
                        feedback("系统设置", 2);
                    } else {
                        feedback("暂不支持系统设置功能", 4);
                    }
                } else if (rawtext.indexOf("网络") >= 0) {// 网络设置
                    IHAL iHAL = Creator.getInstance(mContext).getHAL();
                    MyLog.logD(TAG, "iHAL=" + iHAL);
                    if (iHAL != null) {
                        bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.NetworkSetting", data);
                    }
                    if (bHAL) {
                        feedback("网络设置", 2);
                    } else {
                        feedback("暂不支持网络设置功能", 4);
                    }
                } else if (rawtext.indexOf("图像") >= 0) {// 图像设置
                    IHAL iHAL = Creator.getInstance(mContext).getHAL();
                    MyLog.logD(TAG, "iHAL=" + iHAL);
                    if (iHAL != null) {
                        bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.ImageSetting", data);
                    }
                    if (bHAL) {
                        feedback("图像设置", 2);
                    } else {
                        feedback("暂不支持图像设置功能", 4);
                    }
                } else if (rawtext.indexOf("声音") >= 0) {// 声音设置
                    IHAL iHAL = Creator.getInstance(mContext).getHAL();
                    MyLog.logD(TAG, "iHAL=" + iHAL);
                    if (iHAL != null) {
                        bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.SoundSetting", data);
                    }
                    if (bHAL) {
                        feedback("声音设置", 2);
                    } else {
                        feedback("暂不支持声音设置功能", 4);
                    }
                }
                // If rawtext matches none of the four words, no HAL call and no feedback happen,
                // yet the command counts as handled.
                return true;
            } else if ("KON00050".equals(keycode)) {
                // 切换信号源
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("keycode", "KON00050");
                Collector.getInstance(mContext).uploadNlpInfo("control", "global",
                        null, null, params);
                boolean bHAL = false;
                cb.putString("signalsource", "");
                IHAL iHAL = Creator.getInstance(mContext).getHAL();
                MyLog.logD(TAG, "iHAL=" + iHAL);
                if (iHAL != null) {
                    // Replies "switching signal source" only when a HAL exists and accepts
                    // SetSignalSource. Otherwise it replies "unsupported".
                    bHAL = iHAL.control(mContext, "com.iflytek.xiri2.hal.SetSignalSource", cb);
                }
                if (bHAL) {
                    feedback("切换信号源", 2);
                } else {
                    feedback("暂不支持切换信号源功能", 4);
                }
                return true;
            } else if ("KON00094".equals(keycode)) {
                // 声音变大
                return false;
            } else if ("KON00096".equals(keycode)) {
                // 声音变小
                return false;
            } else if ("KON00097".equals(keycode)) {
                // 画面变亮
                return false;
            } else if ("KON00098".equals(keycode)) {
                // 画面变暗
                return false;
            } else if ("KON00099".equals(keycode)) {
                // 亮度调节
                return false;
            } else if ("KON00205".equals(keycode)) {
                // 调低音量
                return false;
            } else if ("KON00206".equals(keycode)) {
                // 调高音量
                return false;
            } else if ("KON00207".equals(keycode)) {
                // 增加音量
                return false;
            } else if ("KON00208".equals(keycode)) {
                // 减小音量
                return false;
            } else if("KON00244".equals(keycode)){
                // Uses the singleton's feedback directly instead of this handler's, then opens the
                // voice settings listener.
                Xiri.getInstance().feedback("正在打开设置...", 2);
                ISkin.getInstance().getiSkinVoiceSettingListener().onSettingShow();
                return true;
            } else if ("KON00058".equals(keycode) || "KON00050".equals(keycode)
                    || "KON00103".equals(keycode) || "KON00011".equals(keycode)
                    || "KON00182".equals(keycode) || "KON00181".equals(keycode)
                    || "KON00001".equals(keycode) || "KON00228".equals(keycode)
                    || "KON00240".equals(keycode)) {
                return false;
            } else {
                // Any other keycode gets an "unsupported" reply quoting rawtext and an "unknown"
                // upload, and is still reported as handled.
                feedback("暂不支持" + rawtext + "功能", 4);
                Collector.getInstance(mContext).uploadNlpInfo(null, "unknown", null, null, null);
                return true;
            }
        }
        // Reached only after the parserIntent dispatch above, so a dispatched intent counts as
        // handled.
        return true;
    }

}

/*
 * Dispatches voice-command intents by action: live channel changes, program-guide (EPG) queries,
 * lookback playback, next and previous channel, on-demand search, and upload, status and return
 * calls. onCreate initializes the channel list, live, lookback and video managers before any
 * command is handled. Each command opens the shared Feedback reply with begin(intent), counts the
 * command with Collector, and often uploads its NLP parameters. Guide queries are first offered to
 * another app through NlpManager.nlpProcess, and fall back to this app's on-screen view only when
 * no app takes them.
 */
package com.iflytek.xiri.video;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.iflytek.xiri.Feedback;
import com.iflytek.xiri.app.manager.MultiSelectManager;
import com.iflytek.xiri.app.manager.TVBackManager;
import com.iflytek.xiri.app.manager.TVManager;
import com.iflytek.xiri.app.manager.VideoManager;
import com.iflytek.xiri.nlp.NlpManager;
import com.iflytek.xiri.utility.Collector;
import com.iflytek.xiri.utility.MyLog;
import com.iflytek.xiri.video.channel.ChannellistManager;

import java.util.ArrayList;
import java.util.HashMap;

public class XiriVideoService extends Service {

	private static final String TAG = "XiriVideoService";
	
	public static final String POPOSDVIEW_ACTION = "com.iflytek.xiri.video.xirivideoservice.poposdview";
	public static final String ACTION_SHOW_OSD_VIEW = "com.iflytek.xiri.video.xirivideoservice.showosdview";
	
	public static final String CHANNEL_ACTION =  "com.iflytek.xiri.tvchannel";
	public static final String RESERVER_ACTION = "com.iflytek.xiri.video.RESERVER";
	public static final String EPGLIVE_ACTION =  "com.iflytek.xiri.epg.live";
	public static final String EPGVIDEO_ACTION = "com.iflytek.xiri.epg.video";
	public static final String EPGSEARCH_ACTION = "com.iflytek.xiri.epg.search";
	public static final String PREVCHANNEL_ACTION =  "com.iflytek.xiri.video.PREVCHANNEL";
	public static final String NEXTCHANNEL_ACTION =  "com.iflytek.xiri.video.NEXTCHANNEL";
	public static final String CHANNELLIST_ACTION = "com.iflytek.xiri.video.channellist";
	public static final String UPDATETVCHANNEL_ACTION =  "com.iflytek.xiri.video.UPDATETVCHANNEL";
	public static final String VIDEOEPG_ACTION = "com.iflytek.xiri.video.epg";
	public static final String VIDEOPLAY_ACTION = "com.iflytek.xiri.video.play";
	public static final String ONDEMANDSEARCH_ACTION = "com.iflytek.xiri.video.ondemandsearch";
	public static final String LOOKBACK_ACTION = "com.iflytek.xiri.video.lookback";
	
	/**
	 * Created once in onCreate and reused for every command; begin(intent) is called on it at the
	 * start of each command, before any feedback is given.
	 */
	private Feedback mReply;
	/**
	 * The field initializer runs at construction, so this is the service itself; it is used for
	 * the Collector, NlpManager and MultiSelectManager lookups.
	 */
	private Context mContext = this;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service: binding returns null, so commands arrive only through
		// onStartCommand.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mReply = new Feedback(this);
		// The managers are initialized here so their static methods are ready before
		// onStartCommand calls them.
		ChannellistManager.init(this);
		TVManager.init(this);
		TVBackManager.init(this);
		VideoManager.init(this);
		MyLog.logE(TAG, "--->onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MyLog.logD(TAG, "XiriVideoService");
		super.onStartCommand(intent, flags, startId);
		// A null intent skips all handling and still returns START_NOT_STICKY.
		if (null != intent) {
			mReply.begin(intent);
			MyLog.logD(TAG, "intent=" + intent.toURI());

			// 播放指定节目频道
			if (intent.getAction().equals(VIDEOPLAY_ACTION)) {
				// Each branch counts the command under a category such as tvlive, epg, tvback or
				// video before acting on it.
				Collector.getInstance(mContext).doCollector("tvlive");
				TVManager.changeChannel(intent);
			} else if (intent.getAction().equals(VIDEOEPG_ACTION)) {  // 查节目单
				Collector.getInstance(mContext).doCollector("epg");
				String channelName = intent.getStringExtra("channelName");
				// The channel is resolved in this order: the intent's channelName, then the live
				// channel, then the lookback channel. For example, an empty extra while a live
				// channel plays uses that live channel's name.
				if(channelName == null || "".equals(channelName)){
					channelName = TVManager.getLiveChannelName();
					if(channelName == null || "".equals(channelName)){
						channelName = TVBackManager.getTVBackChannelName();
					}
					MyLog.logD(TAG, "ChannelListManager.getLiveChannelName()"+channelName);
				}
				if(channelName != null && !"".equals(channelName)){
					// The resolved name is written back into the intent, so the hasExtra check
					// below and the fallback view both see it.
					intent.putExtra("channelName", channelName);
				} else {
					// 上传nlp参数action
					Collector.getInstance(mContext).uploadNlpInfo("epg", "global", null,null, null);

					// With no channel, the reply depends on whether any app handles the _tv_live
					// focus. If none does, the user is told no app can show the guide; otherwise
					// the user is asked to name a channel. Either way the command ends here.
					if(NlpManager.getInstance(mContext).getAppToProcessFocus("_tv_live")==null){
						mReply.feedback("没有可用的应用查看节目单!", 4);
					}else{
						mReply.feedback("请指定频道来查询节目单！如“中央一台的节目单”", 4);
					}
					return Service.START_NOT_STICKY;
				}
				// dateorig and timeorig are joined in that order, and either may be absent,
				// leaving only the other or an empty string. The result is passed only to the
				// fallback guide view.
				String dateString = "";
				if (intent.hasExtra("dateorig")) {
					dateString = intent.getStringExtra("dateorig");
				}
				if (intent.hasExtra("timeorig")) {
					dateString += intent
							.getStringExtra("timeorig");
				}
				MyLog.logD(TAG, "dateString-------"+dateString);
				
				Intent in = new Intent();
				HashMap<String,String> mapNlp = new HashMap<String,String>();
				mapNlp.put("action", "CHANNELEPG");
				Log.v("YAN", "upload channle");
				// The NLP intent uses the lower-case key channelname, while the incoming intent
				// uses channelName; the same values are also put into mapNlp for upload.
				in.putExtra("_action", "CHANNELEPG");
				if (intent.hasExtra("channelName")) {
					Log.v("YAN", "channelName:"+channelName);
					in.putExtra("channelname", intent.getStringExtra("channelName"));
					mapNlp.put("channelname", intent.getStringExtra("channelName"));
				}
				if (intent.hasExtra("starttime")) {
					in.putExtra("starttime", intent.getStringExtra("starttime"));
					mapNlp.put("starttime", intent.getStringExtra("starttime"));
				}
				if (intent.hasExtra("endtime")) {
					in.putExtra("endtime", intent.getStringExtra("endtime"));
					mapNlp.put("endtime", intent.getStringExtra("endtime"));
				}
				Collector.getInstance(mContext).uploadNlpInfo("epg", "global", null,null, mapNlp);
				// A false result means no app took the $P(_EPG) request, so the guide is shown in
				// this app's own OSD view.
				if(!NlpManager.getInstance(mContext).nlpProcess(in, "$P(_EPG)")){
					//检测到没有应用能够做处理的时候
					TVManager.showChannelEpgOsdView(intent,mReply,dateString,channelName);
				}
				
				
			} else if (intent.getAction().equals(CHANNEL_ACTION)) { // 查找播放频道
				MyLog.logD("ta", " "+intent.toURI());
				// canGo is cleared when a category query is answered here, by a refusal or by the
				// channel search view, so no channel switch follows.
				boolean canGo = true;
				if(intent.getStringExtra("category") != null && !"".equals(intent.getStringExtra("category")))
				{
					Collector.getInstance(mContext).doCollector("epg");
					// If some app supports $P(_EPG), a category search with no channel name, name
					// list or index is refused and uploaded as CHENNELSEARCH. If no app supports
					// it, the built-in channel search view handles the search.
					if(NlpManager.getInstance(mContext).queryAppSupportCategory("$P(_EPG)")){
						if(!(intent.hasExtra("channelName") || intent.hasExtra("channelnameList") || intent.hasExtra("channelIndex"))){
							canGo = false;
							mReply.feedback("暂不支持该功能!", 4);
							HashMap<String,String> mapNlp = new HashMap<String,String>();
							mapNlp.put("category", intent.getStringExtra("category"));
							mapNlp.put("action", "CHENNELSEARCH");
							Collector.getInstance(mContext).uploadNlpInfo("epg", "global", null,null, mapNlp);
						}
					}else{
						canGo = false;
						TVManager.showChannelSearchOsdView(intent,mReply);
					}
				}
				if (canGo) {
					// A channel number takes precedence over names. A non-numeric number, or a
					// switch that fails, asks the user for the channel.
					if (intent.getStringExtra("channelIndex") != null && !"".equals(intent.getStringExtra("channelIndex"))) {
						try {
							Collector.getInstance(mContext).doCollector("tvlive");
							ViewManager.getViewManager(mContext, null).unShowCurrentOsdView();
							int channelindex = Integer.parseInt(intent.getStringExtra("channelIndex"));
							TVManager.changeChannelByNum(intent, channelindex);
						} catch (Exception e) {
							mReply.feedback("请指定要播放的频道！", 4);
						}
					}else {
						ViewManager.getViewManager(getApplicationContext(), null).unShowCurrentOsdView();
						ArrayList<String> namelist = null;
						// A channelnameList wins over a single channelName. With neither extra,
						// namelist stays null and is passed on to changeChannleByName as it is.
						if(intent.hasExtra("channelnameList"))
						{
							namelist = intent.getStringArrayListExtra("channelnameList");
						}else if(intent.hasExtra("channelName"))
						{
							namelist = new ArrayList<String>();
							namelist.add(intent.getStringExtra("channelName"));
						}
						
						// In lookback mode only the first name is used, with empty start and end
						// times. Otherwise, including a null or empty list, the live manager gets
						// the whole list.
						if (TVBackManager.isTVBackStatus() && namelist != null && namelist.size() > 0) {
							Collector.getInstance(mContext).doCollector("tvback");
							TVBackManager.changeChanenlByName(this, intent, "", namelist.get(0), "", "", false);
						} else{
							Collector.getInstance(mContext).doCollector("tvlive");
							TVManager.changeChannleByName(intent, namelist, false);
						}
					}
				}
			}else if(LOOKBACK_ACTION.equals(intent.getAction()))
			{
				Collector.getInstance(mContext).doCollector("tvback");
				String channelname = intent.getStringExtra("channelname");
				String starttime =intent.getStringExtra("starttime");
				String endtime = intent.getStringExtra("endtime");
				// Lookback takes the first case that applies. An explicit channelname is used
				// first. Otherwise a start time is applied to the current lookback channel, or to
				// the live channel if that is empty. Otherwise TVBackManager.open gets the intent.
				if (channelname != null && !"".equals(channelname)) {
					ViewManager.getViewManager(getApplicationContext(), null).unShowCurrentOsdView();
					TVBackManager.changeChanenlByName(this, intent, "", 
							channelname, starttime, endtime, false);
				}else if (starttime != null && !"".equals(starttime)) {
					String channel = TVBackManager.getTVBackChannelName();
					if ("".equals(channel)) {
						channel = TVManager.getLiveChannelName();
					}
					if (!"".equals(channel)) {
						TVBackManager.changeChanenlByName(this, intent, "", channel, starttime, endtime, false);
						ViewManager.getViewManager(getApplicationContext(), null).unShowCurrentOsdView();
					}else {
						// No channel is known. If some app supports _tv_back, the user is asked to
						// name a channel; otherwise the reply names the requested period.
						if (MultiSelectManager.getInstance(mContext).queryAppSupportCategory("_tv_back")) {
							mReply.feedback("请指定频道回看！", 4);
							// 上传nlp参数action
							Collector.getInstance(mContext).uploadNlpInfo("tv_back", "global", null,null, null);
						}else {
							// For example, startinfo "A" and endinfo "B" give "A到B", while an
							// empty or missing endinfo leaves just "A".
							String info = (intent.getStringExtra("startinfo") == null ? "" : intent.getStringExtra("startinfo"))
									+((intent.getStringExtra("endinfo") == null || "".equals(intent.getStringExtra("endinfo")))? "" : "到"+intent.getStringExtra("endinfo"));
							mReply.feedback("没有可用的应用回看"+info+"的节目！", 4);
							// 上传nlp参数action
							Collector.getInstance(mContext).uploadNlpInfo("tv_back", "global", null,null, null);
						}
					}
				}else {
					TVBackManager.open(this, intent);
				}
				
			}else if (intent.getAction().equals(NEXTCHANNEL_ACTION)) { // 下一频道
					// NEXTCHANNEL always uploads under tv_live, whereas PREVCHANNEL below uploads
					// under the type that matches the current mode.
					HashMap<String,String> mapNlp = new HashMap<String,String>();
					mapNlp.put("_action", "NEXTCHANNEL");
					Collector.getInstance(mContext).uploadNlpInfo("tv_live", "global", null,null, mapNlp);
					// Live mode is checked before lookback, so if both report true, the live
					// channel moves.
					if (TVManager.isLiveStatus()) {
						Collector.getInstance(mContext).doCollector("tvlive");
						TVManager.nextChannel(intent);
					} else if (TVBackManager.isTVBackStatus()) {
						Collector.getInstance(mContext).doCollector("tvback");
						TVBackManager.nextChannel(this, intent);
					} else {
						mReply.feedback("该界面下暂不支持此功能", 4);
					}
				
			}
			else if (intent.getAction().equals(PREVCHANNEL_ACTION)) { // 上一频道
				HashMap<String,String> mapNlp = new HashMap<String,String>();
				mapNlp.put("_action", "PREVCHANNEL");
					// Same mode order as next channel, but the upload happens inside each branch
					// with tv_live, tv_back or unknown as its type.
					if (TVManager.isLiveStatus()) {
						Collector.getInstance(mContext).uploadNlpInfo("tv_live", "global", null,null, mapNlp);
						Collector.getInstance(mContext).doCollector("tvlive");
						TVManager.prevChannel(intent);
					} else if (TVBackManager.isTVBackStatus()) {
						Collector.getInstance(mContext).uploadNlpInfo("tv_back", "global", null,null, mapNlp);
						Collector.getInstance(mContext).doCollector("tvback");
						TVBackManager.prevChannel(this, intent);
					} else {
						Collector.getInstance(mContext).uploadNlpInfo("unknown", "global", null,null, mapNlp);
						mReply.feedback("该界面下暂不支持此功能", 4);
					}
				
			}else if(intent.getAction().equals(ONDEMANDSEARCH_ACTION))
			{
				Collector.getInstance(mContext).doCollector("video");
				ViewManager.getViewManager(getApplicationContext(), null).unShowCurrentOsdView();
				// personlist is only logged here; VideoManager.execute receives the whole intent.
				ArrayList<String> personList = intent.getStringArrayListExtra("personlist");
				if(personList!=null){
					Log.v("yan", "personList size:" + personList.size());
				}
				VideoManager.execute(this, intent, false);
			}else if(intent.getAction().equals(EPGSEARCH_ACTION)){
				Collector.getInstance(mContext).doCollector("epg");
				// Unlike the guide queries, this search is refused when another app supports
				// $P(_EPG), and the built-in view runs only when no app does.
				if(NlpManager.getInstance(mContext).queryAppSupportCategory("$P(_EPG)")){
						mReply.feedback("暂不支持该功能!", 4);
				}else{
					TVManager.showEpgSearchOsdView(intent,mReply);
				}
			}else if(intent.getAction().equals(EPGLIVE_ACTION)){
				Collector.getInstance(mContext).doCollector("epg");
				MyLog.logD(TAG, "EPGLIVE_ACTION " + Uri.decode(intent.toURI()));
				// A program name makes this a schedule query, built and routed like the EPGVIDEO
				// branch. Without a name, the extras are uploaded as a LIVEPROGRAM query instead.
				if(intent.getStringExtra("name")!=null && !"".equals(intent.getStringExtra("name"))){
					
					Intent in = new Intent();
					in.putExtra("_action", "VIDEOEPG");
					HashMap<String,String> nlpMap = new HashMap<String,String>();
					nlpMap.put("action", "VIDEOEPG");
					if (intent.hasExtra("name")) {
						in.putExtra("name", intent.getStringExtra("name"));
						nlpMap.put("name", intent.getStringExtra("name"));
					}
					if (intent.hasExtra("channelName")) {
						in.putExtra("channelname", intent.getStringExtra("channelName"));
						nlpMap.put("channelName", intent.getStringExtra("channelName"));
					}
					if (intent.hasExtra("starttime")) {
						in.putExtra("starttime", intent.getStringExtra("starttime"));
						nlpMap.put("starttime", intent.getStringExtra("starttime"));
					}
					if (intent.hasExtra("endtime")) {
						in.putExtra("endtime", intent.getStringExtra("endtime"));
						nlpMap.put("endtime", intent.getStringExtra("endtime"));
					}
					// 上传nlp参数action
					Collector.getInstance(mContext).uploadNlpInfo("epg", "global", null,null, nlpMap);

					if(!NlpManager.getInstance(mContext).nlpProcess(in, "$P(_EPG)")){
						//检测到没有应用能够做处理的时候
						TVManager.showVideoEpgOsdView(intent,mReply);
					}
				
					
					
				}else{
					HashMap<String,String> channelMap = new HashMap<String,String>();
					// Missing extras become empty strings, so each of these keys is present in the
					// upload. person is set only if actor or director is non-empty, and actor is
					// checked first.
					channelMap.put("channelname",(intent.getStringExtra("tvchannel") ==null ? "" : intent.getStringExtra("tvchannel")));
					channelMap.put("modifier", (intent.getStringExtra("modifier") ==null ? "":intent.getStringExtra("modifier")));
					// 上传nlp参数action
					if (intent.getStringExtra("actor") != null && intent.getStringExtra("actor").length()>0) {
						channelMap.put("person", intent.getStringExtra("actor"));
					} else if(intent.getStringExtra("director") != null && intent.getStringExtra("director").length()>0)
					{
						channelMap.put("person", intent.getStringExtra("director"));
					}
					channelMap.put("area", (intent.getStringExtra("area") ==null ? "":intent.getStringExtra("area")));
					channelMap.put("name", (intent.getStringExtra("name") ==null ? "":intent.getStringExtra("name")));
					channelMap.put("category", (intent.getStringExtra("category") ==null ? "":intent.getStringExtra("category")));
					channelMap.put("action", "LIVEPROGRAM");

					Collector.getInstance(mContext).uploadNlpInfo("epg", "global", null,null, channelMap);

					// As with the program search, the built-in live program view runs only when no
					// app supports $P(_EPG).
					if(NlpManager.getInstance(mContext).queryAppSupportCategory("$P(_EPG)")){
						mReply.feedback("暂不支持该功能!", 4);
					}else{
						TVManager.showLiveProgramOsdView(intent,mReply);
					}
				}
			}else if(intent.getAction().equals(EPGVIDEO_ACTION)){
				Collector.getInstance(mContext).doCollector("epg");
				MyLog.logE(TAG, "播出时间表");
				// Each extra that is present is copied both into the NLP intent and into the
				// upload map, and the OSD view is the fallback when nlpProcess declines.
				HashMap<String,String> mapNlp = new HashMap<String,String>();
				
				Intent in = new Intent();
				in.putExtra("_action", "VIDEOEPG");
				mapNlp.put("action", "VIDEOEPG");
				if (intent.hasExtra("name")) {
					in.putExtra("name", intent.getStringExtra("name"));
					mapNlp.put("name", intent.getStringExtra("name"));
				}
				if (intent.hasExtra("channelName")) {
					in.putExtra("channelname", intent.getStringExtra("channelName"));
					mapNlp.put("channelname", intent.getStringExtra("channelName"));
				}
				if (intent.hasExtra("starttime")) {
					in.putExtra("starttime", intent.getStringExtra("starttime"));
					mapNlp.put("starttime", intent.getStringExtra("starttime"));
				}
				if (intent.hasExtra("endtime")) {
					in.putExtra("endtime", intent.getStringExtra("endtime"));
					mapNlp.put("endtime", intent.getStringExtra("endtime"));
				}
				// 上传nlp参数action
				Collector.getInstance(mContext).uploadNlpInfo("epg", "global", null,null, mapNlp);
				if(!NlpManager.getInstance(mContext).nlpProcess(in, "$P(_EPG)")){
					//检测到没有应用能够做处理的时候
					TVManager.showVideoEpgOsdView(intent,mReply);
				}
				
			}
			// 上传频道列表、上报状态、返回
			else if ("com.iflytek.xiri.video.CALL".equals(intent.getAction())) {
				MyLog.logD(TAG, "XiriVideoService 上传频道列表 " + Uri.decode(intent.toURI()));
				String action = intent.getStringExtra("_action");
				if ("UPLOAD".equals(action)) {
					String type = intent.getStringExtra("_type");
					if ("tv_live".equals(type)) {
						// The same intent, extras included, is sent again under the channel upload
						// action; only tv_live uploads are forwarded.
						intent.setAction("com.iflytek.xiri.tvchannel.UPLOAD");
						startService(intent);
					}
				} else if ("REPORTSTATUS".equals(action)) {
					String type = intent.getStringExtra("_type");
					if ("tv_live".equals(type)) {
						// Status reports are passed on unchanged to the manager for their type,
						// live or lookback.
						TVManager.notifyTVLiveStatus(this, intent);
						
					} else if ("tv_back".equals(type)) {
						TVBackManager.notifyTVBackStatus(this, intent);
					}
				} else if ("RETURN".equals(action)) {
					// A missing _windowid becomes an empty string. The top OSD view is popped only
					// when this id equals the view manager's current window id.
					String windowid = "";
					if (intent.getStringExtra("_windowid") != null) {
						windowid = intent.getStringExtra("_windowid");
					}
					if (windowid.equals(ViewManager.getViewManager(this, null).getWindowId())) {
						ViewManager.getViewManager(this, null).popOsdView();
					}
				}
			}
			
		}
		// Not sticky: if the process is killed, the service is not restarted until a new command
		// arrives.
		return Service.START_NOT_STICKY;
	}
}

/*
 * Routes live-TV voice commands to a live-TV app and answers programme-guide questions from a
 * guide server. Status handling mirrors TVBackManager: an ON report records channel and package
 * and clears look-back. Commands build a NOTIFY intent, open a Feedback and go through send, which
 * targets the reporting app or lets MultiSelectManager pick one. deliver, shared with
 * TVBackManager, resolves the channel name for live channel changes and then hands the intent to a
 * plugin or starts it as a service. The guide methods build a GET url and pass a GuideAnswer to
 * query, which turns the server's "programs" array into a spoken reply or a fallback text.
 */
package com.iflytek.xiri.app.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.iflytek.xiri.Feedback;
import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.custom.epg.HotProgramLiveSearchOsdView;
import com.iflytek.xiri.httprequest.HttpRequest;
import com.iflytek.xiri.utility.MyLog;
import com.iflytek.xiri.utility.ServerHelper;
import com.iflytek.xiri.video.ViewManager;
import com.iflytek.xiri.video.channel.ChannellistManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live TV: the live-TV app (the one that declares "_tv_live") reports its status with
 * com.iflytek.xiri.video.CALL, _action=REPORTSTATUS, _type=tv_live, _status ("ON" while it plays,
 * "OFF" when it stops), _channelname and its own package in _pkgname. Commands go to it as
 * com.iflytek.xiri2.app.NOTIFY, _command=_tv_live, _token, and _action CHANGECHANNEL (channelname,
 * channelnameList, _windowid when played from an OSD view), CHANNELNUM (channelnum),
 * NEXTCHANNEL or PREVCHANNEL. Guide questions that no EPG app takes are answered from the guide
 * server (GUIDE_URL).
 */
public class TVManager {
	private static final String TAG = "TVManager";
	/**
	 * Base of every guide request; "search/" or a query string is appended to it.
	 */
	public static final String GUIDE_URL = "http://tv.example/v3/epg/";

	/**
	 * May be filled lazily by getContext rather than by init.
	 */
	private static Context mContext;
	private static boolean mLiveStatus = false;
	private static String mLiveChannelName = "";
	private static String mLivePackage = "";

	public static void init(Context context) {
		mContext = context;
	}

	/**
	 * Context of the service, or of the running session or look-back when the caller (the help
	 * panel, an OSD view) comes before the service.
	 */
	private static Context getContext() {
		if (mContext == null) {
			// The service instance comes first, then look-back's context. When neither is set,
			// this still returns null.
			init(Xiri.getInstance() != null ? Xiri.getInstance() : TVBackManager.getContext());
		}
		return mContext;
	}

	public static boolean isLiveStatus() {
		return mLiveStatus;
	}

	public static String getLiveChannelName() {
		return mLiveChannelName;
	}

	/**
	 * Report of the live-TV app (com.iflytek.xiri.video.CALL REPORTSTATUS, _type=tv_live).
	 */
	public static void notifyTVLiveStatus(Context context, Intent intent) {
		// Any value other than "ON", including null, counts as off.
		mLiveStatus = "ON".equals(intent.getStringExtra("_status"));
		if (mLiveStatus) {
			mLiveChannelName = intent.getStringExtra("_channelname") == null ? "" : intent.getStringExtra("_channelname");
			if (intent.getStringExtra("_pkgname") != null) {
				mLivePackage = intent.getStringExtra("_pkgname");
			}
			// Turning live on ends look-back, so TVBackManager.send stops targeting the replay
			// app.
			TVBackManager.leaveStatus();
		} else {
			mLiveChannelName = "";
		}
		MyLog.logD(TAG, "notifyTVLiveStatus live=" + mLiveStatus + " channel=" + mLiveChannelName + " pkg=" + mLivePackage);
	}

	/**
	 * Called by TVBackManager when look-back turns on; mLivePackage is kept.
	 */
	static void leaveStatus() {
		mLiveStatus = false;
		mLiveChannelName = "";
	}

	/**
	 * com.iflytek.xiri.video.play: the channel named by channelnameList/channelName, or the number
	 * in channelIndex.
	 */
	public static void changeChannel(Intent intent) {
		// Order of choice: the name list, then a single channelName, then the number in
		// channelIndex.
		ArrayList<String> names = intent.getStringArrayListExtra("channelnameList");
		if ((names == null || names.size() == 0) && !TextUtils.isEmpty(intent.getStringExtra("channelName"))) {
			names = new ArrayList<String>();
			names.add(intent.getStringExtra("channelName"));
		}
		if (names != null && names.size() > 0) {
			changeChannleByName(intent, names, false);
		} else {
			try {
				// channelIndex "5" plays number 5. A missing or non-numeric value makes parseInt
				// throw, and the user is asked to name a channel.
				changeChannelByNum(intent, Integer.parseInt(intent.getStringExtra("channelIndex")));
			} catch (Exception e) {
				getReply(intent).feedback("请指定要播放的频道！", 4);
			}
		}
	}

	public static void changeChannleByName(Intent intent, String channelName, boolean fromOsd) {
		ArrayList<String> names = new ArrayList<String>();
		names.add(channelName);
		changeChannleByName(intent, names, fromOsd);
	}

	/**
	 * The names are the ways the channel may be called: the app is asked for the first of them in
	 * the channel list it uploaded (all of them go along), or for the first when it gave no list.
	 */
	public static void changeChannleByName(Intent intent, ArrayList<String> channelNames, boolean fromOsd) {
		final Feedback reply = getReply(intent);
		// Replies with a prompt and sends nothing when no name is given.
		if (channelNames == null || channelNames.size() == 0) {
			reply.feedback("请指定要播放的频道！", 4);
			return;
		}
		Intent in = buildIntent(intent, "CHANGECHANNEL");
		// The first name is only a default; deliver may replace it with the spelling from the
		// app's list.
		in.putExtra("channelname", channelNames.get(0));
		in.putStringArrayListExtra("channelnameList", channelNames);
		if (fromOsd) {
			in.putExtra("_windowid", ViewManager.getViewManager(getContext(), null).getWindowId());
		}
		send(in, reply, channelNames.get(0));
	}

	public static void changeChannelByNum(Intent intent, int num) {
		Intent in = buildIntent(intent, "CHANNELNUM");
		in.putExtra("channelnum", num);
		// The prompt is the number followed by "台", for example 5 gives "5台".
		send(in, getReply(intent), num + "台");
	}

	public static void nextChannel(Intent intent) {
		send(buildIntent(intent, "NEXTCHANNEL"), getReply(intent), "下一频道");
	}

	public static void prevChannel(Intent intent) {
		send(buildIntent(intent, "PREVCHANNEL"), getReply(intent), "上一频道");
	}

	private static Feedback getReply(Intent intent) {
		Feedback reply = new Feedback(getContext());
		reply.begin(intent);
		return reply;
	}

	private static Intent buildIntent(Intent intent, String action) {
		Intent in = new Intent("com.iflytek.xiri2.app.NOTIFY");
		in.putExtra("_command", "_tv_live");
		in.putExtra("_action", action);
		in.putExtra("_token", intent.getIntExtra("_token", -1));
		return in;
	}

	/**
	 * To the app that reports live TV, else to the one the user's apps offer for "_tv_live".
	 */
	private static void send(final Intent in, final Feedback reply, final String prompt) {
		// A playing live app receives the command directly.
		if (mLiveStatus && !TextUtils.isEmpty(mLivePackage)) {
			deliver(mLivePackage, in, reply, prompt);
			return;
		}
		MultiSelectManager.getInstance(getContext()).onMultiAppSelectViewShow("_tv_live",
				new MultiSelectManager.IDOListener() {
					@Override
					public void onNothingSupport() {
						// Both "no app" outcomes give the same failure reply with code 4; the
						// empty list requires no arguments.
						reply.feedback("没有可用的应用观看直播！", 4);
					}

					@Override
					public void onArgusNotSupport(List<String> fields) {
						reply.feedback("没有可用的应用观看直播！", 4);
					}

					@Override
					public void onDo(String packageName) {
						deliver(packageName, in, reply, prompt);
					}
				}, new ArrayList<String>());
	}

	static void deliver(String packageName, Intent in, Feedback reply, String prompt) {
		// Checking both extras limits name resolution to live channel changes, so look-back
		// intents pass through unchanged.
		if ("CHANGECHANNEL".equals(in.getStringExtra("_action")) && "_tv_live".equals(in.getStringExtra("_command"))) {
			String name = chooseChannel(packageName, in.getStringArrayListExtra("channelnameList"));
			if (name == null) {
				// Nothing is sent when the app's uploaded list holds none of the names.
				reply.feedback("没有找到" + prompt + "频道！", 4);
				return;
			}
			in.putExtra("channelname", name);
			// The prompt becomes the app's spelling of the channel, so that is what gets spoken.
			prompt = name;
		}
		// Makes the intent explicit, so only the chosen app receives it.
		in.setPackage(packageName);
		MyLog.logD(TAG, "deliver " + Uri.decode(in.toURI()));
		// The prompt is spoken with code 2 before dispatch, whatever the app then does.
		reply.feedback(prompt, 2);
		// When the service hosts the package as a plugin, the intent runs in process; otherwise it
		// is started as a service of that app.
		if (Xiri.getInstance() != null && Xiri.getInstance().hasPlugin(packageName)) {
			Xiri.getInstance().pluginOnExecute(packageName, in);
		} else {
			getContext().startService(in);
		}
	}

	/**
	 * The first name the app's uploaded channel list holds, the first name when it gave none, or
	 * null.
	 */
	private static String chooseChannel(String packageName, ArrayList<String> names) {
		// Names are tried in the order given, and each one against the whole list. For names
		// ["sports","Sports HD"] and the list ["SPORTS HD","news"], "sports" matches nothing, then
		// "Sports HD" matches ignoring case, and "SPORTS HD" is returned.
		String list = getContext().getSharedPreferences(ChannellistManager.TVLIVE_SP,
				Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).getString(packageName, "");
		if ("".equals(list)) {
			// With no uploaded list the first name is sent unchecked.
			return names.get(0);
		}
		try {
			JSONArray channels = new JSONArray(list);
			for (String name : names) {
				for (int i = 0; i < channels.length(); i++) {
					if (name.equalsIgnoreCase(channels.optString(i))) {
						return channels.optString(i);
					}
				}
			}
		} catch (JSONException e) {
			// A malformed list also falls back to the first name.
			return names.get(0);
		}
		return null;
	}

	/**
	 * The programme list of one channel: the span asked (starttime/endtime), else the rest of
	 * today.
	 */
	public static void showChannelEpgOsdView(Intent intent, final Feedback reply, final String date,
			final String channel) {
		String start = intent.getStringExtra("starttime");
		String end = intent.getStringExtra("endtime");
		if (TextUtils.isEmpty(start)) {
			// Without a start time the request starts now, formatted as "yyyy-MM-dd HH:mm:ss".
			start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
		}
		String url = GUIDE_URL + "?channel=" + Uri.encode(channel) + "&starttime=" + Uri.encode(start)
				+ "&endtime=" + Uri.encode(end == null ? "" : end);
		// The date is appended to the channel name in both the answer and the fallback text; null
		// adds nothing.
		final String title = channel + (date == null ? "" : date);
		query(url, reply, new GuideAnswer() {
			@Override
			public String answer(JSONArray programs) throws JSONException {
				if (programs.length() == 0) {
					return null;
				}
				StringBuilder sb = new StringBuilder(title + "的节目：");
				// At most 8 programmes are listed, each as "HH:mm title", joined with "，".
				for (int i = 0; i < programs.length() && i < 8; i++) {
					JSONObject p = programs.getJSONObject(i);
					sb.append(i == 0 ? "" : "，").append(time(p)).append(" ").append(p.getString("title"));
				}
				return sb.toString();
			}
		}, "没有找到" + title + "的节目单！");
	}

	/**
	 * "哪个台在放体育": the channels airing the category now.
	 */
	public static void showChannelSearchOsdView(Intent intent, Feedback reply) {
		final String category = nvl(intent.getStringExtra("category"));
		// now=1 limits the search to what is airing at the moment.
		String url = GUIDE_URL + "search/?now=1&category=" + Uri.encode(category);
		query(url, reply, new GuideAnswer() {
			@Override
			public String answer(JSONArray programs) throws JSONException {
				if (programs.length() == 0) {
					return null;
				}
				StringBuilder sb = new StringBuilder("正在播出" + category + "的频道：");
				// At most 5 entries are listed, each as channel《title》.
				for (int i = 0; i < programs.length() && i < 5; i++) {
					JSONObject p = programs.getJSONObject(i);
					sb.append(i == 0 ? "" : "，").append(p.getString("channel")).append("《")
							.append(p.getString("title")).append("》");
				}
				return sb.toString();
			}
		}, "现在没有频道在播出" + category + "！");
	}

	/**
	 * A guide search by every slot the question gives.
	 */
	public static void showEpgSearchOsdView(Intent intent, Feedback reply) {
		// Missing slots are sent as empty parameters. Actor and director are joined with no
		// separator into one person value.
		String url = GUIDE_URL + "search/?name=" + Uri.encode(nvl(intent.getStringExtra("name")))
				+ "&channel=" + Uri.encode(nvl(intent.getStringExtra("tvchannel")))
				+ "&category=" + Uri.encode(nvl(intent.getStringExtra("category")))
				+ "&modifier=" + Uri.encode(nvl(intent.getStringExtra("modifier")))
				+ "&person=" + Uri.encode(nvl(intent.getStringExtra("actor")) + nvl(intent.getStringExtra("director")))
				+ "&starttime=" + Uri.encode(nvl(intent.getStringExtra("starttime")))
				+ "&endtime=" + Uri.encode(nvl(intent.getStringExtra("endtime")));
		// info heads the answer and names the subject in the fallback text.
		final String info = nvl(intent.getStringExtra("info"));
		query(url, reply, new GuideAnswer() {
			@Override
			public String answer(JSONArray programs) throws JSONException {
				if (programs.length() == 0) {
					return null;
				}
				return info + "：" + list(programs);
			}
		}, "没有找到" + info + "的播出信息！");
	}

	/**
	 * When a programme is on: its next showings.
	 */
	public static void showVideoEpgOsdView(Intent intent, Feedback reply) {
		final String name = nvl(intent.getStringExtra("name"));
		String start = intent.getStringExtra("starttime");
		if (TextUtils.isEmpty(start)) {
			start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
		}
		// The channel here is read from "channelName", while showEpgSearchOsdView reads
		// "tvchannel".
		String url = GUIDE_URL + "search/?name=" + Uri.encode(name)
				+ "&channel=" + Uri.encode(nvl(intent.getStringExtra("channelName")))
				+ "&starttime=" + Uri.encode(start)
				+ "&endtime=" + Uri.encode(nvl(intent.getStringExtra("endtime")));
		query(url, reply, new GuideAnswer() {
			@Override
			public String answer(JSONArray programs) throws JSONException {
				if (programs.length() == 0) {
					return null;
				}
				return name + "的播出时间：" + list(programs);
			}
		}, "最近没有" + name + "的播出信息！");
	}

	/**
	 * What is on now, asked by voice: the live programme OSD.
	 */
	public static void showLiveProgramOsdView(Intent intent, Feedback reply) {
		reply.feedback("正在直播的" + nvl(intent.getStringExtra("info")), 2);
		// The second argument is false here and true in showHotLiveProgramOsdView, which is opened
		// by a click.
		HotProgramLiveSearchOsdView.getProgramLiveSearchOsdView(getContext()).show(intent, false);
	}

	/**
	 * The help panel's "more": the hot programme OSD, opened by a click.
	 */
	public static void showHotLiveProgramOsdView(Intent intent, Feedback reply) {
		reply.feedback("正在热播的节目", 2);
		HotProgramLiveSearchOsdView.getProgramLiveSearchOsdView(getContext()).show(intent, true);
	}

	/**
	 * Returning null makes query speak the fallback text.
	 */
	private interface GuideAnswer {
		/** The answer for the programmes found, or null when there is none. */
		String answer(JSONArray programs) throws JSONException;
	}

	private static void query(String url, final Feedback reply, final GuideAnswer answer, final String none) {
		MyLog.logD(TAG, "guide " + url);
		HttpRequest request = new HttpRequest();
		request.open("GET", url, new ServerHelper.ServerListener() {
			@Override
			public void onOK(String json) {
				// text stays null when the body is not JSON, has no "programs", or answer throws
				// JSONException. Those cases all give the fallback reply with code 4.
				String text = null;
				try {
					text = answer.answer(new JSONObject(json).getJSONArray("programs"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (text == null) {
					reply.feedback(none, 4);
				} else {
					reply.feedback(text, 2);
				}
			}

			@Override
			public void onError() {
				// A request failure gives a network message rather than the "none" text.
				reply.feedback("网络连接失败，请稍后再试！", 4);
			}

			@Override
			public void onBitmapOK(Bitmap bitmap) {
			}
		});
		request.send(null);
	}

	private static String list(JSONArray programs) throws JSONException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < programs.length() && i < 5; i++) {
			JSONObject p = programs.getJSONObject(i);
			// starttime must follow "yyyy-MM-dd HH:mm:ss"; substring(5, 16) keeps "MM-dd HH:mm".
			// Up to 5 entries are listed.
			sb.append(i == 0 ? "" : "，").append(p.getString("starttime").substring(5, 16)).append(" ")
					.append(p.getString("channel")).append("《").append(p.getString("title")).append("》");
		}
		return sb.toString();
	}

	private static String time(JSONObject p) throws JSONException {
		// substring(11, 16) of "yyyy-MM-dd HH:mm:ss" keeps "HH:mm".
		return p.getString("starttime").substring(11, 16);
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}
}

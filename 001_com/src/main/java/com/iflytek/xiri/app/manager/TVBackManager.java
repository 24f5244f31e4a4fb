/*
 * Routes voice look-back commands to a TV replay app and tracks whether such an app is playing.
 * notifyTVBackStatus records what the app reports and clears TVManager's live state, and TVManager
 * clears this state the same way, so at most one of live and look-back counts as active. Each
 * command builds a NOTIFY intent with buildIntent, opens a Feedback with getReply and goes through
 * send. send uses the reporting package while look-back is on, otherwise MultiSelectManager's app
 * choice. deliver checks the channel against the replay list cached by getChannelList, then hands
 * over to TVManager.deliver.
 */
package com.iflytek.xiri.app.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.iflytek.xiri.Feedback;
import com.iflytek.xiri.app.scanner.FuzzyAppScanner;
import com.iflytek.xiri.app.scanner.FuzzyGlobalData;
import com.iflytek.xiri.httprequest.HttpRequest;
import com.iflytek.xiri.utility.MyLog;
import com.iflytek.xiri.utility.ServerHelper;
import com.iflytek.xiri.video.ViewManager;
import com.iflytek.xiri.video.channel.ChannellistManager;
import com.iflytek.xiri.video.channel.UploadChannelManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Look-back: the app that declares "_tv_back" reports its status like the live-TV app
 * (com.iflytek.xiri.video.CALL REPORTSTATUS, _type=tv_back, _status ON/OFF, _channelname,
 * _pkgname). Commands go to it as com.iflytek.xiri2.app.NOTIFY, _command=_tv_back, _token, and
 * _action LOOKBACK (channelname, starttime, endtime, channelid when known, _windowid when from an
 * OSD view), OPEN, NEXTCHANNEL or PREVCHANNEL. The channels that can be looked back come from the
 * replay-channel server (getChannelList, called by the scanner for each _tv_back app); their names
 * are kept in ChannellistManager's "tvback_channellist" under the app's id and go to the speech
 * cloud with the live channels.
 */
public class TVBackManager {
	private static final String TAG = "TVBackManager";
	/**
	 * Set by init; the command methods set it themselves when it is still null, because
	 * canLookBack, getReply and send all read it.
	 */
	private static Context mContext;
	private static boolean mTVBackStatus = false;
	private static String mTVBackChannelName = "";
	/**
	 * Kept after an OFF report and after leaveStatus; send only uses it while mTVBackStatus is
	 * true.
	 */
	private static String mTVBackPackage = "";

	public static void init(Context context) {
		mContext = context;
	}

	/**
	 * Package-private so TVManager.getContext can fall back to this context when the voice service
	 * instance is absent.
	 */
	static Context getContext() {
		return mContext;
	}

	public static boolean isTVBackStatus() {
		return mTVBackStatus;
	}

	public static String getTVBackChannelName() {
		return mTVBackChannelName;
	}

	public static void notifyTVBackStatus(Context context, Intent intent) {
		// Any other value, including a missing extra, counts as off.
		mTVBackStatus = "ON".equals(intent.getStringExtra("_status"));
		if (mTVBackStatus) {
			mTVBackChannelName = intent.getStringExtra("_channelname") == null ? "" : intent.getStringExtra("_channelname");
			// When the report omits _pkgname, the package from an earlier report stays in use.
			if (intent.getStringExtra("_pkgname") != null) {
				mTVBackPackage = intent.getStringExtra("_pkgname");
			}
			// Turning look-back on ends live status, so TVManager.send stops targeting the live
			// app.
			TVManager.leaveStatus();
		} else {
			mTVBackChannelName = "";
		}
		MyLog.logD(TAG, "notifyTVBackStatus back=" + mTVBackStatus + " channel=" + mTVBackChannelName);
	}

	/**
	 * Called by TVManager when live TV turns on; the package is left as is.
	 */
	static void leaveStatus() {
		mTVBackStatus = false;
		mTVBackChannelName = "";
	}

	/**
	 * Fetches the replay channels of one look-back app; the url carries its appid.
	 */
	public static void getChannelList(final Context context, String url) {
		// The names are stored under this query parameter, and canLookBack later reads them back
		// by the scanner's appid for the package.
		final String appid = Uri.parse(url).getQueryParameter("appid");
		HttpRequest request = new HttpRequest();
		request.open("GET", url, new ServerHelper.ServerListener() {
			@Override
			public void onOK(String json) {
				try {
					// Expects {"channels":[{"name":...},...]}; a missing key or malformed body
					// throws JSONException, and then nothing is stored or uploaded.
					JSONArray channels = new JSONObject(json).getJSONArray("channels");
					JSONArray names = new JSONArray();
					for (int i = 0; i < channels.length(); i++) {
						// Only the names are kept, stored as a JSON array string such as
						// ["A","B"].
						names.put(channels.getJSONObject(i).getString("name"));
					}
					context.getSharedPreferences(ChannellistManager.TVBACK_SP,
							Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).edit().putString(appid, names.toString()).commit();
					MyLog.logD(TAG, "replay channels of " + appid + ": " + names.length());
					// The upload comes after the commit, so it follows the newly stored list.
					new UploadChannelManager(context).uploadChannellistTOCloud();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError() {
				MyLog.logD(TAG, "getChannelList error " + appid);
			}

			@Override
			public void onBitmapOK(Bitmap bitmap) {
			}
		});
		request.send(null);
	}

	/**
	 * False only when the app's replay channels are known and the channel is not among them.
	 */
	private static boolean canLookBack(String packageName, String channelName) {
		// Answers true when nothing is known. For example, with the list ["A","B"], "B" gives true
		// and "C" gives false. Matching uses equals, so it is case-sensitive.
		FuzzyGlobalData data = FuzzyAppScanner
				.getInstance(mContext).getLocalDataFromPackageName(packageName);
		if (data == null) {
			return true;
		}
		SharedPreferences sp = mContext.getSharedPreferences(ChannellistManager.TVBACK_SP,
				Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		String list = sp.getString(data.getAppid(), "");
		if ("".equals(list)) {
			return true;
		}
		try {
			JSONArray channels = new JSONArray(list);
			for (int i = 0; i < channels.length(); i++) {
				if (channelName.equals(channels.optString(i))) {
					return true;
				}
			}
		} catch (JSONException e) {
			// An unreadable list does not block look-back.
			return true;
		}
		return false;
	}

	/**
	 * Look-back of one channel; starttime/endtime ("yyyy-MM-dd HH:mm:ss") may be empty, the spoken
	 * span is in the intent's startinfo/endinfo.
	 */
	public static void changeChanenlByName(Context context, Intent intent, String channelid,
			final String channelname, String starttime, String endtime, boolean fromOsd) {
		// Lets the command run even when it arrives before init.
		if (mContext == null) {
			init(context);
		}
		final Intent in = buildIntent(intent, "LOOKBACK");
		in.putExtra("channelname", channelname);
		// Null times become empty strings, so the app always receives both extras.
		in.putExtra("starttime", starttime == null ? "" : starttime);
		in.putExtra("endtime", endtime == null ? "" : endtime);
		if (!TextUtils.isEmpty(channelid)) {
			in.putExtra("channelid", channelid);
		}
		if (fromOsd) {
			in.putExtra("_windowid", ViewManager.getViewManager(mContext, null).getWindowId());
		}
		// The spoken span: startinfo, then "到" and endinfo when endinfo is non-empty. With no
		// startinfo, the span starts from an empty string.
		String info = intent.getStringExtra("startinfo") == null ? "" : intent.getStringExtra("startinfo");
		if (!TextUtils.isEmpty(intent.getStringExtra("endinfo"))) {
			info += "到" + intent.getStringExtra("endinfo");
		}
		// Only this action passes the channel name, so only look-back by channel goes through the
		// canLookBack check in deliver.
		send(in, getReply(intent), "回看" + channelname + info, channelname);
	}

	public static void open(Context context, Intent intent) {
		if (mContext == null) {
			init(context);
		}
		send(buildIntent(intent, "OPEN"), getReply(intent), "回看", null);
	}

	public static void nextChannel(Context context, Intent intent) {
		if (mContext == null) {
			init(context);
		}
		send(buildIntent(intent, "NEXTCHANNEL"), getReply(intent), "下一频道", null);
	}

	public static void prevChannel(Context context, Intent intent) {
		if (mContext == null) {
			init(context);
		}
		send(buildIntent(intent, "PREVCHANNEL"), getReply(intent), "上一频道", null);
	}

	/**
	 * The Feedback is begun with the incoming intent, so replies belong to that voice request.
	 */
	private static Feedback getReply(Intent intent) {
		Feedback reply = new Feedback(mContext);
		reply.begin(intent);
		return reply;
	}

	private static Intent buildIntent(Intent intent, String action) {
		Intent in = new Intent("com.iflytek.xiri2.app.NOTIFY");
		in.putExtra("_command", "_tv_back");
		in.putExtra("_action", action);
		// The request token is carried over; it is -1 when absent.
		in.putExtra("_token", intent.getIntExtra("_token", -1));
		return in;
	}

	private static void send(final Intent in, final Feedback reply, final String prompt, final String channelname) {
		// A playing look-back app receives the command directly, with no app choice.
		if (mTVBackStatus && !TextUtils.isEmpty(mTVBackPackage)) {
			deliver(mTVBackPackage, in, reply, prompt, channelname);
			return;
		}
		MultiSelectManager.getInstance(mContext).onMultiAppSelectViewShow("_tv_back",
				new MultiSelectManager.IDOListener() {
					@Override
					public void onNothingSupport() {
						// Both "no app" outcomes give the same failure reply with code 4. An empty
						// field list is passed, so no argument is required of the apps.
						reply.feedback("没有可用的应用回看节目！", 4);
					}

					@Override
					public void onArgusNotSupport(List<String> fields) {
						reply.feedback("没有可用的应用回看节目！", 4);
					}

					@Override
					public void onDo(String packageName) {
						deliver(packageName, in, reply, prompt, channelname);
					}
				}, new ArrayList<String>());
	}

	private static void deliver(String packageName, Intent in, Feedback reply, String prompt, String channelname) {
		// Actions sent with a null channel name skip the replay check.
		if (channelname != null && !canLookBack(packageName, channelname)) {
			reply.feedback(channelname + "暂不支持回看！", 4);
			return;
		}
		// TVManager.deliver resolves channel names only for _tv_live, so this intent keeps the
		// channelname set by changeChanenlByName.
		TVManager.deliver(packageName, in, reply, prompt);
	}
}

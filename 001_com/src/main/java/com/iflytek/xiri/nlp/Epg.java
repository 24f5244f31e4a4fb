/*
 * Turns a parsed language-understanding XML result about TV programme listings into one intent,
 * which it hands to VideoTransit. It also relays the target app's replies back into the voice
 * session. onbegin finds the first result whose focus is "epg" and parses its action and object
 * elements into the inner Action and Object (with Datetime) classes. It then builds a spoken
 * summary in the info field and picks exactly one intent: lookback, programme list, schedule,
 * on-demand search, live or EPG search. A receiver registered in the constructor handles text,
 * toast, speech, select-list, wait-speech and close broadcasts, but only those whose "_token"
 * matches the current talk id. mContext is static, so every instance shares the context set by the
 * most recent constructor call.
 */
package com.iflytek.xiri.nlp;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.utility.App;
import com.iflytek.xiri.utility.Collector;
import com.iflytek.xiri.utility.MyLog;
import com.iflytek.xiri.video.VideoTransit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 节目单
 */
public class Epg extends Xiri.NLPHandler {
	public final static String TAG = Video.class.getSimpleName();
	public final static String ACTION_ONQUERY = "com.iflytek.vaf.QUERY";
	/**
	 * Broadcast back once a WAITSPEAK request has been served through end(), carrying the current
	 * talk id as "_token".
	 */
	public final static String ACTION_ONSPEAKCOMPLETE = "com.iflytek.vocmd.SPEAKCOMPLETE";
	/**
	 * Broadcast when an item of a list shown through SHOWSELECT is picked; the index travels as a
	 * string, not an int.
	 */
	public final static String ACTION_ONSELECT = "com.iflytek.vocmd.SELECT";
	public final static String ACTION_APP_SHOWTOAST = "com.iflytek.vocmd.TOAST"; // 显示toast
	public final static String ACTION_APP_WAITSPEAK = "com.iflytek.vocmd.WAITSPEAK"; // 等待tts播报完毕
	public final static String ACTION_APP_CLOSE = "com.iflytek.vocmd.CLOSE"; // 接到广播后主动退出
	public final static String ACTION_APP_SHOWTEXT = "com.iflytek.vocmd.TEXT"; // 显示文本
	public final static String ACTION_APP_SHOWSELECT = "com.iflytek.vocmd.SHOWSELECT"; // 显示选择列表
	public final static String ACTION_APP_SPEAK = "com.iflytek.vocmd.SPEAK"; // tts播报

	/**
	 * Static and overwritten by each constructor; the receiver and onbegin both use it to send
	 * broadcasts and to reach VideoTransit and Collector.
	 */
	public static Context mContext = null;

	/**
	 * One receiver is registered once per action on the application context, so onReceive must
	 * tell the actions apart by intent.getAction().
	 */
	public Epg(Context context) {
		mContext = context;
		mContext.getApplicationContext().registerReceiver(mReciver, new IntentFilter(ACTION_APP_SHOWTOAST));
		mContext.getApplicationContext().registerReceiver(mReciver, new IntentFilter(ACTION_APP_CLOSE));
		mContext.getApplicationContext().registerReceiver(mReciver, new IntentFilter(App.ACTION_APP_CLOSE_DELAY));
		mContext.getApplicationContext().registerReceiver(mReciver, new IntentFilter(ACTION_APP_SHOWTEXT));
		mContext.getApplicationContext().registerReceiver(mReciver, new IntentFilter(ACTION_APP_SPEAK));
		mContext.getApplicationContext().registerReceiver(mReciver, new IntentFilter(ACTION_APP_WAITSPEAK));
		mContext.getApplicationContext().registerReceiver(mReciver, new IntentFilter(ACTION_APP_SHOWSELECT));

	}

	/**
	 * Holds the latest list received with SHOWSELECT; the select callback reads titles from this
	 * field, so a newer list replaces the titles that an earlier callback would index.
	 */
	String[] mSelectTitles = null;
	private BroadcastReceiver mReciver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MyLog.logD(TAG, "intent app3" + intent.toUri(0));
			// A missing "_token" yields -2, which fails the talkkey < 0 test below, so intents
			// without a token never reach the display or speech branches.
			int talkkey = intent.getIntExtra("_token", -2);
			try {
				// Close requests are acted on before the token check, so they take effect whatever
				// token they carry, or with none.
				if (ACTION_APP_CLOSE.equals(intent.getAction())) {
					wantExit();
				} else if (App.ACTION_APP_CLOSE_DELAY.equals(intent.getAction())) {
					Xiri.getInstance().wantExit(Xiri.DEFAULT_EXIT_TIME);
				}
				// 只处理当前会话的广播
				if (talkkey < 0 || getTalkid() != talkkey) {
					MyLog.logD(TAG, "talkkey !=getTalkid()");
					return;
				}

				if (ACTION_APP_SHOWTEXT.equals(intent.getAction())) {
					String text = intent.getStringExtra("text");
					// "speak" defaults to true, so a SHOWTEXT intent both shows and reads its text
					// unless the sender sets it to false.
					boolean isSpeak = intent.getBooleanExtra("speak", true);
					intent.getIntExtra("icon", 0);
					feedback(text, 2);
					if (isSpeak) {
						speak(text);
					}
				} else if (ACTION_APP_SHOWTOAST.equals(intent.getAction())) {
					String text = intent.getStringExtra("text");
					MyLog.logD(TAG, "ACTION_APP_SHOWTOAST " + text);
					feedback(text, 2);
				} else if (ACTION_APP_SPEAK.equals(intent.getAction())) {
					String text = intent.getStringExtra("text");
					speak(text);
				} else if (ACTION_APP_SHOWSELECT.equals(intent.getAction())) {
					String[] selectItems = intent.getStringArrayExtra("selectResult");
					String title = intent.getStringExtra("selectTitle");
					// Stored before showSelect so that the listener resolves the chosen index
					// against exactly this list.
					mSelectTitles = selectItems;
					showSelect(title, selectItems, new Xiri.IView.ISelectListener() {

						@Override
						public void onSelect(int index) {
							feedback(mSelectTitles[index], 2);
							// The talk id is read when the item is picked, not when the list
							// arrived, and it is sent both as "talkKey" and as "_token".
							Intent intent = new Intent(ACTION_ONSELECT);
							intent.putExtra("index", "" + index);
							intent.putExtra("talkKey", Epg.this.getTalkid());
							intent.putExtra("_token", Epg.this.getTalkid());
							mContext.sendBroadcast(intent);
							MyLog.logD(TAG, "__onItemSelect sendBroadcast intent " + intent.toURI());
						}
					});
				} else if (ACTION_APP_WAITSPEAK.equals(intent.getAction())) {
					// The reply is built inside the runnable, so getTalkid() is read when end()
					// runs it rather than when the WAITSPEAK request came in.
					end(new Runnable() {

						@Override
						public void run() {
							Intent i = new Intent(ACTION_ONSPEAKCOMPLETE);
							i.putExtra("_token", getTalkid());
							mContext.sendBroadcast(i);
						}
					});
				}

			} catch (Exception e) {
				// Any failure in a branch, such as a missing extra, is logged and swallowed, so
				// the receiver itself never throws.
				e.printStackTrace();
				MyLog.logD(TAG, "onReceive is error " + e.getMessage());
			}
		}

	};

	@SuppressLint("NewApi")
	@Override
	public boolean onbegin(Document doc) {

		// info is a field that the steps below only append to, so it must be cleared for each
		// request.
		info = "";

		try {
			String focus = "";
			Element resultelement = null;
			NodeList resultNodeList = doc.getElementsByTagName("result");
			int nResultCount = resultNodeList.getLength();
			// Stops at the first result whose first focus element reads "epg"; resultelement keeps
			// that element after the loop and is used only when focus matched.
			for (int i = 0; i < nResultCount; i++) {
				resultelement = (Element) resultNodeList.item(i);
				if (resultelement.getElementsByTagName("focus").getLength() > 0
						&& "epg".equals(resultelement.getElementsByTagName("focus").item(0).getTextContent())) {
					focus = resultelement.getElementsByTagName("focus").item(0).getTextContent();
					break;
				}
			}
			if (focus.equals("epg")) {
				String categoryTip = "";
				String modifier = "";
				Action action = null;
				// action stays null without an action element, and every later branch tests for
				// that.
				if (resultelement.getElementsByTagName("action").getLength() > 0) {
					Element actionelement = (Element) resultelement.getElementsByTagName("action").item(0);
					action = new Action(actionelement);
					MyLog.logD(TAG, "action=" + action.toString());
				}
				Object object = null;
				if (resultelement.getElementsByTagName("object").getLength() > 0) {
					Element objectelement = (Element) resultelement.getElementsByTagName("object").item(0);
					object = new Object(objectelement);
					// Walks the categories in order. While categoryTip is empty, a word from the
					// first group of six sets categoryTip, except 综艺, which is appended to
					// modifier instead. Medium words are ignored. Any other word becomes modifier
					// only if modifier is still empty. Example: [体育, 比赛] gives modifier "体育"
					// first, then categoryTip "比赛".
					if (object != null && object.categoryList != null && object.categoryList.size() > 0) {
						for (String str : object.categoryList) {
							if (str.equals("电影") || str.equals("电视剧") || str.equals("节目") || str.equals("综艺") || str.equals("动漫") || str.equals("比赛")) {
								if ("".equals(categoryTip)) {
									if ("综艺".equals(str)) {
										modifier += "综艺";
									} else {
										categoryTip += str;
									}
								}
							} else if (str.equals("电视") || str.equals("转播") || str.equals("直播") || str.equals("点播") || "影视".equals(str)) {
								// 忽略频道媒体属性
							} else {
								if ("".equals(modifier)) {
									modifier += str;
								}
							}
						}
					}
				}

				if (object != null) {
					if (object.categoryList != null && object.categoryList.size() > 0) {
						if (info.length() > 0) {
							info += "的";
						}
					}
					// With a programme name the summary is channel + date tip + time tip +
					// modifier + category, then "的" and the name. For example, channel "A", date
					// tip "明天", category "电影" and name "X" give "A明天电影的X". Commas are stripped
					// from modifier and category.
					if (!"".equals(object.name)) { // 有具体的节目名
						if (!object.getTvChannelTip().isEmpty()) { // 播出频道
							info += object.getTvChannelTip();
						}
						info += object.getStartDateTip(); // 播出日期
						info += object.getStartTimeTip();
						info += modifier.replaceAll(",", "");
						info += categoryTip.replaceAll(",", "");
						if (!object.getNameTip().isEmpty()) { // 节目名称
							info += (info.length() > 0 ? "的" : "") + object.getNameTip();
						}

					}
					// 节目介绍
					else {
						// Without a name the summary lists channel, date, time, director, actor
						// and country. A "的" is inserted before modifier and category only if at
						// least one of them is set and something precedes it.
						if (!object.getTvChannelTip().isEmpty()) { // 播出频道
							info += object.getTvChannelTip();
						}
						info += object.getStartDateTip(); // 播出日期
						info += object.getStartTimeTip(); // 播出时间

						info += ("".equals(object.director) ? "" : object.director); // 导演
						info += ("".equals(object.actor) ? "" : object.actor); // 演员
						info += ("".equals(object.location) ? "" : object.location); // 地区分类

						if ((!"".equals(modifier) || !"".equals(categoryTip)) && info.length() > 0) {
							info += "的";
						}

						info += modifier.replaceAll(",", "");
						info += categoryTip.replaceAll(",", ""); // 拥有类别

					}

					// When there is no category word and no name, a non-empty summary gets "的节目"
					// appended; for example, director "D" alone yields "D的节目".
					if ("".equals(categoryTip) && "".equals(modifier)) {
						if ("".equals(object.name) && !"".equals(info)) {
							info += "的节目";
						}
					}
					// Joining parts can produce a doubled particle, for example when a tip already
					// ends in 的, so one pass collapses each pair.
					info = info.replace("的的", "的");
				} else {
					info = "节目";
				}

				// Guarantees the spoken summary is never empty.
				if ("".equals(info)) {
					info = "节目";
				}

				// 查看回看
				if (action != null && "look_back".equals(action.operation)) {
					// Lookback: "date" is added only when a start date exists; "startinfo" and
					// "endinfo" join the spoken date and time tips of the first and second
					// datetime entries.
					Intent intent = new Intent("com.iflytek.xiri.video.lookback");
					intent.putExtra("channelname", object.tvchannel);// 频道名称
					if (!"".equals(object.getStartDate())) {
						intent.putExtra("date", object.getStartDate());
					}
					intent.putExtra("starttime", object.getStartTime());// 开始时间
					intent.putExtra("endtime", object.getEndTime());// 结束时间
					intent.putExtra("startinfo", object.getStartDateTip() + object.getStartTimeTip());// 开始时间播报
					intent.putExtra("endinfo", object.getEndDateTip() + object.getEndTimeTip());// 结束时间播报
					intent.putExtra("_token", getTalkid());
					VideoTransit.getInstance(mContext).execute(intent);
				} else if (object != null && object.categoryList != null && object.categoryList.contains("节目") && object.categoryList.size() == 1) {
					MyLog.logD(TAG, "节目单");
					Intent intent = new Intent("com.iflytek.xiri.video.epg");
					intent.putExtra("channelName", object.tvchannel);// 频道名称
					if (!"".equals(object.getStartDate())) {
						intent.putExtra("date", object.getStartDate());
					}
					intent.putExtra("starttime", object.getStartTime());// 开始时间
					intent.putExtra("endtime", object.getEndTime());// 结束时间
					intent.putExtra("dateorig", object.getStartDateTip()); // 播出日期
					intent.putExtra("timeorig", object.getStartTimeTip());// 播出时间
					intent.putExtra("area", object.location);// 地区分类
					intent.putExtra("_token", getTalkid());
					VideoTransit.getInstance(mContext).execute(intent);
				} else {
					if (action != null) {
						MyLog.logD(TAG, "action=" + action.toString());
					}

					// Each read sits in its own try, so a missing object, list or second entry
					// simply leaves that day as an empty string.
					String startDay = "";
					String endDay = "";

					try {

						startDay = object.datetimeList.get(0).date;

					} catch (Exception e) {
					}

					try {
						endDay = object.datetimeList.get(1).date;
					} catch (Exception e) {
					}

					long starttimeLong = 0;
					try {

						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						// When startDay is empty, parse throws, so starttimeLong stays 0 and
						// endDay keeps whatever it had.
						starttimeLong = sdf.parse(startDay).getTime();
						// 只有开始日期时，结束日期取开始日期的后一天
						if (endDay.isEmpty()) {

							// 1000*60*60*24 = 86,400,000 ms fits in an int; a start day of the 5th
							// gives an end day of the 6th, formatted as yyyy-MM-dd.
							long endtime = starttimeLong + 1000 * 60 * 60 * 24;

							Calendar calendar = Calendar.getInstance();

							calendar.setTimeInMillis(endtime);
							SimpleDateFormat startDateFormat = new SimpleDateFormat("yyyy-MM-dd");
							endDay = startDateFormat.format(calendar.getTime());
						}
					} catch (Exception e) {
					}

					MyLog.logD(TAG, "The starttime is " + startDay + " endtime is " + endDay + " starttttt " + starttimeLong);

					// Both alternatives require a non-empty name. So this holds when there is a
					// name together with a time query, a datetime list or a channel.
					if (object != null && ((action != null && "query".equals(action.operation) && "time".equals(action.queried) && !"".equals(object.name))
							|| (!"".equals(object.name) && (object.datetimeList != null || !"".equals(object.tvchannel))))) {

						// A query about the channel always goes to the schedule intent, whatever
						// the dates are.
						if (action != null && action.queried.equals("tvchannel")) {
							MyLog.logD(TAG, "播出时间表");
							Intent intent = new Intent("com.iflytek.xiri.epg.video");
							intent.putExtra("info", info);
							intent.putExtra("name", object.name);
							intent.putExtra("category", categoryTip);
							intent.putExtra("tvchannel", object.tvchannel);
							// modifier is left out only when categoryTip is exactly "比赛" and
							// modifier is exactly "体育" together; any other pairing sends it.
							if (!"比赛".equals(categoryTip) || !"体育".equals(modifier)) {
								intent.putExtra("modifier", modifier);
							}
							intent.putExtra("director", object.director);
							intent.putExtra("actor", object.actor);
							intent.putExtra("date", object.getStartDate());
							intent.putExtra("starttime", object.getStartTime());
							intent.putExtra("endtime", object.getEndTime());
							intent.putExtra("area", object.location);
							intent.putExtra("channelName", object.tvchannel);
							intent.putExtra("_token", getTalkid());
							VideoTransit.getInstance(mContext).execute(intent);

						} else if (!startDay.isEmpty() && starttimeLong < System.currentTimeMillis()) {// 小于当前时间进点播

							MyLog.logD(TAG, "播出时间表->进点播");

							Intent intent = new Intent("com.iflytek.xiri.video.ondemandsearch");
							intent.putExtra("info", info);
							intent.putExtra("name", object.name);
							intent.putExtra("category", categoryTip);
							intent.putExtra("tvchannel", object.tvchannel);
							if (!"比赛".equals(categoryTip) || !"体育".equals(modifier)) {
								intent.putExtra("modifier", modifier);
							}
							intent.putExtra("director", object.director);
							intent.putExtra("person", object.actor);
							// The list always holds one entry, the actor string, even when that
							// string is empty.
							ArrayList<String> personlist = new ArrayList<String>();
							personlist.add(object.actor);
							intent.putStringArrayListExtra("personlist", personlist);

							intent.putExtra("date", object.getStartDate());
							intent.putExtra("starttime", object.getStartTime());
							intent.putExtra("endtime", object.getEndTime());
							intent.putExtra("area", object.location);
							
							// 播出日期
							intent.putExtra("estartday", startDay);
							intent.putExtra("eendday", endDay);
							intent.putExtra("channelName", object.tvchannel);
							intent.putExtra("_token", getTalkid());
							VideoTransit.getInstance(mContext).execute(intent);

						} else {
							MyLog.logD(TAG, "播出时间表");
							Intent intent = new Intent("com.iflytek.xiri.epg.video");
							intent.putExtra("info", info);
							intent.putExtra("name", object.name);
							intent.putExtra("category", categoryTip);
							intent.putExtra("channelName", object.tvchannel);
							if (!"比赛".equals(categoryTip) || !"体育".equals(modifier)) {
								intent.putExtra("modifier", modifier);
							}
							intent.putExtra("tvchannel", object.tvchannel);
							intent.putExtra("director", object.director);
							intent.putExtra("actor", object.actor);
							intent.putExtra("date", object.getStartDate());
							intent.putExtra("starttime", object.getStartTime());
							intent.putExtra("endtime", object.getEndTime());
							intent.putExtra("area", object.location);
							intent.putExtra("_token", getTalkid());
							VideoTransit.getInstance(mContext).execute(intent);

						}

					} else if (action != null && "query".equals(action.operation)
							&& ("tvchannel".equals(action.queried) || (object == null || object != null && object.datetimeList != null
									&& "现在".equals(object.datetimeList.get(0).time_orig)))) {
						Intent intent = new Intent("com.iflytek.xiri.epg.live");
						if (object != null) {
							intent.putExtra("name", object.name);
						}
						intent.putExtra("info", info);
						intent.putExtra("category", categoryTip);
						if (!"比赛".equals(categoryTip) || !"体育".equals(modifier)) {
							intent.putExtra("modifier", modifier);

						}
						if (object != null) {
							intent.putExtra("tvchannel", object.tvchannel);
							intent.putExtra("director", object.director);
							intent.putExtra("actor", object.actor);
							intent.putExtra("date", object.getStartDate());
							intent.putExtra("starttime", object.getStartTime());
							intent.putExtra("endtime", object.getEndTime());
							intent.putExtra("area", object.location);
						}
						intent.putExtra("_token", getTalkid());
						VideoTransit.getInstance(mContext).execute(intent);

					} else if (action != null && "query".equals(action.operation) && object != null && object.categoryList == null) {
						MyLog.logD(TAG, "节目单");
						Intent intent = new Intent("com.iflytek.xiri.video.epg");
						intent.putExtra("channelName", object.tvchannel);// 频道名称
						if (!"".equals(object.getStartDate())) {
							intent.putExtra("date", object.getStartDate());
						}
						intent.putExtra("starttime", object.getStartTime());// 开始时间
						intent.putExtra("endtime", object.getEndTime());// 结束时间
						intent.putExtra("dateorig", object.getStartDateTip()); // 播出日期
						intent.putExtra("timeorig", object.getStartTimeTip());// 播出时间
						intent.putExtra("area", object.location);// 地区分类
						intent.putExtra("_token", getTalkid());
						VideoTransit.getInstance(mContext).execute(intent);
					} else {

						try {
							// 日期跨度超过30天时进点播
							if (object != null && object.datetimeList != null) {
								// Whole days between the first two datetime dates. A 31-day span
								// gives 31 - 30 > 0 and goes to on-demand, while exactly 30 days
								// falls through to EPG search. With only one entry, getEndDate is
								// "", parse throws, the catch below absorbs it, and the search
								// follows.
								SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
								Date startDate = sf.parse(object.getStartDate());
								Date endDate = sf.parse(object.getEndDate());
								long duration = 24 * 3600 * 1000;
								long intervalDays = (endDate.getTime() - startDate.getTime()) / duration;

								if (intervalDays - 30 > 0) {
									MyLog.logD(TAG, "EPG搜索->进点播");

									Intent intent = new Intent("com.iflytek.xiri.video.ondemandsearch");
									intent.putExtra("info", info);
									intent.putExtra("name", object.name);
									intent.putExtra("category", categoryTip);
									intent.putExtra("tvchannel", object.tvchannel);
									if (!"比赛".equals(categoryTip) || !"体育".equals(modifier)) {
										intent.putExtra("modifier", modifier);
									}
									intent.putExtra("director", object.director);
									intent.putExtra("person", object.actor);
									ArrayList<String> personlist = new ArrayList<String>();
									personlist.add(object.actor);
									intent.putStringArrayListExtra("personlist", personlist);

									intent.putExtra("date", object.getStartDate());
									intent.putExtra("starttime", object.getStartTime());
									intent.putExtra("endtime", object.getEndTime());
									intent.putExtra("area", object.location);
									// 播出日期
									intent.putExtra("estartday", startDay);
									intent.putExtra("eendday", endDay);
									intent.putExtra("_token", getTalkid());
									intent.putExtra("channelName", object.tvchannel);
									VideoTransit.getInstance(mContext).execute(intent);

									// Returns here so the EPG search below is not also sent.
									return true;
								}

							}

						} catch (Exception e) {
							e.printStackTrace();
						}

						// 其余情况进入EPG搜索
						HashMap<String, String> nlpMap = new HashMap<String, String>();
						nlpMap.put("action", "EPGSEARCH");

						Intent intent = new Intent("com.iflytek.xiri.epg.search");
						intent.putExtra("info", info);
						if (object != null) {
							intent.putExtra("name", object.name);
							nlpMap.put("name", object.name);
						}
						intent.putExtra("category", categoryTip);
						if (!"比赛".equals(categoryTip) || !"体育".equals(modifier)) {
							intent.putExtra("modifier", modifier);
							nlpMap.put("modifier", modifier);
						}
						if (object != null) {
							intent.putExtra("tvchannel", object.tvchannel);
							intent.putExtra("director", object.director);
							intent.putExtra("actor", object.actor);
							intent.putExtra("date", object.getStartDate());
							intent.putExtra("starttime", object.getStartTime());
							intent.putExtra("endtime", object.getEndTime());
							intent.putExtra("area", object.location);
							nlpMap.put("tvchannel", object.tvchannel);
							nlpMap.put("director", object.director);
							nlpMap.put("actor", object.actor);
							nlpMap.put("date", object.getStartDate());
							nlpMap.put("starttime", object.getStartTime());
							nlpMap.put("endtime", object.getEndTime());
							nlpMap.put("area", object.location);
						}
						// "Videotitle" carries the same summary as "info".
						intent.putExtra("Videotitle", info);
						intent.putExtra("_token", getTalkid());
						Collector.getInstance(mContext).uploadNlpInfo("epg", "global", null, null, nlpMap);
						VideoTransit.getInstance(mContext).execute(intent);
					}
				}
				// Every branch reached here counts as handled, whichever intent was chosen.
				return true;
			}

		} catch (Exception e) {
			// getMessage can be null, for example on a NullPointerException, so a literal is
			// logged instead.
			MyLog.logD(TAG, e.getMessage() != null ? e.getMessage() : "null");
			e.printStackTrace();
			return false;
		}
		// Reached only when no result had an "epg" focus.
		return false;
	}

	@Override
	public void onend() {

	}

	String info = "";

	/**
	 * 获取上一周的开始时间
	 * 
	 * @param dt
	 * @return 上一周周一 00:00:00
	 */
	private String _getPrevWeekStartTime(Date dt) {
		// w maps the weekday to 1 for Monday through 7 for Sunday, because Calendar's Sunday of 1
		// becomes 0 and is replaced by 7. Subtracting w + 6 days lands on the previous week's
		// Monday. For a Wednesday, w = 3 and 9 days back is the Monday before last. The largest
		// product, 13 days in milliseconds (1,123,200,000), still fits in an int.
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (w <= 0)
			w = 7;
		Date date = new Date();
		date.setTime(dt.getTime() - ((w + 6) * 24 * 60 * 60 * 1000));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(date) + " 00:00:00";
	}

	/**
	 * 获取上一周的结束时间
	 * 
	 * @param dt
	 * @return 本周周一 00:00:00
	 */
	private String _getPrevWeekEndTime(Date dt) {
		// Subtracting w - 1 days lands on this week's Monday; for a Wednesday that is 2 days back,
		// and for a Sunday it is 6. The time part is discarded and " 00:00:00" is appended as
		// text.
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (w <= 0)
			w = 7;
		Date date = new Date();
		date.setTime(dt.getTime() - ((w - 1) * 24 * 60 * 60 * 1000));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(date) + " 00:00:00";
	}

	/**
	 * Fields hold the text of the first matching element anywhere below the object element, since
	 * getElementsByTagName searches all descendants. Strings default to "", and the two lists stay
	 * null when their elements are absent.
	 */
	public class Object {
		public String name = "";
		public String actor = "";
		public String director = "";
		public List<String> categoryList;
		public String season = "";
		public String episode = "";
		public String tvchannel = "";
		public String popularity = "";
		public String location = "";
		public List<Datetime> datetimeList;
		public String time_func = "";
		public String definition = "";
		public String decade = "";
		public String channelid = "";

		public Object(Element objectelement) {
			// actor falls back to hoster and then to dubber, each tried only while actor is still
			// empty.
			if (objectelement.getElementsByTagName("actor").getLength() > 0) {
				Element element = (Element) objectelement.getElementsByTagName("actor").item(0);
				actor = element.getTextContent();
			}
			if ("".equals(actor) && objectelement.getElementsByTagName("hoster").getLength() > 0) {
				Element element = (Element) objectelement.getElementsByTagName("hoster").item(0);
				actor = element.getTextContent();
			}

			if ("".equals(actor) && objectelement.getElementsByTagName("dubber").getLength() > 0) {
				Element element = (Element) objectelement.getElementsByTagName("dubber").item(0);
				actor = element.getTextContent();
			}
			if (objectelement.getElementsByTagName("category").getLength() > 0) {
				categoryList = new ArrayList<String>();
				NodeList elementlist = objectelement.getElementsByTagName("category");
				for (int i = 0; i < elementlist.getLength(); i++) {
					Element element = (Element) elementlist.item(i);
					categoryList.add(element.getTextContent());
				}
			}
			if (objectelement.getElementsByTagName("director").getLength() > 0) {
				Element element = (Element) objectelement.getElementsByTagName("director").item(0);
				director = element.getTextContent();
			}
			if (objectelement.getElementsByTagName("episode").getLength() > 0) {
				Element element = (Element) objectelement.getElementsByTagName("episode").item(0);
				episode = element.getTextContent();
			}
			if (objectelement.getElementsByTagName("name").getLength() > 0) {
				Element element = (Element) objectelement.getElementsByTagName("name").item(0);
				name = element.getTextContent();
			}
			if (objectelement.getElementsByTagName("popularity").getLength() > 0) {
				Element element = (Element) objectelement.getElementsByTagName("popularity").item(0);
				popularity = element.getTextContent();
			}
			if (objectelement.getElementsByTagName("season").getLength() > 0) {
				Element element = (Element) objectelement.getElementsByTagName("season").item(0);
				season = element.getTextContent();
			}
			if (objectelement.getElementsByTagName("tvchannel").getLength() > 0) {
				Element element = (Element) objectelement.getElementsByTagName("tvchannel").item(0);
				tvchannel = element.getTextContent();
			}
			// Only the country child of location is kept; a location without one leaves the field
			// "".
			if (objectelement.getElementsByTagName("location").getLength() > 0) {
				Element element = (Element) objectelement.getElementsByTagName("location").item(0);
				if (element.getElementsByTagName("country").getLength() > 0) {
					Element element2 = (Element) element.getElementsByTagName("country").item(0);
					location = element2.getTextContent();
				}
			}

			if (objectelement.getElementsByTagName("time_func").getLength() > 0) {
				Element element = (Element) objectelement.getElementsByTagName("time_func").item(0);
				time_func = element.getTextContent();
			}

			if (objectelement.getElementsByTagName("definition").getLength() > 0) {
				Element element = (Element) objectelement.getElementsByTagName("definition").item(0);
				definition = element.getTextContent();
			}

			if (objectelement.getElementsByTagName("decade").getLength() > 0) {
				Element element = (Element) objectelement.getElementsByTagName("decade").item(0);
				decade = element.getTextContent();
			}

			if (objectelement.getElementsByTagName("channel_id").getLength() > 0) {
				Element element = (Element) objectelement.getElementsByTagName("channel_id").item(0);
				channelid = element.getTextContent();
			}

			// Entries keep document order; every getter treats index 0 as the start and index 1 as
			// the end.
			if (objectelement.getElementsByTagName("datetime").getLength() > 0) {
				datetimeList = new ArrayList<Datetime>();
				NodeList elementlist = objectelement.getElementsByTagName("datetime");
				for (int i = 0; i < elementlist.getLength(); i++) {
					Element element = (Element) elementlist.item(i);
					datetimeList.add(new Datetime(element));
				}

			}

		}

		/**
		 * True when both a start and an end datetime were given.
		 */
		public boolean isDateDuration() {
			return datetimeList != null && datetimeList.size() > 1;
		}

		public String getStartDate() {
			return datetimeList != null && datetimeList.get(0).date != null ? datetimeList.get(0).date : "";
		}

		public String getEndDate() {
			return datetimeList != null && datetimeList.size() >= 2 && datetimeList.get(1).date != null ? datetimeList.get(1).date : "";
		}

		/**
		 * Returns "" without a list or when the start date begins with "0000". Otherwise it
		 * returns date plus time, or date + " 00:00:00" when time is empty; for example date d
		 * with no time gives "d 00:00:00".
		 */
		public String getStartTime() {
			return datetimeList != null && datetimeList.get(0) != null ? datetimeList.get(0).date.startsWith("0000") ? "" : datetimeList.get(0).time != null
					&& !"".equals(datetimeList.get(0).time) ? (datetimeList.get(0).date + " " + datetimeList.get(0).time) : datetimeList.get(0).date + " 00:00:00" : "";
		}

		/**
		 * Returns "" with no list, with a single entry, or when the end date begins with "0000".
		 * An empty end time or "24:00:00" rolls the end date forward one day at midnight, so end
		 * date D at 24:00:00 becomes D+1 00:00:00. A date that does not parse leaves "".
		 */
		public String getEndTime() {
			String endDate = "";
			if (datetimeList == null) {
				return endDate;
			}
			if (datetimeList.size() > 1) {
				if (datetimeList.get(1).date.startsWith("0000")) {
					return "";
				}
				if (datetimeList.get(1).time != null && !datetimeList.get(1).time.equals("24:00:00") && !"".equals(datetimeList.get(1).time)) {// 24点要加一天

					endDate = datetimeList.get(1).date + " " + datetimeList.get(1).time != null && !"".equals(datetimeList.get(1).time) ? (datetimeList.get(1).date + " " + datetimeList
							.get(1).time) : datetimeList.get(1).date + " 00:00:00";
				} else {// 如果时间为空,要把日期跨天，并把时间置为00:00:00
					// 更改跨天
					SimpleDateFormat strDate1 = new SimpleDateFormat("yyyy-MM-dd");
					Date date1;
					Calendar c = Calendar.getInstance();
					try {
						date1 = strDate1.parse(getEndDate());
						c.setTime(date1);
						c.add(Calendar.DAY_OF_MONTH, 1);
						endDate = strDate1.format(c.getTime()) + " 00:00:00";
					} catch (ParseException e) {
					}

				}
			}
			// 单直播不跨天
			else if (datetimeList.size() > 0) {
				return "";
			}
			return endDate;
		}

		/**
		 * The *_orig forms are the spoken text used to build info and the spoken extras, not the
		 * yyyy-MM-dd values that are parsed.
		 */
		public String getStartDateTip() {
			return datetimeList != null && datetimeList.size() > 0 ? datetimeList.get(0).date_orig : "";
		}

		public String getStartTimeTip() {
			return datetimeList != null && datetimeList.size() > 0 ? datetimeList.get(0).time_orig : "";
		}

		public String getEndDateTip() {
			return datetimeList != null && datetimeList.size() > 1 ? datetimeList.get(1).date_orig : "";
		}

		public String getEndTimeTip() {
			return datetimeList != null && datetimeList.size() > 1 ? datetimeList.get(1).time_orig : "";
		}

		/**
		 * date is the value the handler parses as yyyy-MM-dd, and time is appended after it;
		 * date_orig and time_orig are the wording that is spoken back.
		 */
		public class Datetime {
			public String date = "";
			public String date_orig = "";
			public String time = "";
			public String time_orig = "";

			public Datetime(Element element) {
				if (element.getElementsByTagName("date").getLength() > 0) {
					Element element2 = (Element) element.getElementsByTagName("date").item(0);
					date = element2.getTextContent();
				}
				if (element.getElementsByTagName("date_orig").getLength() > 0) {
					Element element2 = (Element) element.getElementsByTagName("date_orig").item(0);
					date_orig = element2.getTextContent();
				}
				if (element.getElementsByTagName("time").getLength() > 0) {
					Element element2 = (Element) element.getElementsByTagName("time").item(0);
					time = element2.getTextContent();
				}
				if (element.getElementsByTagName("time_orig").getLength() > 0) {
					Element element2 = (Element) element.getElementsByTagName("time_orig").item(0);
					time_orig = element2.getTextContent();
				}

			}
		}

		public class Location {
			public String country = "";

			public Location(Element element) {
				if (element.getElementsByTagName("country").getLength() > 0) {
					Element element2 = (Element) element.getElementsByTagName("country").item(0);
					country = element2.getTextContent();
				}
			}
		}

		public String getTvChannelTip() {
			// A channel that is itself the queried slot ("queried") is not a real channel name, so
			// it is kept out of the spoken summary.
			return tvchannel != null && !"queried".equals(tvchannel) ? tvchannel : "";
		}

		public String getNameTip() {
			return name;
		}

	}

	/**
	 * operation and queried choose the onbegin branch; each holds "" when its element is absent.
	 */
	public class Action {
		public String operation = "";
		public String queried = "";
		public String channel = "";

		public Action(Element element) {
			if (element.getElementsByTagName("operation").getLength() > 0) {
				Element operationelement = (Element) element.getElementsByTagName("operation").item(0);
				operation = operationelement.getTextContent();
			}
			if (element.getElementsByTagName("queried").getLength() > 0) {
				Element queriedelement = (Element) element.getElementsByTagName("queried").item(0);
				queried = queriedelement.getTextContent();
			}
			if (element.getElementsByTagName("channel").getLength() > 0) {
				Element channelelement = (Element) element.getElementsByTagName("channel").item(0);
				channel = channelelement.getTextContent();
			}
		}
	}

	public class Channel {
		public ArrayList<String> namelist = null;
		public String category = "";
		public String id = "";

		/**
		 * Every name element below the channel is collected in document order; namelist stays null
		 * when there is none.
		 */
		public Channel(Element element) {
			if (element.getElementsByTagName("name").getLength() > 0) {
				namelist = new ArrayList<String>();
				for (int i = 0; i < element.getElementsByTagName("name").getLength(); i++) {
					namelist.add(element.getElementsByTagName("name").item(i).getTextContent());
				}
			}
			if (element.getElementsByTagName("category").getLength() > 0) {
				Element categoryelement = (Element) element.getElementsByTagName("category").item(0);
				category = categoryelement.getTextContent();
			}
			if (element.getElementsByTagName("channel_id").getLength() > 0) {
				Element idelement = (Element) element.getElementsByTagName("channel_id").item(0);
				id = idelement.getTextContent();
			}
		}
	}
}

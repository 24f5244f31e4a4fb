/*
 * Builds a three-row "hot video" help panel from a JSON response that is fetched over HTTP, saved
 * in the "hotvideo" SharedPreferences and parsed into two in-memory lists. getHelpMenu first shows
 * a loading state. refreshMainView then either requests fresh data or rebuilds the rows from the
 * in-memory lists or the stored JSON. Network callbacks post messages to mHandler, which picks the
 * section that covers the current time and fills the rows through refreshHotVideo, or shows the
 * empty or failed state. mHandler also sets a downloaded poster and runs the delayed refreshes
 * scheduled for a section's end and for the nreq time. Each row carries its channel name as a view
 * tag, and onClick uses it to switch channels; dismiss drops the pending timed refreshes.
 */
package com.iflytek.xiri.custom.xiriview;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.iflytek.xiri.Constants;
import com.iflytek.xiri.Feedback;
import com.iflytek.xiri.R;
import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.app.manager.TVManager;
import com.iflytek.xiri.custom.xiriview.voiceset.VoiceSetting;
import com.iflytek.xiri.httprequest.HttpRequest;
import com.iflytek.xiri.utility.Collector;
import com.iflytek.xiri.utility.MyLog;
import com.iflytek.xiri.utility.ServerHelper;
import com.iflytek.xiri.utility.XiriUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpListView  implements View.OnClickListener {
	/**
	 * Set as the tag of the inflated root view in the constructor, so holders of the view can
	 * recognise it.
	 */
	public static final String viewTag = "HelpListView";
	private final String TAG = "HelpListView";
	private Context mContext = null;
	private View mView;

	/**
	 * Absolute time in epoch milliseconds after which a new request is due. -1 means not yet
	 * known: refreshMainView then loads it from preferences, and parseVideoJson sets it to now
	 * plus the response's nreq.
	 */
	private long mNreqTime = -1;
	/**
	 * Holds the last parsed errcode; while true, parseVideoJson saves the response and rebuilds
	 * both lists from it.
	 */
	private boolean mIsNeedUpdate = true;
	/**
	 * Sent as the version= query parameter. A non-empty stored version replaces it before each
	 * request, and each parse overwrites it with the response's version.
	 */
	private String mReqVersion = "";
	/**
	 * The base ends in "?", so the query parameters are appended directly, starting with
	 * "version=".
	 */
	private final String mHotVideoUrl = "http://tv-service.example/v3/hotvideo/?";

	/**
	 * Clickable rows 1 to 3; each tag holds the channel to switch to, or "" while the row shows a
	 * placeholder.
	 */
	private RelativeLayout mItem1Layout;
	private RelativeLayout mItem2Layout;
	private RelativeLayout mItem3Layout;
	/**
	 * Row 1 has a poster image and three text views; rows 2 and 3 have only a title and a channel
	 * line.
	 */
	private TextView mRow1ChnlTv;
	private TextView mRow1ActorTv;
	private TextView mRow1TipTv;
	private TextView mItem2HotNameTv;
	private TextView mItem2HotChannelTv;
	private TextView mItem3HotNameTv;
	private TextView mItem3HotChannelTv;
	private ImageView mRow1Image;
	/**
	 * Replaced by every state method; only the newest instance is attached to mRow1Image.
	 */
	private RelativeLayout.LayoutParams mLoadImageParams;
	private Feedback mReply;
	private RelativeLayout mSettingLayout;
	private SharedPreferences mSpHot;

	/**
	 * Time windows from the "hots" array; each window lists items that point into mHotVideoList by
	 * index.
	 */
	private List<HotVideoSection> mHotVideoSectionList;
	/**
	 * Videos in the order of the "videos" array; OneHotItem.index selects from this list.
	 */
	private List<OneHotVideo> mHotVideoList;
	/**
	 * URL of the last poster requested. Together with the image tag "post", it lets
	 * refreshHotVideo skip downloading a poster that is already shown.
	 */
	private String mCurPostUrl = "";
	private final int HOTVIDEO_LOAD_SUCCESS = 0x10001;
	private final int HOTVIDEO_LOAD_FAIDED = 0x10002;
	private final int HOTVIDEO_LOAD_POST_FINISHED = 0x10003;
	private final int HOTVIDEO_NO_HOTVIDEO = 0x10004;
	/**
	 * Sent on a timer when the nreq time arrives, and starts a network request.
	 */
	private final int HOTVIDEO_NREQ_REFRESH = 0x10005;
	/**
	 * Sent on a timer at a section's end time, and re-selects the section for the current time.
	 */
	private final int HOTVIDEO_CACHE_REFRESH = 0x10006;
	/**
	 * Scale factor read from a dimension resource and multiplied into every dp size and sp text
	 * size, e.g. dp2px(100) * coef for the poster width.
	 */
	private float coef;

	/**
	 * One time window. mStartTime and mEndTime are compared with System.currentTimeMillis, both
	 * ends inclusive, so they are epoch milliseconds. The list is null when the JSON entry has no
	 * "hot" array.
	 */
	class HotVideoSection {
		public long mStartTime;
		public long mEndTime;
		public ArrayList<OneHotItem> mHotVideoList;
	}

	/**
	 * channel comes from "chname" and index from "idx"; a missing idx reads as 0 through optInt.
	 */
	class OneHotItem {
		String channel;
		int index;
	}

	/**
	 * channel is not parsed from JSON; refreshHotVideo copies it from the item that shows this
	 * video. actors holds the whole formatted line, or null when the video has neither array.
	 */
	class OneHotVideo {
		String name;
		String channel;
		String imgUrl;
		String actors;
	}

	/**
	 * Handler created with the object, so handleMessage runs on the looper of the thread that
	 * constructed this view; every UI change from a network result goes through it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HOTVIDEO_LOAD_FAIDED:
				showLoadFaild();
				break;
			case HOTVIDEO_LOAD_SUCCESS:
				// Picks the section that covers the current time. If there is none, the handler
				// posts NO_HOTVIDEO to itself rather than calling showNoHot directly.
				HotVideoSection section = getHotVideoFromCache();
				if (section == null) {
					MyLog.logD(TAG,	"sendEmptyMessage HOTVIDEO_NO_HOTVIDEO");
					sendEmptyMessage(HOTVIDEO_NO_HOTVIDEO);
				} else {
					refreshHotVideo(section);
				}
				break;
			case HOTVIDEO_LOAD_POST_FINISHED:
				MyLog.logD(TAG, "set post background");
				// The "post" tag tells refreshHotVideo that the poster for mCurPostUrl is already
				// on screen.
				mRow1Image.setTag("post");
				Bitmap bmp = (Bitmap) msg.obj;
				mRow1Image.setBackgroundDrawable(new BitmapDrawable(bmp));
				break;
			case HOTVIDEO_NO_HOTVIDEO:
				MyLog.logD(TAG,	"-->HOTVIDEO_NO_HOTVIDEO");
				showNoHot();
				break;
			case HOTVIDEO_NREQ_REFRESH:
				MyLog.logD(TAG,	"-->HOTVIDEO_NREQ_REFRESH");
				// Builds the same request URL as refreshMainView but always goes to the network,
				// because this message fires only once the nreq time is reached.
				String uuid = Constants.getUUID(mContext);
				// The channel list id is read from a separate preferences file opened with
				// world-readable and multi-process flags; it falls back to "" when missing.
				String chid = mContext.getSharedPreferences("channellistid",Context.MODE_WORLD_READABLE|Context.MODE_MULTI_PROCESS).getString("channellistid", "");
				String firm = Constants.getCompany(mContext);
				// A stored version replaces mReqVersion only when non-empty; otherwise the version
				// from the last parse is kept.
				String version = mSpHot.getString("hotvideo_version", "");
				if(!"".equals(version)){
					mReqVersion = version;
				}
				StringBuilder sb = new StringBuilder();
				sb.append(mHotVideoUrl).append("version=")
						.append(Uri.encode(mReqVersion)).append("&uuid=")
						.append(Uri.encode(uuid)).append("&chid=")
						.append(Uri.encode(chid)).append("&firm=").append(Uri.encode(firm));
				String requestUrl = sb.toString();
				requestHotFromNet(requestUrl);
				break;
			case HOTVIDEO_CACHE_REFRESH:
				MyLog.logD(TAG,	"-->HOTVIDEO_CACHE_REFRESH");
				// The section may be null here; refreshHotVideo then only moves focus and leaves
				// the rows as they are.
				HotVideoSection sectionHot = getHotVideoFromCache();
				refreshHotVideo(sectionHot);
				break;
			}
		}
	};

	/**
	 * Inflates the layout, wires the five click targets and opens the private "hotvideo"
	 * preferences. No data is loaded until getHelpMenu is called.
	 */
	public HelpListView(Context pContext) {
		mContext = pContext;
		coef = mContext.getResources().getDimension(R.dimen.basic_coefficient);

		mReply = new Feedback(mContext);
		LayoutInflater factory = LayoutInflater.from(mContext);
		mView = factory.inflate(R.layout.hotvideo_help_list, null, false);
		mView.setTag(viewTag);
		mItem1Layout = (RelativeLayout) mView.findViewById(R.id.item1_layout);
		mItem1Layout.setOnClickListener(this);
		mItem2Layout = (RelativeLayout) mView.findViewById(R.id.item2_layout);
		mItem2Layout.setOnClickListener(this);
		mItem3Layout = (RelativeLayout) mView.findViewById(R.id.item3_layout);
		mItem3Layout.setOnClickListener(this);
		mView.findViewById(R.id.help_item_more).setOnClickListener(this);
		mSettingLayout = (RelativeLayout) mView
				.findViewById(R.id.help_item_setting);
		mSettingLayout.setOnClickListener(this);

		mRow1ChnlTv = (TextView) mView.findViewById(R.id.help_item_1_title);
		mRow1ActorTv = (TextView) mView.findViewById(R.id.help_item_1_detail);
		mRow1TipTv = (TextView) mView.findViewById(R.id.help_item_1_tiptv);
		mItem2HotNameTv = (TextView) mView.findViewById(R.id.help_item_2_title);
		mItem2HotChannelTv = (TextView) mView
				.findViewById(R.id.help_item_2_channel);
		mItem3HotNameTv = (TextView) mView.findViewById(R.id.help_item_3_title);
		mItem3HotChannelTv = (TextView) mView
				.findViewById(R.id.help_item_3_channel);
		mRow1Image = (ImageView) mView.findViewById(R.id.help_item_1_img);
		// Initial poster size of 100 x 135 dp times coef. It is not attached here; showLoading
		// replaces it before anything is attached.
		mLoadImageParams = new LayoutParams(
				(int) (XiriUtil.dp2px(mContext, 100) * coef),
				(int) (XiriUtil.dp2px(mContext, 135) * coef));
		mLoadImageParams.addRule(RelativeLayout.CENTER_VERTICAL);
		mLoadImageParams
				.setMargins((int) (XiriUtil.dp2px(mContext, 10) * coef), 0, 0,
						0);
		// Stores the keys hot_video (raw JSON), hotvideo_version and hotvideo_nreqtime.
		mSpHot = mContext.getSharedPreferences("hotvideo",
				Context.MODE_PRIVATE);

		mHotVideoSectionList = new ArrayList<HotVideoSection>();
		mHotVideoList = new ArrayList<OneHotVideo>();
	}

	/**
	 * The order matters: the loading state must be in place before refreshMainView, whose cache
	 * path fills the rows at once and whose network path fills them later through mHandler. Each
	 * call returns the same mView.
	 */
	public View getHelpMenu() {
		showLoading();
		refreshMainView();
		return mView;
	}

	/**
	 * 显示loading页
	 */
	public void showLoading() {
		// Clearing the row tags to "" makes onClick ignore row clicks until data arrives. Clearing
		// the image tag forces the next refreshHotVideo to download the poster again.
		MyLog.logD(TAG, "showLoading");
		mItem1Layout.setTag("");
		mItem2Layout.setTag("");
		mItem3Layout.setTag("");
		mRow1Image.setTag("");
		// Loading image of 70 x 90 dp, smaller than the 100 dp wide poster used once data is
		// shown.
		mLoadImageParams = new LayoutParams(
				(int) (XiriUtil.dp2px(mContext, 70) * coef),
				(int) (XiriUtil.dp2px(mContext, 90) * coef));
		mLoadImageParams.addRule(RelativeLayout.CENTER_VERTICAL);
		mLoadImageParams
				.setMargins((int) (XiriUtil.dp2px(mContext, 10) * coef), 0, 0,
						0);
		mRow1Image.setLayoutParams(mLoadImageParams);
		mRow1Image
				.setBackgroundResource(R.drawable.hotvideo_load_image);
		mRow1TipTv.setVisibility(View.VISIBLE);
		mRow1ChnlTv.setVisibility(View.GONE);
		mRow1ActorTv.setVisibility(View.GONE);
		LayoutParams tvParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		tvParams.addRule(RelativeLayout.CENTER_VERTICAL);
		tvParams.addRule(RelativeLayout.RIGHT_OF, R.id.help_item_1_img);
		tvParams.leftMargin = (int) (XiriUtil.dp2px(mContext, 12) * coef);
		mRow1TipTv.setLayoutParams(tvParams);
		mRow1TipTv.setTextColor(Color.parseColor("#909399"));
		mRow1TipTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18*coef);
		mRow1TipTv.setText("精彩内容即将呈现...");

		LayoutParams tv2Params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		tv2Params.addRule(RelativeLayout.CENTER_VERTICAL);
		tv2Params.addRule(RelativeLayout.RIGHT_OF, R.id.help_item_2_img);
		tv2Params.leftMargin = (int) (XiriUtil.dp2px(mContext, 15) * coef);
		mItem2HotNameTv.setTextColor(Color.parseColor("#909399"));
		mItem2HotNameTv.setText("请稍后...");
		mItem2HotNameTv.setLayoutParams(tv2Params);
		mItem2HotChannelTv.setVisibility(View.GONE);

		mItem3HotNameTv.setVisibility(View.VISIBLE);
		mItem3HotNameTv.setTextColor(Color.parseColor("#909399"));
		mItem3HotNameTv.setText("请稍后...");

		LayoutParams tv3Params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		tv3Params.addRule(RelativeLayout.CENTER_VERTICAL);
		tv3Params.addRule(RelativeLayout.RIGHT_OF, R.id.help_item_3_img);
		tv3Params.leftMargin = (int) (XiriUtil.dp2px(mContext, 15) * coef);
		mItem3HotNameTv.setLayoutParams(tv3Params);
		mItem3HotChannelTv.setVisibility(View.GONE);
	}

	/**
	 * 热点视频为空
	 */
	private void showNoHot() {
		// Uses the same layout as the loading state, but with the failed drawable, the placeholder
		// text and larger text sizes. Unlike showLoading, it leaves mRow1Image's tag unchanged.
		MyLog.logD(TAG, "showNoHot");
		mItem1Layout.setTag("");
		mItem2Layout.setTag("");
		mItem3Layout.setTag("");
		mLoadImageParams = new LayoutParams(
				(int) (XiriUtil.dp2px(mContext, 70) * coef),
				(int) (XiriUtil.dp2px(mContext, 90) * coef));
		mLoadImageParams.addRule(RelativeLayout.CENTER_VERTICAL);
		mLoadImageParams
				.setMargins((int) (XiriUtil.dp2px(mContext, 10) * coef), 0, 0,
						0);
		mRow1Image.setLayoutParams(mLoadImageParams);
		mRow1Image
				.setBackgroundResource(R.drawable.hotvideo_load_failed);
		mRow1TipTv.setVisibility(View.VISIBLE);
		mRow1ChnlTv.setVisibility(View.GONE);
		mRow1ActorTv.setVisibility(View.GONE);
		LayoutParams tvParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		tvParams.addRule(RelativeLayout.CENTER_VERTICAL);
		tvParams.addRule(RelativeLayout.RIGHT_OF, R.id.help_item_1_img);
		tvParams.leftMargin = (int) (XiriUtil.dp2px(mContext, 12) * coef);
		mRow1TipTv.setTextColor(Color.parseColor("#909399"));
		mRow1TipTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20*coef);
		mRow1TipTv.setLayoutParams(tvParams);
		mRow1TipTv.setText("暂无节目");

		LayoutParams tv2Params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		tv2Params.addRule(RelativeLayout.CENTER_VERTICAL);
		tv2Params.addRule(RelativeLayout.RIGHT_OF, R.id.help_item_2_img);
		tv2Params.leftMargin = (int) (XiriUtil.dp2px(mContext, 15) * coef);
		mItem2HotNameTv.setText("暂无节目");
		mItem2HotNameTv.setTextColor(Color.parseColor("#909399"));
		mItem2HotNameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15*coef);
		mItem2HotNameTv.setLayoutParams(tv2Params);
		mItem2HotChannelTv.setVisibility(View.GONE);

		mItem3HotNameTv.setVisibility(View.VISIBLE);
		mItem3HotNameTv.setText("暂无节目");
		mItem3HotNameTv.setTextColor(Color.parseColor("#909399"));
		mItem3HotNameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15*coef);
		LayoutParams tv3Params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		tv3Params.leftMargin = (int) (XiriUtil.dp2px(mContext, 15) * coef);
		tv3Params.addRule(RelativeLayout.CENTER_VERTICAL);
		tv3Params.addRule(RelativeLayout.RIGHT_OF, R.id.help_item_3_img);
		mItem3HotNameTv.setLayoutParams(tv3Params);
		mItem3HotChannelTv.setVisibility(View.GONE);
	}

	private void showLoadFaild() {
		// Row 1 shows a two-line message: the tip view with a 50 dp top margin, and mRow1ChnlTv
		// placed BELOW it as the second line. Rows 2 and 3 ask the user to retry.
		MyLog.logD(TAG, "showLoadFaild");
		mItem1Layout.setTag("");
		mItem2Layout.setTag("");
		mItem3Layout.setTag("");
		mLoadImageParams = new LayoutParams(
				(int) (XiriUtil.dp2px(mContext, 70) * coef),
				(int) (XiriUtil.dp2px(mContext, 90) * coef));
		mLoadImageParams.addRule(RelativeLayout.CENTER_VERTICAL);
		mLoadImageParams
				.setMargins((int) (XiriUtil.dp2px(mContext, 10) * coef), 0, 0,
						0);
		mRow1Image.setLayoutParams(mLoadImageParams);
		mRow1Image
				.setBackgroundResource(R.drawable.hotvideo_load_failed);

		// No CENTER_VERTICAL rule here, so the two lines are placed by the top margin rather than
		// centred beside the image.
		LayoutParams tvParams1 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		tvParams1.addRule(RelativeLayout.RIGHT_OF, R.id.help_item_1_img);
		tvParams1
				.setMargins((int) (XiriUtil.dp2px(mContext, 15) * coef), (int) (XiriUtil.dp2px(mContext, 50) * coef), 0,
						0);
		mRow1TipTv.setTextColor(Color.WHITE);
		mRow1TipTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20*coef);
		mRow1TipTv.setLayoutParams(tvParams1);
		mRow1TipTv.setText("咦 ! 没加载出来");

		LayoutParams tvParams11 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		tvParams11.addRule(RelativeLayout.RIGHT_OF, R.id.help_item_1_img);
		tvParams11.addRule(RelativeLayout.BELOW, R.id.help_item_1_tiptv);
		tvParams11.leftMargin = (int) (XiriUtil.dp2px(mContext, 15) * coef);
		mRow1ChnlTv.setVisibility(View.VISIBLE);
		mRow1ChnlTv.setText("请检查网络后重试");
		mRow1ChnlTv.setLayoutParams(tvParams11);

		LayoutParams tv2Params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		tv2Params.addRule(RelativeLayout.CENTER_VERTICAL);
		tv2Params.addRule(RelativeLayout.RIGHT_OF, R.id.help_item_2_img);
		tv2Params.leftMargin = (int) (XiriUtil.dp2px(mContext, 15) * coef);
		mItem2HotNameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15*coef);
		mItem2HotNameTv.setTextColor(Color.parseColor("#909399"));
		mItem2HotNameTv.setText("请重试");
		mItem2HotNameTv.setLayoutParams(tv2Params);
		mItem2HotChannelTv.setVisibility(View.GONE);

		mItem3HotNameTv.setVisibility(View.VISIBLE);
		mItem3HotNameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15*coef);
		mItem3HotNameTv.setTextColor(Color.parseColor("#909399"));
		mItem3HotNameTv.setText("请重试");
		LayoutParams tv3Params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		tv3Params.addRule(RelativeLayout.CENTER_VERTICAL);
		tv3Params.addRule(RelativeLayout.RIGHT_OF, R.id.help_item_3_img);
		tv3Params.leftMargin = (int) (XiriUtil.dp2px(mContext, 15) * coef);
		mItem3HotNameTv.setLayoutParams(tv3Params);
		mItem3HotChannelTv.setVisibility(View.GONE);
	}

	/**
	 * Gives row 1 the focus, which lets remote-control navigation start at the first hot item.
	 */
	public void setGuideFocus() {
		Log.d(TAG, "--->setGuideFocus");
		mItem1Layout.requestFocus();
	}

	@Override
	public void onClick(View v) {
		// Row tags hold a channel name or "". The "more" and "setting" cases do not read the tag.
		String tag = (String) v.getTag();
		int index = -1;
		String name = null;
		switch (v.getId()) {
		// A row with a channel tag shows the channel as user text, switches to it by name and
		// records the row index and the displayed title for the collector.
		case R.id.item1_layout:
			if (!TextUtils.isEmpty(tag)) {
				Xiri.getInstance().showUserText(tag);
				Intent intent = new Intent();
				TVManager.changeChannleByName(intent, tag, false);
				index = 0;
				// For row 1 the recorded name is the tip text, which holds the title wrapped in
				// 《》.
				name = mRow1TipTv.getText().toString();
			}
			break;
		case R.id.item2_layout:
			if (!TextUtils.isEmpty(tag)) {
				Xiri.getInstance().showUserText(tag);
				Intent intent = new Intent();
				TVManager.changeChannleByName(intent, tag, false);
				index = 1;
				name = mItem2HotNameTv.getText().toString();
			}
			break;
		case R.id.item3_layout:
			if (!TextUtils.isEmpty(tag)) {
				Xiri.getInstance().showUserText(tag);
				Intent intent = new Intent();
				TVManager.changeChannleByName(intent, tag, false);
				index = 2;
				name = mItem3HotNameTv.getText().toString();
			}
			break;
		// Opens the live-program OSD through an intent with onech "1"; mReply.begin runs on the
		// intent before it is passed on. The helper then exits and records index 3.
		case R.id.help_item_more:
			Intent intentOsd = new Intent("com.iflytek.xiri.epg.live");
			intentOsd.putExtra("onech", "1");
			mReply.begin(intentOsd);
			TVManager.showHotLiveProgramOsdView(intentOsd, mReply);
			Xiri.getInstance().exit();
			index = 3;
			name = "更多";
			break;
		case R.id.help_item_setting:
			// FLAG_ACTIVITY_NEW_TASK is required by Android when an activity is started from a
			// non-Activity context. index stays -1, so this click is not collected.
			Intent help_intent = new Intent(mContext,VoiceSetting.class);
			help_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(help_intent);
			Xiri.getInstance().exit();
			break;
		}
		// A click is collected only when one of the cases above set both an index and a non-empty
		// name; a row with an empty tag is therefore skipped.
		if (index >= 0 && !TextUtils.isEmpty(name)) {
			Collector.getInstance(mContext).collectorHelpViewItem(name, index);
		}
	}

	/**
	 * 更新热点视频界面
	 */
	private void refreshMainView() {
		// Decides between the network and the cache. The nreq time is loaded once per instance. If
		// it lies in the future, a refresh is scheduled for that moment; if it is unknown or has
		// passed, a request is made now; otherwise the cache is tried.
		if (mNreqTime == -1) {
			mNreqTime = mSpHot.getLong("hotvideo_nreqtime", -1);
		}

		if (mNreqTime != -1) {
			// For example, a stored time 60000 ms ahead of now schedules HOTVIDEO_NREQ_REFRESH in
			// 60 seconds.
			long nTime = mNreqTime - System.currentTimeMillis();
			if (nTime > 0) {
				mHandler.sendEmptyMessageDelayed(HOTVIDEO_NREQ_REFRESH, nTime);
			}
		}
		// -1 covers the first run, when no time has been stored yet.
		if (mNreqTime == -1 || (System.currentTimeMillis() >= mNreqTime)) {
			String version = mSpHot.getString("hotvideo_version", "");
			if(!"".equals(version)){
				mReqVersion = version;
			}
			String uuid = Constants.getUUID(mContext);
			String chid = mContext.getSharedPreferences("channellistid",Context.MODE_WORLD_READABLE|Context.MODE_MULTI_PROCESS).getString("channellistid", "");
			String firm = Constants.getCompany(mContext);
			StringBuilder sb = new StringBuilder();
			sb.append(mHotVideoUrl).append("version=")
					.append(Uri.encode(mReqVersion)).append("&uuid=")
					.append(Uri.encode(uuid)).append("&chid=").append(Uri.encode(chid))
					.append("&firm=").append(Uri.encode(firm));
			String requestUrl = sb.toString();
			requestHotFromNet(requestUrl);
		} else {
			MyLog.logD(TAG, "try get hotvideo from cache");
			boolean isHave = false;
			// The in-memory lists survive between getHelpMenu calls on the same instance, so this
			// path needs no parsing.
			HotVideoSection section = getHotVideoFromCache();
			if (section != null) {
				isHave = true;
				refreshHotVideo(section);
			}

			if (!isHave) {
				// Falls back to the stored JSON with stflag 1. This rebuilds the lists and
				// recomputes mNreqTime in memory from the stored nreq, but does not save timing or
				// schedule a request.
				String hotVideo = mSpHot.getString("hot_video", "");
				if (!TextUtils.isEmpty(hotVideo)) {
					parseVideoJson(hotVideo, 1);
					section = getHotVideoFromCache();
					if (section != null) {
						isHave = true;
						refreshHotVideo(section);
					}
				}
			}

			// Reached when neither memory nor stored JSON has a section covering now; a network
			// request is then the only source left.
			if (!isHave) {
				String version = mSpHot.getString("hotvideo_version", "");
				if(!"".equals(version)){
					mReqVersion = version;
				}
				String uuid = Constants.getUUID(mContext);
				String chid = mContext.getSharedPreferences("channellistid",Context.MODE_WORLD_READABLE|Context.MODE_MULTI_PROCESS).getString("channellistid", "");
				String firm = Constants.getCompany(mContext);
				StringBuilder sb = new StringBuilder();
				sb.append(mHotVideoUrl).append("version=")
						.append(Uri.encode(mReqVersion)).append("&uuid=")
						.append(Uri.encode(uuid)).append("&chid=")
						.append(Uri.encode(chid)).append("&firm=")
						.append(Uri.encode(firm));
				String requestUrl = sb.toString();
				requestHotFromNet(requestUrl);
			}
		}
	}

	/**
	 * Sends the request and reports back through mHandler. The response is parsed inside the
	 * callback before LOAD_SUCCESS is posted, so the handler always sees the new lists; a response
	 * that cannot be parsed posts LOAD_FAIDED.
	 */
	private void requestHotFromNet(String requestUrl) {
		HttpRequest httprequest = new HttpRequest();
		httprequest.open("GET", requestUrl,
				new ServerHelper.ServerListener() {

					@Override
					public void onOK(String result) {
						MyLog.logD(TAG, "request hotvideo success.");
						mHandler.sendEmptyMessage(parseVideoJson(result, 2) ? HOTVIDEO_LOAD_SUCCESS : HOTVIDEO_LOAD_FAIDED);
					}

					@Override
					public void onError() {
						MyLog.logD(TAG, "request hotvideo failed.");
						mHandler.sendEmptyMessage(HOTVIDEO_LOAD_FAIDED);
					}

					@Override
					public void onBitmapOK(Bitmap bitmap) {
					}
				});
		httprequest.send(null);
	}

	/**
	 * Fills rows 1 to 3 from items 0, 1 and 2 of the section, resolving each item's index into
	 * mHotVideoList. A missing item or video gives a placeholder and an empty tag. Focus moves to
	 * row 1 on every call.
	 */
	private void refreshHotVideo(HotVideoSection section) {
		MyLog.logD(TAG, "refreshHotVideo");
		mItem1Layout.requestFocus();
		if (section != null) {
			MyLog.logD(TAG, "refresh from section");
			// Schedules re-selection at the section's end; e.g. an end 300000 ms ahead of now
			// posts CACHE_REFRESH in 5 minutes, when the next section may apply.
			long refTime = section.mEndTime - System.currentTimeMillis();
			MyLog.logD(TAG, "refresh nextSection time:" + refTime);
			if (refTime > 0) {
				mHandler.sendEmptyMessageDelayed(HOTVIDEO_CACHE_REFRESH,
						refTime);
			}
			ArrayList<OneHotItem> hotList = section.mHotVideoList;
			// With a null or empty item list, no row is touched and the rows keep their previous
			// state.
			if (hotList != null && hotList.size() > 0) {
				OneHotItem hotItem = hotList.get(0);
				int index = hotItem.index;
				OneHotVideo hotVideo = null;
				// An idx equal to or beyond the list size leaves hotVideo null, so the row falls
				// back to the placeholder.
				if (mHotVideoList != null && mHotVideoList.size() > index) {
					hotVideo = mHotVideoList.get(index);
				}

				mRow1TipTv.setTextColor(Color.WHITE);
				mRow1TipTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20*coef);
				if (hotVideo == null) {
					mLoadImageParams = new LayoutParams(
							(int) (XiriUtil.dp2px(mContext, 70) * coef),
							(int) (XiriUtil.dp2px(mContext, 90) * coef));
					mLoadImageParams.setMargins(
							 (int) (XiriUtil.dp2px(mContext, 2) * coef), 0, 0,
							0);
					mRow1Image.setLayoutParams(mLoadImageParams);
					mRow1Image
							.setBackgroundResource(R.drawable.hotvideo_load_failed);
					mRow1TipTv.setVisibility(View.VISIBLE);
					mRow1ChnlTv.setVisibility(View.GONE);
					mRow1ActorTv.setVisibility(View.GONE);
					LayoutParams tvParams = new LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					tvParams.addRule(RelativeLayout.CENTER_VERTICAL);
					tvParams.addRule(RelativeLayout.RIGHT_OF,
							R.id.help_item_1_img);
					tvParams.leftMargin = (int) (XiriUtil.dp2px(mContext, 12) * coef);
					mRow1TipTv.setLayoutParams(tvParams);
					mRow1TipTv.setText("暂无节目");
					mItem1Layout.setTag("");
				} else {
					// Writes the channel into the shared OneHotVideo object, so a video that
					// appears in several sections carries the channel of the item shown last.
					hotVideo.channel = hotItem.channel;
					// Poster area 100 dp wide and as tall as the row. The default background is
					// shown until the downloaded poster replaces it in the handler.
					mLoadImageParams = new LayoutParams(
							(int) (XiriUtil.dp2px(mContext, 100) * coef),
							LayoutParams.MATCH_PARENT);
					mLoadImageParams.leftMargin = (int) (XiriUtil.dp2px(mContext, 2) * coef);
					mLoadImageParams.topMargin = (int) (XiriUtil.dp2px(mContext, 3) * coef);
					mLoadImageParams.bottomMargin = (int) (XiriUtil.dp2px(mContext, 3) * coef);
					mLoadImageParams.leftMargin = (int) (XiriUtil.dp2px(mContext, 1) * coef);
					mRow1Image.setLayoutParams(mLoadImageParams);
					mRow1Image
							.setBackgroundResource(R.drawable.hotvideo_top_defaultbg);
					// getTag() must not be null here; showLoading, which getHelpMenu runs first,
					// sets it to "". The poster is downloaded again when the URL changed or when
					// the tag is not "post", such as right after showLoading.
					if (!mCurPostUrl.equals(hotVideo.imgUrl)
							|| !"post".equals(mRow1Image.getTag().toString())) {
						// Recorded before the download finishes. A failed download never sets the
						// "post" tag, so after showLoading the next refresh tries again.
						mCurPostUrl = hotVideo.imgUrl;
						HttpRequest httpRequest = new HttpRequest();
						httpRequest.open("GET", hotVideo.imgUrl,
								new ServerHelper.ServerListener() {

									@Override
									public void onOK(String result) {
									}

									@Override
									public void onError() {
										MyLog.logD(TAG, "request bitmap failed");
									}

									@Override
									public void onBitmapOK(Bitmap bitmap) {
										if (bitmap != null) {
											MyLog.logD(TAG, "request bitmap success");
											Message msg = Message.obtain();
											msg.obj = bitmap;
											msg.what = HOTVIDEO_LOAD_POST_FINISHED;
											mHandler.sendMessage(msg);
										}
									}
								});
						// Requests a bitmap of 90 x 135 dp times coef. A non-null result goes to
						// mHandler as LOAD_POST_FINISHED, where it becomes the background of
						// mRow1Image.
						httpRequest.requestBitmap(
								(int) (XiriUtil.dp2px(mContext, 90) * coef),
								(int) (XiriUtil.dp2px(mContext, 135) * coef));
					}
					// Title, channel and actor lines stack BELOW each other to the right of the
					// poster: title, then channel, then actors.
					LayoutParams row1TipTvParam = new LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					row1TipTvParam.addRule(RelativeLayout.RIGHT_OF,
							R.id.help_item_1_img);
					row1TipTvParam.setMargins(
							(int) (XiriUtil.dp2px(mContext, 5) * coef),
							(int) (XiriUtil.dp2px(mContext, 15) * coef), 0, 0);
					mRow1TipTv.setLayoutParams(row1TipTvParam);
					StringBuilder sb = new StringBuilder();
					// The title is wrapped in 《》 marks, e.g. name "X" becomes "《X》"; onClick later
					// records this text for row 1.
					sb.append("《").append(hotVideo.name).append("》");
					mRow1TipTv.setText(sb.toString());

					LayoutParams row1ChnlParam = new LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					row1ChnlParam.addRule(RelativeLayout.RIGHT_OF,
							R.id.help_item_1_img);
					row1ChnlParam.addRule(RelativeLayout.BELOW,
							R.id.help_item_1_tiptv);
					row1ChnlParam.setMargins(
							(int) (XiriUtil.dp2px(mContext, 5) * coef),
							(int) (XiriUtil.dp2px(mContext, 5) * coef), 0, 0);
					mRow1ChnlTv.setVisibility(View.VISIBLE);
					mRow1ChnlTv.setLayoutParams(row1ChnlParam);
					// Padding in raw pixels, not scaled by coef, unlike the actor padding below.
					mRow1ChnlTv.setPadding(10, 0, 10, 0);
					mRow1ChnlTv.setText(hotVideo.channel);
					// The tag holds the channel on success; a row left at "no program" gets an
					// empty tag.
					mItem1Layout.setTag(hotVideo.channel);

					LayoutParams row1ActorParam = new LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					row1ActorParam.addRule(RelativeLayout.RIGHT_OF,
							R.id.help_item_1_img);
					row1ActorParam.addRule(RelativeLayout.BELOW,
							R.id.help_item_1_title);
					row1ActorParam.setMargins(
							(int) (XiriUtil.dp2px(mContext, 5) * coef),
							(int) (XiriUtil.dp2px(mContext, 5) * coef), 0, 0);
					mRow1ActorTv.setLayoutParams(row1ActorParam);
					mRow1ActorTv.setVisibility(View.VISIBLE);
					// With no actors, the text view is hidden.
					if (!TextUtils.isEmpty(hotVideo.actors)) {
						mRow1ActorTv.setPadding((int)(10*coef), 0, (int)(10*coef), 0);
						mRow1ActorTv.setText(hotVideo.actors);
					} else {
						mRow1ActorTv.setVisibility(View.GONE);
					}
				}
				// Rows 2 and 3 use items 1 and 2; a list with one or two items gives placeholders
				// for the rows it does not reach.
				if(hotList.size() > 1){
					hotItem = hotList.get(1);
					index = hotItem.index;
					hotVideo = null;
					if (mHotVideoList != null && mHotVideoList.size() > index) {
						hotVideo = mHotVideoList.get(index);
					}
					if(hotVideo == null){
						LayoutParams tv2Params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
						tv2Params.addRule(RelativeLayout.CENTER_VERTICAL);
						tv2Params.addRule(RelativeLayout.RIGHT_OF, R.id.help_item_2_img);
						mItem2HotNameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15*coef);
						mItem2HotNameTv.setTextColor(Color.parseColor("#909399"));
						mItem2HotNameTv.setText("暂无节目");
						mItem2HotNameTv.setLayoutParams(tv2Params);
						mItem2HotChannelTv.setVisibility(View.GONE);
						mItem2Layout.setTag("");
					}else{
						hotVideo.channel = hotItem.channel;
						mItem2Layout.setTag(hotVideo.channel);
						// The title is aligned with the top of the row's image, and the channel
						// line sits BELOW the title.
						LayoutParams tv1TiParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
						tv1TiParams.addRule(RelativeLayout.ALIGN_TOP, R.id.help_item_2_img);
						tv1TiParams.addRule(RelativeLayout.RIGHT_OF, R.id.help_item_2_img);
						tv1TiParams.leftMargin = (int) (XiriUtil.dp2px(mContext, 5) * coef);
						mItem2HotNameTv.setTextColor(Color.WHITE);
						mItem2HotNameTv.setLayoutParams(tv1TiParams);
						mItem2HotNameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20*coef);
						StringBuilder sb = new StringBuilder().append("《").append(hotVideo.name).append("》");
						mItem2HotNameTv.setText(sb.toString());
						LayoutParams tv1ChParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
						tv1ChParams.addRule(RelativeLayout.BELOW, R.id.help_item_2_title);
						tv1ChParams.addRule(RelativeLayout.RIGHT_OF, R.id.help_item_2_img);
						tv1ChParams.leftMargin = (int) (XiriUtil.dp2px(mContext, 15) * coef);
						mItem2HotChannelTv.setVisibility(View.VISIBLE);
						mItem2HotChannelTv.setLayoutParams(tv1ChParams);
						mItem2HotChannelTv.setText(hotVideo.channel);
					}
				}else{
					LayoutParams tv2Params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					tv2Params.addRule(RelativeLayout.CENTER_VERTICAL);
					tv2Params.addRule(RelativeLayout.RIGHT_OF, R.id.help_item_2_img);
					mItem2HotNameTv.setTextColor(Color.parseColor("#909399"));
					mItem2HotNameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15*coef);
					mItem2HotNameTv.setText("暂无节目");
					mItem2HotNameTv.setLayoutParams(tv2Params);
					mItem2HotChannelTv.setVisibility(View.GONE);
					mItem2Layout.setTag("");
				}
				// Same rule as row 2, using item 2 and the row 3 views.
				if(hotList.size() > 2){
					hotItem = hotList.get(2);
					index = hotItem.index;
					hotVideo = null;
					if (mHotVideoList != null && mHotVideoList.size() > index) {
						hotVideo = mHotVideoList.get(index);
					}
					if(hotVideo == null){
						mItem3HotNameTv.setVisibility(View.VISIBLE);
						mItem3HotNameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15*coef);
						mItem3HotNameTv.setText("暂无节目");
						LayoutParams tv3Params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
						tv3Params.addRule(RelativeLayout.CENTER_VERTICAL);
						tv3Params.addRule(RelativeLayout.RIGHT_OF, R.id.help_item_3_img);
						mItem3HotNameTv.setTextColor(Color.parseColor("#909399"));
						mItem3HotNameTv.setLayoutParams(tv3Params);
						mItem3HotChannelTv.setVisibility(View.GONE);
						mItem3Layout.setTag("");
					}else{
						hotVideo.channel = hotItem.channel;
						LayoutParams tv2TiParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
						tv2TiParams.addRule(RelativeLayout.ALIGN_TOP, R.id.help_item_3_img);
						tv2TiParams.addRule(RelativeLayout.RIGHT_OF, R.id.help_item_3_img);
						tv2TiParams.leftMargin = (int) (XiriUtil.dp2px(mContext, 5) * coef);
						mItem3Layout.setTag(hotVideo.channel);
						mItem3HotNameTv.setTextColor(Color.WHITE);
						mItem3HotNameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20*coef);
						StringBuilder sb = new StringBuilder().append("《").append(hotVideo.name).append("》");
						mItem3HotNameTv.setText(sb.toString());
						mItem3HotNameTv.setLayoutParams(tv2TiParams);
						LayoutParams tv2ChParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
						tv2ChParams.addRule(RelativeLayout.BELOW, R.id.help_item_3_title);
						tv2ChParams.addRule(RelativeLayout.RIGHT_OF, R.id.help_item_3_img);
						tv2ChParams.leftMargin = (int) (XiriUtil.dp2px(mContext, 15) * coef);
						mItem3HotChannelTv.setVisibility(View.VISIBLE);
						mItem3HotChannelTv.setText(hotVideo.channel);
						mItem3HotChannelTv.setLayoutParams(tv2ChParams);
					}
				}else{
					mItem3HotNameTv.setVisibility(View.VISIBLE);
					mItem3HotNameTv.setTextColor(Color.parseColor("#909399"));
					mItem3HotNameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15*coef);
					mItem3HotNameTv.setText("暂无节目");
					LayoutParams tv3Params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					tv3Params.addRule(RelativeLayout.CENTER_VERTICAL);
					tv3Params.addRule(RelativeLayout.RIGHT_OF, R.id.help_item_3_img);
					mItem3HotNameTv.setLayoutParams(tv3Params);
					mItem3HotChannelTv.setVisibility(View.GONE);
					mItem3Layout.setTag("");
				}
			}
		}
	}

	/**
	 * stflag 2 marks a server response and 1 marks JSON restored from preferences. Only a server
	 * response stores the version and re-request time and schedules the next request. Returns false
	 * when the JSON cannot be parsed.
	 */
	private boolean parseVideoJson(String result, int stflag) {
		MyLog.logD(TAG, "parseVideoJson");
		JSONObject videoObj = null;
		try {
			videoObj = new JSONObject(result);
			// optString gives "" when "version" is missing, and a server response then stores that
			// empty version.
			mReqVersion = videoObj.optString("version");
			// A missing or non-boolean "errcode" reads as false. The response is then neither
			// stored nor used to rebuild the lists, and the previous lists stay; with none in
			// memory yet they are rebuilt from the stored response.
			mIsNeedUpdate = videoObj.optBoolean("errcode");
			if (mIsNeedUpdate) {
				mSpHot.edit().putString("hot_video", result).commit();
			}

			// A missing nreq reads as 0, so mNreqTime becomes now: no timer is scheduled, and the
			// next refreshMainView requests at once. With nreq 600000, the next request is due 10
			// minutes later.
			long nreqRelaTime = videoObj.optLong("nreq");
			mNreqTime = System.currentTimeMillis() + nreqRelaTime;
			if (stflag == 2) {
				SharedPreferences sp = mContext.getSharedPreferences("hotvideo",Context.MODE_PRIVATE);
				sp.edit().putString("hotvideo_version", mReqVersion).commit();
				sp.edit().putLong("hotvideo_nreqtime", mNreqTime).commit();
				if (nreqRelaTime > 0) {
					MyLog.logD(TAG, "send HOTVIDEO_NREQ_REFRESH delaytime:"
							+ nreqRelaTime);
					mHandler.sendEmptyMessageDelayed(HOTVIDEO_NREQ_REFRESH,
							nreqRelaTime);
				}
			}

			// Lists are rebuilt when the data is new, restored from preferences, or not yet in
			// memory at all.
			if (mIsNeedUpdate || stflag == 1 || mHotVideoSectionList.isEmpty()) {
				if (!mIsNeedUpdate && stflag == 2) {
					// With nothing stored, "{}" parses to an object without arrays, so both lists
					// are left as they are.
					videoObj = new JSONObject(mSpHot.getString("hot_video", "{}"));
				}
				JSONArray hotsJA = videoObj.optJSONArray("hots");
				if (hotsJA != null) {
					// Sections are cleared only when "hots" is present; a response without it
					// keeps the old sections.
					mHotVideoSectionList.clear();
					for (int i = 0; i < hotsJA.length(); i++) {
						// A non-object element makes getJSONObject throw JSONException, which the
						// catch turns into a false return.
						JSONObject objJ = hotsJA.getJSONObject(i);
						JSONArray hotVideoJA = objJ.optJSONArray("hot");
						ArrayList<OneHotItem> hotList = null;
						if (hotVideoJA != null) {
							hotList = new ArrayList<OneHotItem>();
							for (int j = 0; j < hotVideoJA.length(); j++) {
								JSONObject videohotObjJ = hotVideoJA
										.getJSONObject(j);
								OneHotItem oneHotItem = new OneHotItem();
								oneHotItem.channel = videohotObjJ
										.optString("chname");
								oneHotItem.index = videohotObjJ.optInt("idx");

								// Inserting at j equals appending, because j counts up from 0.
								hotList.add(j, oneHotItem);
							}
						}
						HotVideoSection videoSection = new HotVideoSection();
						// Missing times read as 0 through optLong, and a section with end time 0
						// never covers the current time.
						videoSection.mStartTime = objJ.optLong("starttime");
						videoSection.mEndTime = objJ.optLong("endtime");
						videoSection.mHotVideoList = hotList;
						mHotVideoSectionList.add(i, videoSection);
					}
				}

				JSONArray videosJA = videoObj.optJSONArray("videos");
				if (videosJA != null) {
					mHotVideoList.clear();
					for (int i = 0; i < videosJA.length(); i++) {
						JSONObject videoObjJ = videosJA.getJSONObject(i);

						OneHotVideo videoItem = new OneHotVideo();
						videoItem.name = videoObjJ.optString("name");
						videoItem.imgUrl = videoObjJ.optString("poster");
						JSONArray moderatorsJA = videoObjJ
								.optJSONArray("moderator");
						// Each name is followed by two spaces, e.g. ["A","B"] gives the prefix
						// followed by "A  B  ". When both arrays exist, the actor line below
						// overwrites this one.
						if (moderatorsJA != null) {
							StringBuilder actorsTv = new StringBuilder();
							actorsTv.append("主持人 : ");
							for (int k = 0; k < moderatorsJA.length(); k++) {
								actorsTv.append(moderatorsJA.getString(k));
								actorsTv.append("  ");
							}
							videoItem.actors = actorsTv.toString();
						}

						JSONArray actorJA = videoObjJ.optJSONArray("actor");
						if (actorJA != null) {
							StringBuilder actorsTv = new StringBuilder();
							actorsTv.append("演员 : ");
							for (int k = 0; k < actorJA.length(); k++) {
								actorsTv.append(actorJA.getString(k));
								actorsTv.append("  ");
							}
							videoItem.actors = actorsTv.toString();
						}
						mHotVideoList.add(i, videoItem);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns the first section whose window contains now and whose item list is non-empty. If the
	 * only covering sections have empty lists, it returns the last of them. If no section covers
	 * now, it returns null.
	 */
	private HotVideoSection getHotVideoFromCache() {
		HotVideoSection section = null;
		HotVideoSection videoSection = null;
		long currentTime = System.currentTimeMillis();
		for (int i = 0; i < mHotVideoSectionList.size(); i++) {
			videoSection = mHotVideoSectionList.get(i);
			if (currentTime >= videoSection.mStartTime
					&& currentTime <= videoSection.mEndTime) {
				section = videoSection;
				ArrayList<OneHotItem> hotList = section.mHotVideoList;
				if (hotList != null && hotList.size() > 0) {
					break;
				}
			}
		}
		return section;
	}

	/**
	 * Removes only the two timed refreshes; results from requests still in flight can still reach
	 * mHandler and update the view.
	 */
	public void dismiss() {
		mHandler.removeMessages(HOTVIDEO_CACHE_REFRESH);
		mHandler.removeMessages(HOTVIDEO_NREQ_REFRESH);
	}
}

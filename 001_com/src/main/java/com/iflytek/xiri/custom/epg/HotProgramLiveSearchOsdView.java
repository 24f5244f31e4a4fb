/*
 * Shows a full-screen overlay of programmes now on live TV, six per page, and lets the user page
 * through and pick them by remote keys or by voice. show() resets state, shows the window and asks
 * the server for data. mServerListener parses the reply into mDataList and counts pages, then
 * changePage and the setContent runnable fill one of two cached grid views, alternated inside the
 * ViewFlipper. setContent also rebuilds the name and channel vocabularies that onQuery publishes
 * and onExecute matches against. startPlayer is called back by a grid item to switch to its
 * channel.
 */
package com.iflytek.xiri.custom.epg;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.iflytek.xiri.Feedback;
import com.iflytek.xiri.R;
import com.iflytek.xiri.Utility;
import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.app.manager.MultiSelectManager;
import com.iflytek.xiri.app.manager.TVManager;
import com.iflytek.xiri.utility.ServerHelper;
import com.iflytek.xiri.utility.XiriUtil;
import com.iflytek.xiri.video.OsdBaseView;
import com.iflytek.xiri.video.ViewManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotProgramLiveSearchOsdView extends OsdBaseView implements View.OnClickListener,
        View.OnFocusChangeListener, ProgramLiveSearchOsdItem.OnPlayListener {

    private static final String TAG = "HotProgramLiveSearchOsdView";
    /**
     * Items per page, matching the six grid cells in each cached page view; 14 items make 3 pages
     * of 6, 6 and 2.
     */
    private static final int MAXSIZE = 6;

    /**
     * Shared instance handed out by getProgramLiveSearchOsdView; the back key sets it to null when
     * fromOsdView is set, so the next call builds a new view.
     */
    private static HotProgramLiveSearchOsdView mProgramLiveSearchOsdView = null;

    private Context mContext;
    /**
     * Scale factor read from resources, used for the 40-unit message text size.
     */
    private float coef;

    private ViewFlipper mFlipper;
    private TextView mTitle;
    /**
     * Direction for the no-argument changePage: true steps back one page with left-to-right
     * animations, false steps forward with right-to-left ones.
     */
    private boolean mIsLeft = false;
    private LinearLayout mPageChange;
    private int mPageIndex;
    /**
     * Number of pages, rounded up from mItemCount; 0 after an empty or unparsable reply.
     */
    private int mPageCount;
    private int mItemCount;
    private Bitmap mDotSelected;
    private Bitmap mDotUnselected;
    /**
     * One dot marks the current page; mImageViewsUnselected holds mPageCount - 1 plain dots used
     * in order by showPageIndex.
     */
    private ImageView mImageViewsSelected;
    private ImageView[] mImageViewsUnselected;

    private Handler mHandler = new Handler();
    public WindowManager.LayoutParams mWParams;
    /**
     * True until the first changePage after show(); that call only adds page view 0 and neither
     * moves mPageIndex nor sets animations.
     */
    private boolean mIsFirstIn = true;
    /**
     * Zero-based cell that receives focus after setContent fills a page; the left and right keys
     * set it so focus lands on the matching row of the new page.
     */
    private int mNextFocusItem = 0;

    // viewflipper滑动的动画效果
    private Animation out_left2right;
    private Animation out_right2left;
    private Animation in_left2right;
    private Animation in_right2left;

    private Intent mIntent;
    private Feedback mReply;
    /**
     * Prefix of the voice scene JSON, deliberately left open after "_fuzzy_words":{ so onQuery can
     * append the cmd and channel word lists and close it with "}}". key4 and key6 refer to those
     * lists.
     */
    private String mCommandTxts = "{\"_scene\":\"com.iflytek.xiri.video.osd:ProgramLiveSearchOsdView\","
            + "\"_commands\": {"
            + "\"key0\":[\"$P(_SELECT)\"],"
            + "\"key1\": [\"退出\",\"返回\",\"关闭\"]," + "\"key2\":[\"$P(_PAGE)\"],"
            + "\"key3\": [\"去影视库搜索更多\",\"更多\",\"搜索更多\"],"
            + "\"key5\": [\"最后一页\"], " + "\"key4\":[\"$W(cmd)\"],"
            + "\"key6\":[\"$W(channel)\"]},"
            + "\"_fuzzy_words\":{";

    /**
     * Programme names on the current page, each JSON-quoted and joined by commas, for example
     * "A","B"; empty until setContent runs.
     */
    private String mText = "";
    /**
     * Programme name to item button for the current page; a repeated name keeps only the button of
     * the later item.
     */
    private HashMap<String, View> mHashMap;
    /**
     * Channel name to item button for the current page, built the same way as mHashMap.
     */
    private HashMap<String, View> mChannelViewMap;
    private List<ProgramLiveSearchOsdItem> mItemList1, mItemList2;
    /**
     * Two page views used in turn, so one can animate out while the other is filled and animated
     * in.
     */
    private View[] mViewCache = new View[2];
    /**
     * Index of the page view now shown, 0 or 1; selects mItemList1 or mItemList2.
     */
    private int mViewIndex = 0;
    /**
     * Time of the last accepted page change; both changePage methods ignore calls made less than
     * 1000 ms after it.
     */
    private long mFlipperTime = 0;
    private String mChannelText = "";
    /**
     * Programme names in on-page cell order, used by the key0 row and index selection.
     */
    private List<String> nameLists = new ArrayList<String>();

    /**
     * Fills the current page view from mDataList and rebuilds the voice vocabularies; it runs
     * through mHandler after changePage or the server reply.
     */
    private Runnable setContent = new Runnable() {
        @Override
        public void run() {
            mText = "";
            mChannelText = "";
            mHashMap.clear();
            mChannelViewMap.clear();
            nameLists.clear();
            showPageIndex();

            // Cells that hold data on this page; with 14 items and mPageIndex 2, min(6, 14 - 12)
            // gives 2, so cells 0 and 1 are filled and 2 to 5 hidden.
            int itemcount = Math.min(MAXSIZE, mItemCount - mPageIndex * MAXSIZE);
            List<ProgramLiveSearchOsdItem> itemList;
            switch (mViewIndex) {
            case 0:
                itemList = mItemList1;
                break;
            case 1:
                itemList = mItemList2;
                break;
            default:
                itemList = mItemList1;
                break;
            }
            for (int i = 0; i < itemList.size(); i++) {
                if (i >= itemcount) {
                    itemList.get(i).setVisibility(View.INVISIBLE);
                } else {
                    itemList.get(i).setVisibility(View.VISIBLE);
                    ProgramLiveSearchOsdItem item = itemList.get(i);
                    // Cell i of page p shows entry p * MAXSIZE + i of mDataList.
                    item.setContent(mDataList.get(mPageIndex * MAXSIZE + i));

                    String name = mDataList.get(mPageIndex * MAXSIZE + i).get("name")
                            .toString();
                    mHashMap.put(name, item.getButton()); // 节目单映射
                    nameLists.add(name);
                    // Each name is quoted for JSON and followed by a comma; the trailing comma is
                    // cut off after the loop.
                    mText += JSONObject.quote(name) + ",";

                    String channelText = mDataList.get(mPageIndex * MAXSIZE + i).get("channelname")
                            .toString();
                    mChannelViewMap.put(channelText, item.getButton());
                    mChannelText += JSONObject.quote(channelText) + ",";
                }
            }

            // Drops the final comma, so "A","B", becomes "A","B"; an empty page leaves the string
            // empty.
            if (mText.length() > 0) {
                mText = mText.substring(0, mText.length() - 1);
            }
            if (mChannelText.length() > 0) {
                mChannelText = mChannelText.substring(0, mChannelText.length() - 1);
            }
            Log.v(TAG, "mChannelText>>" + mChannelText);
            // Cell indexes run 0 to 5 over two rows of three; if the requested cell holds no data,
            // cases 2 and 3 fall back to the last filled cell, and any value not listed focuses
            // cell 0.
            switch (mNextFocusItem) {
            case 0:
                itemList.get(0).myRequestFocus();
                break;
            case 2:
                if (itemcount > 2)
                    itemList.get(2).myRequestFocus();
                else
                    itemList.get(itemcount - 1).myRequestFocus();
                break;
            case 3:
                if (itemcount > 3)
                    itemList.get(3).myRequestFocus();
                else
                    itemList.get(itemcount - 1).myRequestFocus();
                break;
            case 5:
                if (itemcount > 6)
                    itemList.get(5).myRequestFocus();
                else
                    itemList.get(itemcount - 1).myRequestFocus();
                break;
            default:
                itemList.get(0).myRequestFocus();
                break;
            }
        }
    };

    /**
     * Clears every item of page view 0 or 1; any other index does nothing.
     */
    private void _clearData(int index) {
        switch (index) {
        case 0:
            for (ProgramLiveSearchOsdItem i : mItemList1) {
                i.clear();
            }
            break;
        case 1:
            for (ProgramLiveSearchOsdItem i : mItemList2) {
                i.clear();
            }
            break;
        default:
            break;
        }
    }

    /**
     * One map per result with the keys channelname, name, optional title, poster and logo; null
     * while no result is loaded.
     */
    private List<Map<String, Object>> mDataList;

    public HotProgramLiveSearchOsdView(Context context) {
        this(context, null);
    }

    /**
     * Inflates the overlay layout, prepares window parameters and flip animations, and builds both
     * cached page views with their six items each.
     */
    public HotProgramLiveSearchOsdView(Context context, AttributeSet attr) {
        super(context, attr);
        setTag("EPG-ProgramLiveSearchOsdView");
        mContext = context;
        coef = mContext.getResources().getDimension(R.dimen.basic_coefficient);
        LayoutInflater.from(context).inflate(R.layout.channelsearch_hot_osd_view, this, true);
        findView();

        // 初始化参数
        WindowManager.LayoutParams wParams = new WindowManager.LayoutParams();
        // Overlay window of phone type, full screen, centred, with an RGBA surface and full
        // opacity; show() and startPlayer pass it to ViewManager.
        wParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        wParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        wParams.format = PixelFormat.RGBA_8888;
        wParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        wParams.y = 0;
        wParams.x = 0;
        wParams.alpha = 1.0f;
        mWParams = wParams;

        // viewflipper滑动的动画效果
        out_left2right = AnimationUtils.loadAnimation(mContext, R.anim.out_lefttoright);
        out_right2left = AnimationUtils.loadAnimation(mContext, R.anim.out_righttoleft);
        in_left2right = AnimationUtils.loadAnimation(mContext, R.anim.in_lefttoright);
        in_right2left = AnimationUtils.loadAnimation(mContext, R.anim.in_righttoleft);

        setFocusable(true);

        // 两个页面视图交替用于翻页
        mViewCache[0] = inflate(mContext, R.layout.gridlayout, null);
        mViewCache[1] = inflate(mContext, R.layout.gridlayout, null);
        mItemList1 = new ArrayList<ProgramLiveSearchOsdItem>();
        mItemList2 = new ArrayList<ProgramLiveSearchOsdItem>();
        {
            View view1 = mViewCache[0];
            // Items are added in cell order, so list index i matches the tag i + 1 that changePage
            // sets and that dispatchKeyEvent reads.
            mItemList1.add((ProgramLiveSearchOsdItem) view1.findViewById(R.id.gridlayout_1));
            mItemList1.add((ProgramLiveSearchOsdItem) view1.findViewById(R.id.gridlayout_2));
            mItemList1.add((ProgramLiveSearchOsdItem) view1.findViewById(R.id.gridlayout_3));
            mItemList1.add((ProgramLiveSearchOsdItem) view1.findViewById(R.id.gridlayout_4));
            mItemList1.add((ProgramLiveSearchOsdItem) view1.findViewById(R.id.gridlayout_5));
            mItemList1.add((ProgramLiveSearchOsdItem) view1.findViewById(R.id.gridlayout_6));
        }

        {
            View view1 = mViewCache[1];
            mItemList2.add((ProgramLiveSearchOsdItem) view1.findViewById(R.id.gridlayout_1));
            mItemList2.add((ProgramLiveSearchOsdItem) view1.findViewById(R.id.gridlayout_2));
            mItemList2.add((ProgramLiveSearchOsdItem) view1.findViewById(R.id.gridlayout_3));
            mItemList2.add((ProgramLiveSearchOsdItem) view1.findViewById(R.id.gridlayout_4));
            mItemList2.add((ProgramLiveSearchOsdItem) view1.findViewById(R.id.gridlayout_5));
            mItemList2.add((ProgramLiveSearchOsdItem) view1.findViewById(R.id.gridlayout_6));
        }

        mHashMap = new HashMap<String, View>();
        mChannelViewMap = new HashMap<String, View>();
        mReply = new Feedback(mContext);
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Looks up the flipper, title and dot row, and decodes the two dot bitmaps once for reuse on
     * every page.
     */
    private void findView() {
        mFlipper = (ViewFlipper) findViewById(R.id.channelsearch_osd_view_flipper);
        mTitle = (TextView) findViewById(R.id.channelsearch_osd_view_title);
        mTitle.setTypeface(XiriUtil.getTypeface(mContext));
        mPageChange = (LinearLayout) findViewById(R.id.channelsearch_osd_view_pagechange);
        mDotSelected = BitmapFactory.decodeResource(getResources(), R.drawable.dot_selected);
        mDotUnselected = BitmapFactory.decodeResource(getResources(), R.drawable.dot_unselected);

    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
    }

    /**
     * Receives the server reply: a good result becomes mDataList and the first page, while an
     * empty or failed result replaces the flipper with a centred message.
     */
    private ServerHelper.ServerListener mServerListener = new ServerHelper.ServerListener() {

        @Override
        public void onOK(String json) {
            try {
                JSONObject jo = new JSONObject(json);
                Utility.LOG(TAG, "jo=" + jo);
                JSONArray jsonArray = jo.getJSONArray("channel");
                mItemCount = jsonArray.length();

                // An empty "channel" array replaces the pages with a centred message and drops
                // the previous result's pages.
                if (mItemCount == 0) {
                    mDataList = null;
                    mPageCount = 0;
                    TextView tv;
                    mFlipper.removeAllViews();
                    tv = new TextView(mContext);
                    tv.setText("无相关节目");
                    tv.setTextSize(40 * coef);
                    tv.setTextColor(Color.WHITE);
                    RelativeLayout rl = new RelativeLayout(mContext);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    tv.setGravity(Gravity.CENTER);
                    rl.addView(tv, params);
                    mFlipper.addView(rl);
                    mFlipper.setDisplayedChild(0);
                } else {
                    mPageCount = mItemCount / MAXSIZE;
                    if (mItemCount % MAXSIZE != 0)
                        mPageCount++;

                    // The current page's dot is the single selected view, so only mPageCount - 1
                    // unselected dots are needed; one page gives an empty array.
                    mImageViewsUnselected = new ImageView[mPageCount - 1];
                    for (int i = 0; i < mPageCount - 1; i++) {
                        mImageViewsUnselected[i] = new ImageView(mContext);
                        mImageViewsUnselected[i].setImageBitmap(mDotUnselected);
                    }
                    mImageViewsSelected = new ImageView(mContext);
                    mImageViewsSelected.setImageBitmap(mDotSelected);
                    // Set before changePage because the first call after show() keeps mPageIndex
                    // unchanged.
                    mPageIndex = 0;

                    mDataList = new ArrayList<Map<String, Object>>();
                    for (int i = 0; i < mItemCount; i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        Map<String, Object> map = new HashMap<String, Object>();
                        // The reply's channel name goes under channelname, while the programme
                        // title from epg goes under name; a missing required field throws
                        // JSONException and ends in the catch below.
                        map.put("channelname", jsonObject.getString("name"));

                        map.put("name", jsonObject.getJSONObject("epg").getString("title"));
                        if (jsonObject.getJSONObject("epg").getJSONObject("video").has("name"))
                            map.put("title", jsonObject.getJSONObject("epg").getJSONObject("video")
                                    .getString("name"));

                        // When the video object has no imgurl, the poster is the literal text
                        // "null".
                        map.put("poster", jsonObject.getJSONObject("epg")
                                .getJSONObject("video").optString("imgurl", "null"));

                        map.put("logo", jsonObject.getString("logo"));
                        mDataList.add(map);
                    }

                    // changePage posts setContent at once; removing that pending post and
                    // reposting with a 300 ms delay makes the page fill after the flipper has
                    // taken the new view.
                    changePage();
                    mHandler.removeCallbacks(setContent);
                    mHandler.postDelayed(setContent, 300);
                }
            } catch (JSONException e) {
                mDataList = null;
                mPageCount = 0;
                TextView tv;
                mFlipper.removeAllViews();
                tv = new TextView(mContext);
                tv.setText("无相关节目");
                tv.setTextSize(40 * coef);
                tv.setTextColor(Color.WHITE);
                RelativeLayout rl = new RelativeLayout(mContext);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                tv.setGravity(Gravity.CENTER);
                rl.addView(tv, params);
                mFlipper.addView(rl);
                mFlipper.setDisplayedChild(0);
            }
        }

        @Override
        public void onBitmapOK(Bitmap bitmap) {
        }

        // A failed request shows a network message but leaves mDataList and the page count as they
        // were.
        @Override
        public void onError() {

            TextView tv;
            mFlipper.removeAllViews();
            tv = new TextView(mContext);
            tv.setText("检查网络连接");
            tv.setTextSize(40 * coef);
            tv.setTextColor(Color.WHITE);
            RelativeLayout rl = new RelativeLayout(mContext);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            tv.setGravity(Gravity.CENTER);
            rl.addView(tv, params);
            mFlipper.addView(rl);
            mFlipper.setDisplayedChild(0);
        }

    };

    /**
     * Rebuilds the dot row with one dot per page, the selected one at mPageIndex; with 3 pages and
     * mPageIndex 1 it adds unselected[0], selected, unselected[1]. If any add throws, the row is
     * left empty instead of partly drawn.
     */
    private void showPageIndex() {
        mPageChange.removeAllViews();
        if (mPageCount > 0) {
            int j = 0;
            for (int i = 0; i < mPageCount; i++) {
                try {
                    if (i != mPageIndex) {
                        mPageChange.addView(mImageViewsUnselected[j++]);
                    } else {
                        mPageChange.addView(mImageViewsSelected);
                    }
                } catch (Exception e) {
                    mPageChange.removeAllViews();
                    return;
                }
            }
        }
    }

    /**
     * Jumps to a zero-based page; it sets no animations itself, so the flipper keeps whichever
     * ones were set last.
     */
    private void changePage(int index) {
        if ((System.currentTimeMillis() - mFlipperTime) >= 1000) {
            mFlipperTime = System.currentTimeMillis();

            mPageIndex = index;
            if (mIsFirstIn) {
                _clearData(0);
                _clearData(1);
                mFlipper.addView(mViewCache[0]);
            } else {
                mFlipper.clearAnimation();
                // XOR flips 0 and 1, so the view on screen stays as the outgoing child while the
                // other is cleared and added.
                mViewIndex ^= 1;
                _clearData(mViewIndex);
                mFlipper.addView(mViewCache[mViewIndex]);
            }
            mIsFirstIn = false;

            // Shows the view just added, then removes the old first child so the flipper holds
            // only the current page view.
            mFlipper.setDisplayedChild(mFlipper.getChildCount() - 1);
            if (mFlipper.getChildCount() > 1)
                mFlipper.removeViewAt(0);

            List<ProgramLiveSearchOsdItem> itemList;
            switch (mViewIndex) {
            case 0:
                itemList = mItemList1;
                break;
            case 1:
                itemList = mItemList2;
                break;
            default:
                itemList = mItemList1;
                break;
            }
            // Hides all six cells and tags them 1 to 6; setContent makes visible only the cells
            // that get data.
            for (int i = 0; i < itemList.size(); i++) {
                itemList.get(i).setVisibility(View.INVISIBLE);
                itemList.get(i).setTag(i + 1);
                itemList.get(i).setOnPlayListener(this);
            }
            if (mDataList != null && mDataList.size() != 0) {
                showPageIndex();
                mHandler.removeCallbacks(setContent);
                mHandler.post(setContent);
            }
        }
    }

    /**
     * Moves one page in the direction given by mIsLeft; callers check the first and last page
     * bounds before calling, since this method does not.
     */
    private void changePage() {
        System.out.println("System.currentTIme " + System.currentTimeMillis());
        System.out.println("The FlipperTime " + mFlipperTime);
        if ((System.currentTimeMillis() - mFlipperTime) < 1000) {
            System.out.println("return");
            return;
        }
        mFlipperTime = System.currentTimeMillis();

        if (mIsFirstIn) {
            _clearData(0);
            _clearData(1);
            mFlipper.addView(mViewCache[0]);
        } else {
            mFlipper.clearAnimation();
            if (mIsLeft) {
                mFlipper.setInAnimation(in_left2right);
                mFlipper.setOutAnimation(out_left2right);
                mPageIndex--;
            } else {
                mFlipper.setInAnimation(in_right2left);
                mFlipper.setOutAnimation(out_right2left);
                mPageIndex++;
            }
            mViewIndex ^= 1;
            _clearData(mViewIndex);
            mFlipper.addView(mViewCache[mViewIndex]);
        }
        mIsFirstIn = false;

        mFlipper.setDisplayedChild(mFlipper.getChildCount() - 1);
        if (mFlipper.getChildCount() > 1)
            mFlipper.removeViewAt(0);

        List<ProgramLiveSearchOsdItem> itemList;
        switch (mViewIndex) {
        case 0:
            itemList = mItemList1;
            break;
        case 1:
            itemList = mItemList2;
            break;
        default:
            itemList = mItemList1;
            break;
        }
        for (int i = 0; i < itemList.size(); i++) {
            itemList.get(i).setVisibility(View.INVISIBLE);
            itemList.get(i).setTag(i + 1);
            itemList.get(i).setOnPlayListener(this);
        }
        if (mDataList != null && mDataList.size() != 0) {
            showPageIndex();
            mHandler.removeCallbacks(setContent);
            mHandler.post(setContent);
        }
    }

    /**
     * Called by a grid item with its channel name; without an app serving the live TV category it
     * only shows a toast, otherwise it hides this overlay, pushes it onto ViewManager with the
     * same window parameters and switches channel by name.
     */
    @Override
    public void startPlayer(String channelName) 
    {
        boolean hasLiveApp = MultiSelectManager.getInstance(mContext).queryAppSupportCategory("_tv_live");
        if (!hasLiveApp) 
        {
            Xiri.getInstance().showToastText("未安装直播应用，无法播放该节目");
        } else {
            ViewManager.getViewManager(mContext, this).unShowOsdView(mProgramLiveSearchOsdView);
            ViewManager.getViewManager(mContext, null).pushOsdView(mProgramLiveSearchOsdView, mWParams);
             TVManager.changeChannleByName(new Intent(), channelName, true);
        }
    }

    /**
     * Creates the shared view on first use with the given context; later calls return the same
     * instance whatever context they pass.
     */
    public static HotProgramLiveSearchOsdView getProgramLiveSearchOsdView(final Context context) {
        if (mProgramLiveSearchOsdView == null)
            mProgramLiveSearchOsdView = new HotProgramLiveSearchOsdView(context);
        return mProgramLiveSearchOsdView;
    }

    /**
     * Stores isClick in fromOsdView for the back key, sets the title, resets paging so the next
     * reply starts at page view 0, shows the window and requests the data.
     */
    public void show(Intent intent,Boolean isClick)
    {
        mIntent = intent;
        fromOsdView = isClick;
        HashMap<String, String> channelMap = new HashMap<String, String>();
        channelMap.put("channel",
                intent.getStringExtra("tvchannel") != null ? intent
                        .getStringExtra("tvchannel") : "");
        channelMap.put("modifier",
                intent.getStringExtra("modifier") != null ? intent.getStringExtra("modifier")
                        : "");
        // A non-empty actor takes precedence over director for the person entry.
        if (intent.getStringExtra("actor") != null && intent.getStringExtra("actor").length() > 0) {
            Utility.LOG(TAG, "length=" + intent.getStringExtra("actor").length());
            channelMap.put("person", intent.getStringExtra("actor"));
        } else if (intent.getStringExtra("director") != null
                && intent.getStringExtra("director").length() > 0) {
            channelMap.put("person", intent.getStringExtra("director"));
        }
        channelMap.put("sort", "hot");
        channelMap.put("area",
                intent.getStringExtra("area") != null ? intent.getStringExtra("area") : "");
        channelMap.put("name",
                intent.getStringExtra("name") != null ? intent.getStringExtra("name") : "");
        channelMap.put("startyear", intent.getStringExtra("startyear") != null ? intent
                .getStringExtra("startyear") : "");
        channelMap.put("endyear",
                intent.getStringExtra("endyear") != null ? intent.getStringExtra("endyear")
                        : "");
        channelMap.put("category", intent.getStringExtra("category") != null ? intent
                .getStringExtra("category") : "");
        
        String onech = intent.getStringExtra("onech");
        channelMap.put("onech", intent.getStringExtra("onech") != null ? intent.getStringExtra("onech"):"");
        
        Utility.LOG(TAG, "intent=" + intent.getExtras());
        // A non-empty onech extra selects the hot-programmes title; otherwise the title is built
        // from the info extra.
        if(!TextUtils.isEmpty(onech)){
            mTitle.setText("正在热播的节目");
        }else{
            mTitle.setText("正在直播的" + intent.getStringExtra("info"));
        }
        
        mIsFirstIn = true;
        mIsLeft = false;

        ViewManager.getViewManager(mContext, this).showOsdView(this, mWParams);
        mFlipper.removeAllViews();
        mViewIndex = 0;
        ServerHelper.getHotProgramLive(mServerListener);
        mPageIndex = 0;
        mDataList = null;
        mPageChange.removeAllViews();
        requestFocus();
    }

    /**
     * Handles back and paging keys; left and right only turn the page from an edge column, and any
     * other key or cell falls through to normal focus handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        View view = null;
        if (getFocusedChild() != null)
            view = getFocusedChild().findFocus();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Utility.LOG(TAG, "event.getKeyCode()=" + event.getKeyCode());
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                    || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                ViewManager.getViewManager(mContext, this).unShowOsdView(mProgramLiveSearchOsdView);
                if (fromOsdView) {
                    ViewManager.getViewManager(mContext, this).popOsdView();
                    mProgramLiveSearchOsdView = null;
                }
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (view != null) {
                    try {
                        // Tags are the cell numbers 1 to 6; a missing or non-Integer tag throws,
                        // is caught, and the key falls through to super.
                        int tag = (Integer) view.getTag();
                        Utility.LOG(TAG, "tag=" + tag);
                        // Cells 3 and 6 form the right column; moving right from them focuses cell
                        // 0 or 3 of the next page, in the same row.
                        if (tag == 3 || tag == 6) {
                            mNextFocusItem = tag - 3;
                            // On the last page the key is consumed, so focus does not leave the
                            // grid.
                            if (mPageIndex >= mPageCount - 1) {
                                return true;
                            }
                            mIsLeft = false;
                            changePage();
                            return true;
                        }
                    } catch (Exception e) {
                    }
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (view != null) {
                    try {
                        int tag = (Integer) view.getTag();
                        // Cells 1 and 4 form the left column; moving left from them focuses cell 2
                        // or 5 of the previous page.
                        if (tag == 1 || tag == 4) {
                            mNextFocusItem = tag + 1;
                            if (mPageIndex <= 0) {
                                return true;
                            }
                            mIsLeft = true;
                            changePage();
                            return true;
                        }
                    } catch (Exception e) {
                    }
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_DOWN
                    || event.getKeyCode() == KeyEvent.KEYCODE_PAGE_DOWN) {
                if (mPageIndex >= mPageCount - 1) {
                    return true;
                }
                mIsLeft = false;
                changePage();
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_UP
                    || event.getKeyCode() == KeyEvent.KEYCODE_PAGE_UP) {
                if (mPageIndex <= 0) {
                    return true;
                }
                mIsLeft = true;
                changePage();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Returns the voice scene for this overlay, or an empty string when the view is not added.
     */
    @Override
    public String onQuery() {
        String commandText = "";
        if (!isAdded) {
            return commandText;
        }
        if (mText.length() > 0) {
            // With names present the result ends like {"cmd":["A"],"channel":["C"]}}, where the
            // two closing braces end _fuzzy_words and the root object.
            commandText = mCommandTxts + "\"cmd\":[" + mText + "]";
            if (mChannelText.length() > 0) {
                commandText = commandText + ",\"channel\":[" + mChannelText + "]";
                // The channel list is cleared after use, so a second query before the next
                // setContent leaves out the channel words.
                mChannelText = "";
            }
            commandText = commandText + "}}";
        } else {
            // With no names loaded, a fixed scene is returned without fuzzy words and without
            // key6.
            commandText = "{\"_scene\":\"com.iflytek.xiri.video.osd:ProgramLiveSearchOsdView\","
                    + "\"_commands\": {"
                    + "\"key0\":[\"$P(_SELECT)\"],"
                    + "\"key1\": [\"退出\",\"返回\",\"关闭\"],"
                    + "\"key2\":[\"$P(_PAGE)\"],"
                    + "\"key3\": [\"去影视库搜索更多\",\"更多\",\"搜索更多\"],"
                    + "\"key5\": [\"最后一页\"], "
                    + "\"key4\":[\"$W(cmd)\"]}}";
        }
        Log.d("GLOBAL", "ProgramLiveSearchOsdView onQuery  commandText>>" + commandText);
        return commandText;
    }

    /**
     * Acts on a recognised voice command and speaks a reply through mReply, passing 2 for commands
     * it carries out and 4 for ones it refuses.
     */
    @Override
    public void onExecute(Intent intent) {
        super.onExecute(intent);
        Log.d("GLOBAL", "ProgramLiveSearchOsdView onExecute " + intent.toURI());
        mReply.begin(intent);
        // Intents for another scene or without a command are ignored.
        if (!intent.hasExtra("_scene")
                || !intent.getStringExtra("_scene").equals(
                        "com.iflytek.xiri.video.osd:ProgramLiveSearchOsdView")
                || !intent.hasExtra("_command")) {
            return;
        }
        String key = intent.getStringExtra("_command");
        mReply.begin(intent);

        if ("key1".equals(key)) {
            mReply.feedback("返回", 2);
            ViewManager.getViewManager(mContext, this).unShowOsdView(mProgramLiveSearchOsdView);
        } else if ("key5".equals(key)) {
            // Jumps to the last page unless it is already shown.
            if (mPageIndex == mPageCount - 1) {
                mReply.feedback("已是最后一页", 4);
            } else {
                mReply.feedback("最后一页", 2);
                changePage(mPageCount - 1);
            }
        } else if ("key2".equals(key)) {
            String action = intent.getStringExtra("_action");
            if (action.equals("NEXT")) {
                if (mPageIndex >= mPageCount - 1) {
                    mReply.feedback("已是最后一页!", 4);
                } else {
                    mReply.feedback("下一页", 2);
                    mNextFocusItem = 0;
                    mIsLeft = false;
                    changePage();
                }
            } else if (action.equals("PREV")) {
                if (mPageIndex <= 0) {
                    mReply.feedback("已是第一页", 4);
                } else {
                    mReply.feedback("上一页", 2);
                    mNextFocusItem = 0;
                    mIsLeft = true;
                    changePage();
                }
            } else if (action.equals("INDEX")) {
                // The spoken page number is one-based; valid values run from 1 to mPageCount, so
                // with 3 pages, page 2 calls changePage(1).
                int indexInt = intent.getExtras().getInt("index");
                if (indexInt > mPageCount || indexInt <= 0) {
                    mReply.feedback("没有第" + indexInt + "页!", 4);
                } else if (indexInt - 1 == mPageIndex) {
                    mReply.feedback("已是第" + indexInt + "页", 4);
                } else {
                    mReply.feedback("第" + indexInt + "页", 2);
                    changePage(indexInt - 1);
                }
            }
        } else if ("key3".equals(key)) {
            mReply.feedback("去影视库中搜索更多结果", 2);
        } else if ("key4".equals(key)) {
            // Clicks the button of the named programme if it is on this page, then hides the
            // overlay whether or not a match was found.
            String textcommand = intent.getStringExtra("cmd");
            mReply.feedback(textcommand, 2);
            View view = mHashMap.get(textcommand);
            if (view != null) {
                view.requestFocus();
                view.performClick();
            }
            ViewManager.getViewManager(mContext, this).unShowOsdView(mProgramLiveSearchOsdView);
        } else if ("key6".equals(key)) {
            // Same as key4, but matched against channel names.
            String textcommand = intent.getStringExtra("channel");
            mReply.feedback(textcommand, 2);
            View view = mChannelViewMap.get(textcommand);
            if (view != null) {
                view.requestFocus();
                view.performClick();
            }
            ViewManager.getViewManager(mContext, this).unShowOsdView(mProgramLiveSearchOsdView);
        } else if ("key0".equals(key)) {
            // Row and index are one-based with three cells per row; row 2, index 1 gives (2 - 1) *
            // 3 + 1 - 1 = 3, the fourth name on the page.
            int rowInt = intent.getExtras().getInt("row");
            int indexInt = intent.getExtras().getInt("index");
            if (rowInt > 0) {
                int tmpIndex = (rowInt - 1) * 3 + indexInt - 1;
                if (tmpIndex >= 0 && tmpIndex < nameLists.size()) {
                    View view = mHashMap.get(nameLists.get(tmpIndex));
                    if (view != null && view.isShown()) {
                        mReply.feedback("第" + rowInt + "行第" + indexInt + "个", 2);
                        view.requestFocus();
                        view.performClick();
                    } else {
                        mReply.feedback("没有第" + rowInt + "行第" + indexInt + "个节目!", 4);
                    }
                } else {
                    mReply.feedback("没有第" + rowInt + "行第" + indexInt + "个节目!", 4);
                }
            } else {
                // Without a row, the index counts across the whole page, so index 4 selects the
                // fourth name.
                int tmpIndex = indexInt - 1;
                if (tmpIndex >= 0 && tmpIndex < nameLists.size()) {
                    View view = mHashMap.get(nameLists.get(indexInt - 1));
                    if (view != null && view.isShown()) {
                        mReply.feedback("第" + indexInt + "个", 2);
                        view.requestFocus();
                        view.performClick();
                    } else {
                        mReply.feedback("没有第" + indexInt + "个节目!", 4);
                    }
                } else {
                    mReply.feedback("没有第" + indexInt + "个节目!", 4);
                }
            }
        }

    }
}

/*
 * Shows a floating window over other apps that lists candidate apps four to a page and lets the
 * user pick one by voice command, remote keys or a click. A call to show stores the list and
 * flags, works out the page count and attaches the window. onQuery builds a voice-command scene
 * from the app names on the current page, and onExecute maps each recognized command key to
 * picking, paging, closing or opening the store search. mCurrentPage and mPageCount are shared by
 * the outer class and the inner MyView, and every page-dependent lookup reads them. Each pick ends
 * in launch, which starts the app or, when a listener is set, hands the choice to it instead.
 */
package com.iflytek.xiri.custom.app.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iflytek.xiri.Feedback;
import com.iflytek.xiri.R;
import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.app.manager.MultiSelectManager;
import com.iflytek.xiri.nlp.AppLauncher;
import com.iflytek.xiri.recommend.RecommendProcess;
import com.iflytek.xiri.utility.Collector;
import com.iflytek.xiri.utility.MyLog;
import com.iflytek.xiri.utility.XiriUtil;
import com.iflytek.xiri.video.OsdBaseView;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton overlay built on OsdBaseView: one instance is kept in mAppOpenView, while the window
 * content mView exists only between show and dismiss.
 */
public class AppSelectView extends OsdBaseView {
    private String TAG = "AppSelectView";
    private Context mContext = null;
    private LayoutInflater inflater = null;
    private WindowManager wm;
    private WindowManager.LayoutParams wParams;
    private List<AppLauncher.APPInfo> mAPPInfos = null;
    /**
     * Created on the first getInstance call and kept afterwards, so the context passed to later
     * getInstance calls is ignored.
     */
    public static AppSelectView mAppOpenView = null;
    /**
     * Null means the window is not attached; isShow and dismiss both rely on this.
     */
    private MyView mView = null;
    /**
     * Whether the store button and its spacer appear; it is read when MyView is built and again on
     * every showPage.
     */
    private boolean mIsShowSotre = false;
    private String mTitle = null;
    private String mUrl = null;
    private String mPostStr = null;
    private Feedback mReply;

    public static AppSelectView getInstance(Context context) {
        if (mAppOpenView == null) {
            mAppOpenView = new AppSelectView(context);
        }
        return mAppOpenView;
    }

    /**
     * Scale factor from resources, applied to the window size below.
     */
    private float coef;

    private AppSelectView(Context context) {
        this(context, null);
    }

    private AppSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        coef = mContext.getResources().getDimension(R.dimen.basic_coefficient);
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wParams = new WindowManager.LayoutParams();
        wParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // TYPE_PHONE makes this a system overlay window, so it can sit above whatever app is in
        // front.
        wParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        wParams.format = PixelFormat.RGBA_8888;
        wParams.gravity = Gravity.CENTER;
        wParams.y = 0;
        wParams.x = 0;
        wParams.alpha = 1.0F;

        // The size is a fixed dp box scaled by coef; for example, coef 1.5 turns 400 dp of height
        // into 600 dp worth of pixels.
        wParams.height = (int)(XiriUtil.dp2px(context, 400) * coef);
        wParams.width = (int)(XiriUtil.dp2px(context, 650) * coef);

        inflater = LayoutInflater.from(context);
        mReply = new Feedback(mContext);
    }

    /**
     * Must match the four text slots in MyView, because slot indexes and page slices are both
     * derived from it.
     */
    private final int ITEM_COUNT = 4;
    private int mPageCount = 0;
    /**
     * One-based; page 1 covers list indexes 0 to 3.
     */
    private int mCurrentPage = 1;
    /**
     * JSON scene for the voice engine: key1 is a fuzzy app-name slot, key2 paging, key3 selection
     * by ordinal, key4 cancel and close words, key5 the store phrase, key6 last page; onQuery
     * places quoted names after this prefix, and COMMAND_SUFFIX closes the cmd array and both
     * enclosing objects.
     */
    private static String COMMAND_PREFIX = "{\"_scene\":\"应用多候选\",\"_commands\":{\"key1\":[\"$W(cmd)\"],\"key2\":[\"$P(_PAGE)\"],\"key3\":[\"$P(_SELECT)\"]," +
            "\"key4\":[\"取消\",\"关闭\"],\"key5\":[\"去应用商城下载更多\"],\"key6\": [\"最后一页\"]}," +
            "\"_fuzzy_words\":{\"cmd\":[";
    private static String COMMAND_SUFFIX = "]}}";

    /**
     * Returns without any change for a null or empty list. Resets to page 1; the first call builds
     * MyView, whose constructor computes pages and draws page 1, then attaches it, while a call
     * with the window still attached reuses it and redraws through MyView.show.
     */
    public void show(List<AppLauncher.APPInfo> apps, String title, Boolean isShowSotre) {
        if (apps == null || apps.size() <= 0) {
            return;
        }
        Log.d(TAG, "---->show title: " + title + " apps: " + apps.size());
        mAPPInfos = apps;
        mIsShowSotre = isShowSotre;
        mTitle = title;
        mCurrentPage = 1;
        // onStart runs before the view is attached; dismiss pairs it with onStop.
        onStart();
        if (mView == null) {
            mView = new MyView(mContext);
            mView.setTitle(title);
            wm.addView(mView, wParams);
        } else {
            mView.setTitle(title);
            mView.show();
        }
    }

    /**
     * Safe to call when nothing is shown: onStop still runs, and mView is nulled so the next show
     * builds a new view and recomputes the store-button visibility.
     */
    public void dismiss() {
        onStop();
        if (mView != null) {
            wm.removeView(mView);
        }
        mView = null;
    }

    public boolean isShow() {
        return mView != null;
    }

    @Override
    public String onQuery() {
        StringBuilder builder = new StringBuilder();
        List<AppLauncher.APPInfo> currentApps = getCurrentPageApps();
        if (currentApps != null) {
            boolean isHave = false;
            for (int i = 0; i < currentApps.size(); i++) {
                AppLauncher.APPInfo info = currentApps.get(i);
                builder.append("\"").append(info.getAppName()).append("\"").append(",");
                isHave = true;
            }
            if (isHave) {
                String res = builder.substring(0, builder.length() - 1);
                Log.v(TAG, "res:" + res);
                return COMMAND_PREFIX + res + COMMAND_SUFFIX;
            }
        }
        return "";
    }

    @Override
    public void onExecute(Intent res) {
        super.onExecute(res);
        Log.v(TAG, "intent:" + Uri.decode(res.toURI()));
        String command = res.getStringExtra("_command");
        Log.v(TAG, "command:" + command);
        mReply.begin(res);
        // The recognized name must equal an app name on the current page exactly; index tracks the
        // slot so focus can move there before launching. With no match, nothing happens and no
        // reply is given.
        if (command.equals("key1")) {
            String cmd = res.getStringExtra("cmd");
            Log.v(TAG, "cmd:" + cmd);
            int index = 0;
            List<AppLauncher.APPInfo> currentApps = getCurrentPageApps();
            if (!TextUtils.isEmpty(cmd) && currentApps != null) {
                for (AppLauncher.APPInfo appInfo : currentApps) {
                    if (appInfo != null && cmd.equals(appInfo.getAppName())) {
                        mView.changeFocus(index);
                        launch(appInfo.getPkg());
                        dismiss();
                        Xiri.getInstance().feedback(cmd, 2);
                        return;
                    }
                    index++;
                }
            }
        } else if (command.equals("key2")) {
            String action = res.getStringExtra("_action");
            // At the last page the user is told so; otherwise the next page is drawn, e.g. with 3
            // pages, page 2 moves to page 3.
            if (action.equals("NEXT")) {
                int page = mCurrentPage + 1;
                if (mCurrentPage == mPageCount) {
                    mReply.feedback("已经是最后一页", 4);
                } else if (page > 0 && page <= mPageCount) {
                    Xiri.getInstance().feedback("下一页", 2);
                    mView.showPage(page);
                }
            } else if (action.equals("PREV")) {
                int page = mCurrentPage - 1;
                if (mCurrentPage == 1) {
                    mReply.feedback("已经是第一页", 4);
                } else if (page > 0 && page <= mPageCount) {
                    Xiri.getInstance().feedback("上一页", 2);
                    mView.showPage(page);
                }
            } else if (action.equals("INDEX")) {
                // A missing index reads as -1, so it falls into the "no such page" reply.
                int page = res.getIntExtra("index", -1);
                if (page > 0 && page <= mPageCount) {
                    Xiri.getInstance().feedback("第" + page + "页", 2);
                    mView.showPage(page);
                } else {
                    mReply.feedback("没有第" + page + "页", 4);
                }
            }
        } else if (command.equals("key3")) {
            // Ordinals are one-based on the current page: index 2 selects slot 1. The app is
            // opened before dismiss, and openApp still works afterwards because dismiss leaves
            // mAPPInfos in place.
            int index = res.getIntExtra("index", 1);
            List<AppLauncher.APPInfo> apps = getCurrentPageApps();
            Log.d(TAG, "--->key3: " + index + "/apps: " + apps.size());
            if (apps == null || index < 1 || (index - 1 >= apps.size())) {
                mReply.feedback("找不到第" + index + "个", 4);
            } else {
                mView.changeFocus(index - 1);
                openApp(index - 1);
                dismiss();
                mReply.feedback("第" + index + "个", 2);
            }
        } else if (command.equals("key4")) {
            dismiss();
            Xiri.getInstance().feedback("返回", 2);
        } else if (command.equals("key5")) {
            dismiss();
            Xiri.getInstance().feedback("去应用商城下载更多", 2);
            Intent intentS = new Intent(mContext,AppSearchActivity.class);
            intentS.putExtra("title", mTitle);
            intentS.putExtra("url", mUrl);
            intentS.putExtra("postInfo", mPostStr);
            intentS.putExtra("isUninstallView", false);
            intentS.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intentS);
        } else if (command.equals("key6")) {
            // The reply only differs by whether the last page is already showing; showPage runs in
            // both cases.
            if (mCurrentPage == mPageCount) {
                mReply.feedback("已是最后一页", 2);
            } else {
                mReply.feedback("最后一页", 2);
            }
            MyLog.log(TAG, "---->key6");
            mView.showPage(mPageCount);
        }
    }

    /**
     * Slices indexes (page-1)*4 to (page-1)*4+3, clipped to the list size; with 10 apps, page 3
     * gives indexes 8 and 9. Returns an empty list, never null, when the page lies past the end.
     */
    private List<AppLauncher.APPInfo> getCurrentPageApps() {
        List<AppLauncher.APPInfo> result = new ArrayList<AppLauncher.APPInfo>();
        for (int i = 0; i < ITEM_COUNT; i++) {
            int x = (mCurrentPage - 1) * ITEM_COUNT + i;
            if (x < mAPPInfos.size()) {
                result.add(mAPPInfos.get(x));
            }
        }
        return result;
    }

    /**
     * pos is relative to the current page; the app launches only when its package name is
     * non-empty.
     */
    private void openApp(int pos) {
        Log.d(TAG, "---->openApp" + pos);
        if (pos < 0 || pos > ITEM_COUNT) {
            return;
        }
        List<AppLauncher.APPInfo> apps = getCurrentPageApps();
        if (apps != null && apps.size() > 0 && pos < apps.size()) {
            AppLauncher.APPInfo app = apps.get(pos);
            if (app != null && app.getPkg() != null
                    && !"".equals(app.getPkg())) {
                Log.d(TAG, "openApp packagename: " + app.getPkg());
                launch(app.getPkg());
            }

        }
    }

    /**
     * Window content: four app slots, the store and cancel buttons and a row of page dots, all
     * reading and writing the outer class's fields directly.
     */
    class MyView extends RelativeLayout implements View.OnClickListener {
        
        private TextView[] textviews = new TextView[ITEM_COUNT];
        private Button storeBtn = null;
        private Button cancelBtn;
        private View spaceView = null;
        private View view = null;
        private TextView appTextView = null;
        /**
         * Direction of the last page change; the delayed focus step uses it to land on the first
         * slot going forward and the last slot going back.
         */
        private boolean isToNext = true;

        private LinearLayout pointsLinear;

        public MyView(Context context) {
            super(context);

            // Inflated with attachToRoot true, so the layout becomes this view's child and view
            // refers to this view.
            view = inflater.inflate(R.layout.layout_multiapp, this, true);
            appTextView = (TextView) view.findViewById(R.id.app_kind_name);
            textviews[0] = (TextView) view.findViewById(R.id.app_choose_text_one);
            textviews[0].setFocusable(true);
            textviews[0].requestFocus();
            textviews[1] = (TextView) view.findViewById(R.id.app_choose_text_two);
            textviews[2] = (TextView) view.findViewById(R.id.app_choose_text_three);
            textviews[3] = (TextView) view.findViewById(R.id.app_choose_text_four);

            for (TextView textView : textviews) {
                textView.setOnClickListener(this);
            }

            spaceView = view.findViewById(R.id.app_choose_space);
            storeBtn = (Button) view.findViewById(R.id.app_choose_store_btn);
            // The store button and spacer are hidden only here, at construction, when the flag is
            // false.
            if (!mIsShowSotre) {
                storeBtn.setVisibility(View.GONE);
                spaceView.setVisibility(View.GONE);
            }
            storeBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // With a store package, a notify intent goes to it: as a registered plugin it
                    // is delivered in-process with SEARCH and text; otherwise it is started as a
                    // service with EXECUTE and name. Without a store package, the click is counted
                    // and the search activity opens as for key5.
                    if (!TextUtils.isEmpty(mStorePkg)) {
                        Intent in = new Intent("com.iflytek.xiri2.app.NOTIFY");
                        in.putExtra("_command", "_appstore");
                        in.setPackage(mStorePkg);
                        boolean isHave = Xiri.getInstance().hasPlugin(mStorePkg);
                        MyLog.logD(TAG, "appstore ishave:" + isHave);
                        if (isHave) {
                            MyLog.logD(TAG, "appstore url:" + in.toURI());
                            in.putExtra("_action", "SEARCH");
                            in.putExtra("text", mStoreParams);
                            Xiri.getInstance().pluginOnExecute(mStorePkg, in);
                        } else {
                            in.putExtra("_action", "EXECUTE");
                            in.putExtra("name", mStoreParams);
                            mContext.startService(in);
                        }

                    } else {
                        Collector.getInstance(mContext).countView("appSearchMarket");
                        Intent intent = new Intent(mContext,AppSearchActivity.class);
                        intent.putExtra("title", mTitle);
                        intent.putExtra("url", mUrl);
                        intent.putExtra("postInfo", mPostStr);
                        intent.putExtra("isUninstallView", false);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                }
            });
            pointsLinear = (LinearLayout) view.findViewById(R.id.app_choose_points_inears);
            cancelBtn = (Button) view.findViewById(R.id.app_choose_btn);
            cancelBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            // Runs at the end of the constructor so page data and dots are ready before the window
            // is attached.
            show();
        }

        public void show() {
            initData();
            showPage(1);
        }

        /**
         * Ceiling division: 9 apps give 9/4 + 1 = 3 pages, 8 apps give 2. Dots are cleared first
         * so a reused view does not pile up extra dots; each page gets one unselected dot.
         */
        private void initData() {
            if (mAPPInfos != null) {
                int count = mAPPInfos.size();
                if (count % ITEM_COUNT > 0) {
                    mPageCount = count / ITEM_COUNT + 1;
                } else {
                    mPageCount = count / ITEM_COUNT;
                }
            }
            pointsLinear.removeAllViews();
            for (int i = 0; i < mPageCount; i++) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                params.gravity = Gravity.CENTER_VERTICAL;
                ImageView pointImage = new ImageView(getContext());
                pointImage.setBackgroundResource(R.drawable.window_dot_unselected);
                pointsLinear.addView(pointImage, params);
            }
        }

        public void setTitle(String name) {
            appTextView.setText(name);
        }

        /**
         * Returns false for a negative slot, a slot past the end, or a hidden slot, so callers can
         * tell whether focus actually moved.
         */
        private boolean changeFocus(int pos) {
            Log.d(TAG, "changeFocus： " + pos);
            if (pos < 0 || pos > ITEM_COUNT) {
                return false;
            }
            if (textviews[pos].getVisibility() != View.VISIBLE) {
                return false;
            }
            textviews[pos].requestFocus();
            return true;
        }

        /**
         * Searches only the current page by package name and replies "not found" when no matching
         * slot can take focus.
         */
        public void changeFocus(String pkgName) {
            if (pkgName == null || "".equals(pkgName)) {
                mReply.feedback("找不到" + pkgName, 4);
                return;
            }
            int pos = (mCurrentPage - 1) * ITEM_COUNT;
            for (int i = 0; i < ITEM_COUNT; i++) {
                if (pos + i < mAPPInfos.size()) {
                    AppLauncher.APPInfo item = mAPPInfos.get(pos + i);
                    String name = item.getPkg();
                    if (pkgName.equals(name)) {
                        boolean canFocus = changeFocus(i);
                        if (canFocus) {
                            return;
                        }
                    }
                }
            }
            mReply.feedback("找不到" + pkgName, 4);
        }

        // 显示页码
        private void showPage(int page) {
            // Pages outside 1..mPageCount are ignored. A move to the same or a later page counts
            // as forward.
            if (page <= 0 || page > mPageCount) {
                return;
            }
            if (page >= mCurrentPage) {
                isToNext = true;
            } else {
                isToNext = false;
            }
            mCurrentPage = page;
            // All slots are hidden first and only those with an app become visible again; store
            // and cancel are made unfocusable during the redraw and restored in the delayed step.
            for (int i = 0; i < textviews.length; i++) {
                textviews[i].setVisibility(View.INVISIBLE);
            }
            if (mIsShowSotre) {
                storeBtn.setVisibility(View.VISIBLE);
                spaceView.setVisibility(View.VISIBLE);
                storeBtn.setFocusable(false);

            }
            cancelBtn.setFocusable(false);
            Log.v(TAG, "list.size():" + mAPPInfos.size());
            for (int j = 0; j < ITEM_COUNT; j++) {
                int pos = (mCurrentPage - 1) * ITEM_COUNT + j;
                Log.d(TAG, "updateView item:" + pos);
                if (pos < mAPPInfos.size()) {
                    AppLauncher.APPInfo info = mAPPInfos.get(pos);
                    Log.d(TAG, "packagename: " + info.getAppName());
                    textviews[j].setVisibility(View.VISIBLE);
                    textviews[j].setFocusable(true);
                    Drawable top = info.getDrawable();
                    if (top == null) {
                        top = getResources().getDrawable(R.drawable.icon);
                    }
                    // Compound drawables are drawn with their own bounds, so the icon is given an
                    // explicit 80 by 80 pixel box; the fallback icon is used when the app has
                    // none.
                    top.setBounds(0, 0, 80, 80);
                    textviews[j].setCompoundDrawables(null, top, null, null);
                    textviews[j].setText(info.getAppName());
                } else {
                    textviews[j].setVisibility(View.INVISIBLE);
                }
            }
            // Dot j is marked selected when j equals page-1; on page 2 the second dot lights up.
            for (int j = 0; j < mPageCount; j++) {
                View botView = pointsLinear.getChildAt(j);
                Log.v(TAG, "page>> " + mCurrentPage);
                if (j == mCurrentPage - 1) {
                    botView.setBackgroundResource(R.drawable.window_dot_selected);
                } else {
                    botView.setBackgroundResource(R.drawable.window_dot_unselected);
                }
            }
            // focus 处理
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Posted with a 1 ms delay, after the new visibility and focusability have
                    // been applied, then focus goes to the first or last slot and the buttons
                    // become focusable again.
                    if (isToNext) {
                        textviews[0].setFocusable(true);
                        textviews[0].requestFocus();
                    } else {
                        textviews[textviews.length - 1].setFocusable(true);
                        textviews[textviews.length - 1].requestFocus();
                    }
                    if (mIsShowSotre) {
                        storeBtn.setFocusable(true);
                    }
                    cancelBtn.setFocusable(true);
                }
            }, 1);
        }

        @Override
        public void onClick(View v) {
            // Maps the clicked slot id to 0..3, then to an absolute list index: page 2, slot 1
            // gives 5. The window is dismissed before the launch.
            int index = 0;
            switch (v.getId()) {
                case R.id.app_choose_text_one:
                    index = 0;
                    break;
                case R.id.app_choose_text_two:
                    index = 1;
                    break;
                case R.id.app_choose_text_three:
                    index = 2;
                    break;
                case R.id.app_choose_text_four:
                    index = 3;
                    break;
            }
            int p = ((mCurrentPage - 1) * ITEM_COUNT) + index;
            dismiss();
            Log.v(TAG, "点击打开>>" + mCurrentPage + " "
                    + mAPPInfos.get(p).getAppName() + "    "
                    + mAPPInfos.get(p).getPkg());
            String pkgName = mAPPInfos.get(p).getPkg();

            launch(pkgName);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            int keyCode = event.getKeyCode();
            // Only key-down is handled. Back or escape closes the window and consumes the event;
            // left on the first slot turns back a page and right on the fourth turns forward, and
            // both are still passed to super so normal focus movement also runs.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                Log.d(TAG, "dispatchKeyEvent keyCode=" + keyCode + "  view="
                        + view);
                if (keyCode == KeyEvent.KEYCODE_BACK
                        || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    dismiss();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // 翻到上一页
                    if (textviews[0].isFocused() && mCurrentPage > 1) {
                        showPage(mCurrentPage - 1);
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // 翻到下一页
                    if (textviews[3].isFocused() && mCurrentPage < mPageCount) {
                        showPage(mCurrentPage + 1);
                    }
                }
            }
            return super.dispatchKeyEvent(event);
        }

    }


    /**
     * Set by the seven-argument show and used by the store button click.
     */
    private String mStorePkg = null;
    private String mStoreParams = null;
    /**
     * Stores the store and search data, then clears any listener so picks from this call launch
     * apps directly.
     */
    public void show(List<AppLauncher.APPInfo> apps, String title, Boolean isShowSotre, String url, String storepkg, String storeparams, String post) {
        Log.d(TAG, "---->show url: " + url);
        Log.d(TAG, "---->show post" + post);
        mUrl = url;
        mPostStr = post;
        mStorePkg = storepkg;
        mStoreParams = storeparams;
        mSelectListener = null;
        show(apps, title, isShowSotre);
    }

    private MultiSelectManager.IMultiAppListener mSelectListener = null;

    /**
     * The chooser of MultiSelectManager (IMulti's default): the app chosen is handed to the
     * listener as the category's default instead of being launched; a recommended one (not
     * installed) is handed to it to be downloaded.
     */
    public void show(List<AppLauncher.APPInfo> apps, String title, Boolean isShowSotre, MultiSelectManager.IMultiAppListener lsner) {
        // The listener is assigned after the window is shown; launch clears it after its first
        // use.
        show(apps, title, isShowSotre);
        mSelectListener = lsner;
    }

    /**
     * With a listener it is cleared first, so it fires once: if the picked package belongs to an
     * app that is not installed, its recommendation data is passed on; otherwise the package is
     * reported as the default. Without a listener the app's launcher intent is started, and
     * nothing happens when the package has none.
     */
    private void launch(String pkgName) {
        if (mSelectListener != null) {
            MultiSelectManager.IMultiAppListener lsner = mSelectListener;
            mSelectListener = null;
            for (AppLauncher.APPInfo app : mAPPInfos) {
                if (!app.isInstalled() && app.getPkg().equals(pkgName)) {
                    lsner.onRecommandAppSelect(RecommendProcess.getInstance(mContext).getRecmdAppDataByPackageName(pkgName));
                    return;
                }
            }
            lsner.onDefaultCheckBoxSelect(pkgName);
            return;
        }
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(pkgName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }
}

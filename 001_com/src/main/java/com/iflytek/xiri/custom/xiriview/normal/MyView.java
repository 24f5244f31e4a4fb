/*
 * Runs a full-screen system overlay for a voice assistant: a voice bar at the bottom and a dialog
 * area above it whose height is animated as user text, app results, errors, history and help menus
 * are shown. Every animated resize goes through addAnimationTask, which starts a ValueAnimator at
 * once or queues a CreateBy while another animation runs. Each animation's end handler clears
 * isAnimating and starts the next queued request, so animations run one at a time in request
 * order. stateFlag records the overlay's phase; it decides whether callers must first collapse the
 * dialog area, and whether hide() and key events act. A press of the voice key counts as short or
 * long according to whether keyUp() cancels a 500 ms timer, started in show(), before it runs.
 */
package com.iflytek.xiri.custom.xiriview.normal;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iflytek.xiri.Constants;
import com.iflytek.xiri.R;
import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.custom.xiriview.CustomSkinHistory;
import com.iflytek.xiri.custom.xiriview.DefaultHelpListView;
import com.iflytek.xiri.custom.xiriview.HelpListView;
import com.iflytek.xiri.custom.xiriview.voiceset.VoiceSetting;
import com.iflytek.xiri.recognizer.IFLYRecognizer;
import com.iflytek.xiri.recognizer.MSCRecognizer;
import com.iflytek.xiri.utility.Collector;
import com.iflytek.xiri.utility.MyLog;
import com.iflytek.xiri.utility.XiriUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class MyView extends RelativeLayout {

    public static final String TAG_VIEW_SET = "TAG_VIEW_SET";

    /**
     * Height in dp of the bottom voice bar. Each use converts it with XiriUtil.dp2px and
     * multiplies by coef, and the close animation counts down from this value in dp.
     */
    public static final int VOICE_ANIM_HEIGHT = 185;
    private static final String TAG = MyView.class.getSimpleName();
    // Animation states held in stateFlag
    private static final int INVisible = 0;
    /**
     * Transitions: show() on a hidden view sets INVisible. The open animation sets Unfolding0 when
     * it starts and Waiting when it ends. Growing the dialog area sets Unfolding, then Unfold2
     * when a grow from zero reaches the cap, or Unfold1 for any other positive end. Shrinking to
     * zero sets Backing, then Waiting. Closing sets Backing0 and, 10 ms after it ends, INVisible.
     */
    private static final int Waiting = 1;
    private static final int Unfolding = 2;
    private static final int Unfold1 = 3;
    private static final int Unfold2 = 4;
    private static final int Backing = 5;
    private static final int Unfolding0 = 6;
    private static final int Backing0 = 7;
    /**
     * Static, so every instance shares it. It is set on the first keyUp and cleared 1000 ms later
     * by mVoiceKeyReset, or by show(). Further key-ups within that second are ignored.
     */
    private static boolean mVoiceKeyHasUp = false;
    /**
     * Milliseconds after show() before mRunnable marks the voice key press as long.
     */
    private final int LONG_TIME = 500;
    private long lastAppShow = 0;
    /**
     * Window parameters for the overlay. Width and height are the full screen size from the
     * constructor, and height also fixes the largest dialog area: the screen height minus the
     * voice bar.
     */
    private WindowManager.LayoutParams wmParamsMain;
    private String Tag = "MyView-no6";
    /**
     * True from an animation's start callback until its end handling. While it is true,
     * addAnimationTask queues requests instead of starting them.
     */
    private boolean isAnimating = false;
    private Context mContext;
    private Runnable mRunnable;
    private Handler mHandler;
    private WindowManager wm = null;
    /**
     * Whether this view is attached to the window manager. It guards addView, removeView and
     * updateViewLayout so none runs twice or on a detached view.
     */
    private boolean mAdded;
    /**
     * API level. Below KitKat the view stays attached and only its visibility and window flags
     * change. From KitKat on, it is added in show() and removed when closing ends.
     */
    private int mSysVersion = 0;
    /**
     * Set in show() and cleared 10 ms after the close animation ends. It stops show() from
     * reopening an open overlay, and showHelpView acts only while it is set.
     */
    private boolean mIsVisible = false;
    private DialogView mDialogView;
    private MyAnimation mVoiceView;
    /**
     * windParamsFlag makes the window non-focusable. windParamsFlag2 drops FLAG_NOT_FOCUSABLE so
     * the overlay receives key events through dispatchKeyEvent. Both keep the window not
     * touchable.
     */
    private int windParamsFlag, windParamsFlag2;
    private HelpListView mHelpListView;
    /**
     * Stays -1 until showHelpView picks a menu: 0 for the DefaultHelpListView guide, 1 for
     * HelpListView. The LEFT and BACK key handling and the end of a grow animation read it.
     */
    private int mHelpViewType = -1;
    private List<Drawable> mAnimationPics;
    private RelativeLayout mBackLayout;
    private int stateFlag = INVisible;
    /**
     * Scale factor from the basic_coefficient dimension, applied to text sizes and to every voice
     * bar height.
     */
    private float coef;
    /**
     * Set when a grow animation ends with a positive height; cleared when the dialog area shrinks
     * back to zero.
     */
    public boolean mIsFull = false;
    /**
     * Mirrors the last value this class passed to Xiri.setVadEnable.
     */
    public boolean mVadEnable = true;
    /**
     * Set by mRunnable once the voice key has been held LONG_TIME, and reset in show(). keyUp
     * reads it to choose between shortClick and commit.
     */
    private boolean isLong = false;
    /**
     * True once a help or guide menu is in the dialog area. It blocks showHelpView and history on
     * DPAD_UP, and is reset by show() and when the area shrinks to zero.
     */
    private boolean mHelpViewAdded = false;
    private DefaultHelpListView mDefHelpListView;
    /**
     * Click handlers for the help and guide menus. They move between menu levels by passing
     * another menu to showUserText, start VoiceSetting, or run a chosen phrase through
     * Xiri.simulateNlp.
     */
    private DefaultHelpListView.HelpViewCallBack mHelpViewCallback = new DefaultHelpListView.HelpViewCallBack() {

        @Override
        public void level2Onclick(View v) {
            // At depth 2, the title tag returns to the level 1 menu and any other item is a phrase
            // to run. setMenuDeep(-1) is applied in both cases before the dialog area changes.
            if (mDefHelpListView.getMenuDeep() == 2 && "Level2_Title".equals(v.getTag())) {
                mDefHelpListView.setMenuDeep(-1);
                showUserText(mDefHelpListView.getHelpMenu(1));
            } else if (mDefHelpListView.getMenuDeep() == 2) {
                mDefHelpListView.setMenuDeep(-1);
                String nlp = ((TextView) v).getText().toString();
                // Drops the first and last characters of the item text, so "[abc]" becomes "abc".
                // Text of one character is used as is, and two characters give an empty phrase.
                if (nlp.length() > 1) {
                    nlp = nlp.substring(1, nlp.length() - 1);
                }
                // An open dialog area is collapsed to zero first. If an animation is running, the
                // collapse is queued and still runs before later requests.
                if (stateFlag == Unfold1 || stateFlag == Unfold2 || stateFlag == Unfolding) {
                    addAnimationTask("DialogContent", String.valueOf(0), null);
                }
                Xiri.getInstance().simulateNlp(nlp);
            }
        }

        @Override
        public void level1Onclick(View v) {
            Log.v("VoiceSetting", "level1Onclick");
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an Activity. The
            // assistant then exits.
            if (v.getId() == R.id.xiri_help_set || v.getId() == R.id.xiri_guide_level1set) {
                Intent intent = new Intent(mContext, VoiceSetting.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                Xiri.getInstance().exit();
            } else {
                showUserText(mDefHelpListView.getHelpMenu(2));
            }
        }

        @Override
        public void guideLevel1OnClick(View v) {
            // The settings entry carries the tag "xiri_set"; every other entry carries a
            // GuideItem.
            if (v.getTag().equals("xiri_set")) {
                Intent intent = new Intent(mContext, VoiceSetting.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                Xiri.getInstance().exit();
            } else {
                DefaultHelpListView.GuideItem guideItem = (DefaultHelpListView.GuideItem) v.getTag();
                if (guideItem.mSaysList != null) {
                    // A GuideItem with exactly two phrases runs the second one directly. With more
                    // than two, its sub-guide from getGuideView replaces the dialog content; with
                    // fewer than two, nothing happens.
                    if (guideItem.mSaysList.size() == 2) {
                        String nlp = guideItem.mSaysList.get(1);
                        if (stateFlag == Unfold1 || stateFlag == Unfold2 || stateFlag == Unfolding) {
                            addAnimationTask("DialogContent", String.valueOf(0), null);
                        }
                        Xiri.getInstance().simulateNlp(nlp);
                    } else if (guideItem.mSaysList.size() > 2) {
                        LinearLayout view = mDefHelpListView.getGuideView(-1, (DefaultHelpListView.GuideItem) v.getTag());
                        if (view != null) {
                            showUserText(view);
                        }
                    }
                }
            }
        }

        @Override
        public void guideLevel2OnClick(View v) {
            String nlp = ((TextView) v).getText().toString();
            // The level 2 title goes back to the top guide view. Any other entry's text is run as
            // a phrase after an open dialog area is collapsed.
            if (v.getTag() != null && v.getTag().equals("Level2_Title")) {
                showUserText(mDefHelpListView.getGuideView(-1, null));
            } else {
                if (stateFlag == Unfold1 || stateFlag == Unfold2 || stateFlag == Unfolding) {
                    addAnimationTask("DialogContent", String.valueOf(0), null);
                }
                Xiri.getInstance().simulateNlp(nlp);
            }
        }
    };
    /**
     * Re-arms keyUp 1000 ms after a voice key release.
     */
    private Runnable mVoiceKeyReset = new Runnable() {

        @Override
        public void run() {
            mVoiceKeyHasUp = false;
        }

    };
    private TextView mLanguageInfo;
    private FrameLayout mDialogContent;
    private boolean historyShow;

    private TextView upGuide;
    /**
     * FIFO of animation requests made while another animation ran; getAnimationTask takes one at
     * each animation end. Height specs in a queued request are resolved by translate when the
     * request is taken, not when it was added.
     */
    private Queue<CreateBy> animCreateTask = new LinkedBlockingQueue<MyView.CreateBy>();

    public MyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        coef = mContext.getResources().getDimension(R.dimen.basic_coefficient);

        init();

        LayoutInflater.from(mContext).inflate(R.layout.no6_lay_main, this, true);

        mVoiceView = (MyAnimation) findViewById(R.id.voice_view);
        mBackLayout = (RelativeLayout) findViewById(R.id.back_layout);

        mDialogView = (DialogView) findViewById(R.id.history_layout);
        mDialogContent = (FrameLayout) findViewById(R.id.dialog_content);

        mLanguageInfo = (TextView) findViewById(R.id.type_info);
        // getTextSize returns pixels, so the size is scaled by coef and set back in pixels; this
        // avoids converting the resource size a second time.
        mLanguageInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mLanguageInfo.getTextSize() * coef);

        ((TextView) findViewById(R.id.logo_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ((TextView) findViewById(R.id.logo_text)).getTextSize() * coef);

        // A non-empty title from Constants replaces the layout's logo text.
        if (!"".equals(Constants.getTitle(mContext))) {
            ((TextView) findViewById(R.id.logo_text)).setText(Constants.getTitle(mContext));
        }

        upGuide = (TextView) findViewById(R.id.up_guide);


        wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        wmParamsMain = new WindowManager.LayoutParams();

        // TYPE_SYSTEM_ALERT puts the overlay above application windows, which requires the system
        // alert window permission.
        wmParamsMain.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        windParamsFlag = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        windParamsFlag2 = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        // The window starts non-focusable. show() or setFocus(true) switches to windParamsFlag2
        // when key input is wanted.
        wmParamsMain.flags = windParamsFlag;

        wmParamsMain.format = PixelFormat.RGBA_8888;

        DisplayMetrics dsplayMetrix = new DisplayMetrics();

        // Build.VERSION.SDK holds the API level as a string.
        mSysVersion = Integer.parseInt(Build.VERSION.SDK);
        Log.d("MyView", "mSysVersion=" + mSysVersion);
        // From API 17, getRealMetrics gives the full display size including system decoration
        // areas, so the overlay covers the whole screen. Older levels use getMetrics.
        if (mSysVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            wm.getDefaultDisplay().getRealMetrics(dsplayMetrix);
        else
            wm.getDefaultDisplay().getMetrics(dsplayMetrix);

        wmParamsMain.width = dsplayMetrix.widthPixels;
        wmParamsMain.height = dsplayMetrix.heightPixels;
        Log.d("MyView", "wmParamsMain.width=" + wmParamsMain.width + "  wmParamsMain.height=" + wmParamsMain.height);
        // Below KitKat the view is attached once here and kept invisible until show(). From KitKat
        // on, show() attaches it.
        if (mSysVersion < Build.VERSION_CODES.KITKAT) {
            if (!mAdded) {
                wm.addView(this, wmParamsMain);
                mAdded = true;
            }
            setVisibility(View.INVISIBLE);
        }
    }

    private void init() {
        // Runs LONG_TIME ms after show() unless keyUp removes it first. It marks the press as long
        // and turns off voice activity detection, so on key release keyUp ends the utterance with
        // commit.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                isLong = true;
                mVadEnable = false;
                Xiri.getInstance().setVadEnable(false);
            }
        };
        // Message code 2 runs shortClick on this handler's thread; other codes only reach the
        // default handling.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2:
                        shortClick();
                        break;
                }
                super.handleMessage(msg);
            }
        };

        mHelpListView = new HelpListView(mContext);
        mDefHelpListView = new DefaultHelpListView(mContext, mHelpViewCallback);


        // Only index 0 is used, as the voice bar background when the overlay opens.
        mAnimationPics = new ArrayList<Drawable>();
        mAnimationPics.add(mContext.getResources().getDrawable(R.drawable.main_body));
    }

    public MyView(Context context) {
        this(context, null);
    }

    public boolean hasShow() {
        return mIsVisible;
    }


    /**
     * Builds the open or close animation. Opening counts 0 to 850 in 200 ms, but its update
     * listener ignores the values, so it only times the start and end callbacks that set up the
     * views. Closing counts 185 down to 0 in 270 ms; each value is taken as dp, scaled by coef and
     * applied as the voice bar height.
     */
    private ValueAnimator getInOutAnimator(final boolean isOpening) {
        Log.d(Tag, "bottom Animation,  isOpening:" + isOpening);
        ValueAnimator layoutAnim;
        if (isOpening) {
            layoutAnim = ValueAnimator.ofInt(0, 850);
            layoutAnim.setDuration(200);
        } else {
            layoutAnim = ValueAnimator.ofInt(VOICE_ANIM_HEIGHT, 0);
            layoutAnim.setDuration(270);
        }
        layoutAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        layoutAnim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                Log.d(Tag, "bottom Animation, Start  isOpening:" + isOpening);
                isAnimating = true;
                // Opening start: shows the logo and voice views, sets the bar to full height with
                // its background, clears old dialog items and enters Unfolding0.
                if (isOpening) {

                    findViewById(R.id.logo_text).setVisibility(View.VISIBLE);
                    findViewById(R.id.bom_logo).setVisibility(View.VISIBLE);

                    RelativeLayout.LayoutParams lP = (RelativeLayout.LayoutParams) mBackLayout.getLayoutParams();
                    lP.height = (int) (XiriUtil.dp2px(mContext, VOICE_ANIM_HEIGHT) * coef);
                    mBackLayout.setLayoutParams(lP);
                    mBackLayout.setBackgroundDrawable(mAnimationPics.get(0));
                    mBackLayout.setVisibility(View.VISIBLE);
                    mDialogView.rmAllViews();
                    mDialogView.setVisibility(View.VISIBLE);
                    mVoiceView.setVisibility(View.VISIBLE);
                    mLanguageInfo.setVisibility(View.VISIBLE);
                    stateFlag = Unfolding0;
                } else {
                    // Closing start: collapses the dialog area at once, resets the bar to full
                    // height for the shrink, hides the logo, guide, voice and language views, and
                    // enters Backing0, which makes hide() ignore further calls.
                    RelativeLayout.LayoutParams lP = (RelativeLayout.LayoutParams) mDialogContent.getLayoutParams();
                    lP.height = 0;
                    mDialogContent.setLayoutParams(lP);

                    RelativeLayout.LayoutParams lP1 = (RelativeLayout.LayoutParams) mBackLayout.getLayoutParams();
                    lP1.height = (int) (XiriUtil.dp2px(mContext, VOICE_ANIM_HEIGHT) * coef);
                    mBackLayout.setLayoutParams(lP1);


                    findViewById(R.id.logo_text).setVisibility(View.GONE);
                    findViewById(R.id.bom_logo).setVisibility(View.GONE);

                    upGuide.setVisibility(View.GONE);
                    mVoiceView.setVisibility(View.GONE);
                    mLanguageInfo.setVisibility(View.GONE);
                    mDialogView.rmAllViews();
                    stateFlag = Backing0;
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {


            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                Log.d(Tag, "bottom Animation,End isOpening:" + isOpening);
                if (isOpening) {
                    // Opening end: takes focus and enters Waiting. isAnimating is cleared before
                    // the next queued request is taken, so that request can start.
                    setFocus(true);
                    upGuide.setVisibility(View.INVISIBLE);
                    stateFlag = Waiting;
                    isAnimating = false;
                    getAnimationTask();
                    AnimationManage.getManage().OnEnd(animation);
                } else {
                    mBackLayout.setVisibility(View.GONE);
                    mDialogView.setVisibility(View.GONE);
                    Log.d(Tag, "wm.removeView(this);");
                    setFocus(false);
                    // From KitKat the view is detached, but only if it was attached while visible.
                    // Below KitKat it stays attached and is just hidden.
                    if (mSysVersion >= Build.VERSION_CODES.KITKAT) {
                        if (mIsVisible && mAdded) {
                            wm.removeView(MyView.this);
                            mAdded = false;
                        }
                    } else {
                        setVisibility(View.INVISIBLE);
                    }
                    Log.d(Tag, "wm.removeView(this);--end");

                    // The final reset runs 10 ms later. Until then isAnimating stays true, so
                    // requests made in the meantime, such as a delayShow from setStartPrompt, are
                    // queued and run after mIsVisible is cleared.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mIsVisible = false;
                            stateFlag = INVisible;
                            isAnimating = false;
                            getAnimationTask();
                            AnimationManage.getManage().OnEnd(animation);
                        }

                    }, 10);

                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

        });

        layoutAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();


                // Only the close uses the animated value, shrinking the bar from 185 dp to zero.
                if (!isOpening) {

                    RelativeLayout.LayoutParams lP = (RelativeLayout.LayoutParams) mBackLayout.getLayoutParams();
                    lP.height = (int) (XiriUtil.dp2px(mContext, value) * coef);
                    mBackLayout.setLayoutParams(lP);
                }
            }

        });
        return layoutAnim;
    }

    /**
     * Animates the dialog area from start to end pixels, and the voice bar layout grows with it so
     * it covers both. The duration is one millisecond per pixel, times 1.5 below 400: 0 to 200 px
     * takes 300 ms, and 0 to 600 px takes 600 ms.
     */
    private ValueAnimator getTheAnimator(final int start, final int end, final View v) {
        Log.d(Tag, "Upper animation start:" + start + "--->end:" + end);
        ValueAnimator layoutAnim = ValueAnimator.ofInt(start, end);
        long duration = Math.abs(start - end);
        if (duration < 400) {
            duration = duration * 3 / 2;
        }
        layoutAnim.setDuration(duration);
        layoutAnim.setInterpolator(new LinearInterpolator());
        layoutAnim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                Log.d(Tag, "Upper animation Start");
                upGuide.setVisibility(View.GONE);
                isAnimating = true;
                // A new item is added when the animation starts. UserItem views go in as user
                // lines and set lastAppShow; other views go in as app views.
                if (v != null) {
                    if (v instanceof UserItem) {
                        mDialogView.addUserView(v, false);
                        lastAppShow = System.currentTimeMillis();
                    } else {
                        mDialogView.addAppView(v);
                    }
                }
                // An end of zero is a collapse, and it re-enables history on DPAD_UP. Any other
                // end is a grow or a resize.
                if (end == 0) {
                    stateFlag = Backing;
                    historyShow = false;
                } else {
                    mDialogView.fullDown();
                    stateFlag = Unfolding;
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d(Tag, "Upper animation End");
                // A grow from zero that reaches the cap (screen height minus voice bar) means the
                // dialog fills the screen: Unfold2.
                if (start == 0 && end == (wmParamsMain.height - (int) (XiriUtil.dp2px(mContext, VOICE_ANIM_HEIGHT) * coef))) {

                    stateFlag = Unfold2;
                    mIsFull = true;
                    mHelpListView.setGuideFocus();
                    Log.d(Tag, "start == 0");
                } else if (end > 0) {
                    stateFlag = Unfold1;
                    mIsFull = true;
                    mHelpListView.setGuideFocus();
                    if (mHelpViewType == 0) {
                        if (v != null) {
                            if ("HelpView_1".equals(v.getTag())) {
                                mHelpViewAdded = true;
                                mDefHelpListView.setMenuDeep(1);
                            } else if ("HelpView_2".equals(v.getTag())) {
                                mHelpViewAdded = true;
                                mDefHelpListView.setMenuDeep(2);
                            } else if ("HelpView_auto".equals(v.getTag())) {
                                mHelpViewAdded = true;
                                mHelpListView.setGuideFocus();
                            }
                        }
                    } else if (mHelpViewType == 1) {
                        if (v != null && "HelpListView".equals(v.getTag())) {
                            mHelpViewAdded = true;
                        }
                        Log.d(Tag, "end > 0 " + mHelpViewAdded);
                    }
                } else {
                    // Collapsed to zero: items are removed and mHelpViewAdded is cleared, so the
                    // help menu and history can be shown again.
                    mDialogView.rmAllViews();
                    Log.d(Tag, "getTheAnimator mHelpViewAdded:" + mHelpViewAdded);
                    mHelpViewAdded = false;
                    stateFlag = Waiting;
                    mDialogView.fullDown();
                    mIsFull = false;
                }
                // isAnimating is cleared before the next request is taken so that request can
                // start, for example show() from a queued delayShow.
                isAnimating = false;
                getAnimationTask();
                AnimationManage.getManage().OnEnd(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

        });

        layoutAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                RelativeLayout.LayoutParams lP = (RelativeLayout.LayoutParams) mBackLayout.getLayoutParams();

                // The back layout height is the dialog area plus the fixed voice bar height, both
                // in pixels. A value of 300 with a 277 px bar gives 577.
                lP.height = (int) (value + XiriUtil.dp2px(mContext, VOICE_ANIM_HEIGHT) * coef);
                mBackLayout.setLayoutParams(lP);

                RelativeLayout.LayoutParams lP1 = (RelativeLayout.LayoutParams) mDialogContent.getLayoutParams();

                lP1.height = value;
                mDialogContent.setLayoutParams(lP1);
            }

        });
        return layoutAnim;
    }

    /**
     * Each call restarts long-press timing and sets VAD from the short-press setting. Resetting
     * the layout, attaching the window and queuing the open animation happen only when the overlay
     * is not already visible.
     */
    public void show() {
        Log.d(Tag, "show  stateFlag:" + stateFlag + "   mIsVisible:" + mIsVisible);
        isLong = false;
        mVoiceKeyHasUp = false;
        mHandler.postDelayed(mRunnable, LONG_TIME);
        // With the short-press setting off, VAD is turned off; otherwise it is turned on.
        if (!Constants.getShortPress(mContext)) {
            Xiri.getInstance().setVadEnable(false);
            mVadEnable = false;
        } else {
            Xiri.getInstance().setVadEnable(true);
            mVadEnable = true;
        }
        setFocus(true);
        setVisibility(View.VISIBLE);
        if (!mIsVisible) {
            Log.d("MobclickAgent", "Youmeng onResume");
            RelativeLayout.LayoutParams lP = (RelativeLayout.LayoutParams) mDialogContent.getLayoutParams();
            lP.height = 0;
            mDialogContent.setLayoutParams(lP);

            RelativeLayout.LayoutParams lP1 = (RelativeLayout.LayoutParams) mBackLayout.getLayoutParams();
            lP1.height = (int) (XiriUtil.dp2px(mContext, VOICE_ANIM_HEIGHT) * coef);
            mBackLayout.setLayoutParams(lP1);

            stateFlag = INVisible;

            mDialogView.rmAllViews();
            Log.d(Tag, "show mHelpViewAdded:" + mHelpViewAdded);
            mHelpViewAdded = false;
            Log.d(Tag, "wm.addView(this, wmParamsMain)");
            if (mSysVersion >= Build.VERSION_CODES.KITKAT) {
                // From KitKat the window is attached already focusable, because setFocus changes
                // flags only below KitKat.
                wmParamsMain.flags = windParamsFlag2;
                if (!mAdded) {
                    wm.addView(MyView.this, wmParamsMain);
                    mAdded = true;
                }
                Log.d(Tag, "wm.addView(this, wmParamsMain)---end");
            }

            mIsVisible = true;
            // Queued if a close is still running, so the open starts after the close ends.
            addAnimationTask("InOutAnimator", "true", null);
        }
    }

    /**
     * Replaces the dialog content with view. An open area is first collapsed, then the area grows
     * from zero to the view's measured height, which is kept in usrHeight for updateUsrText. A
     * null view does nothing.
     */
    public void showUserText(View view) {
        Log.d(Tag, "showUserText,stateFlag:" + stateFlag);
        if (view != null) {
            if (stateFlag == Unfold1 || stateFlag == Unfold2 || stateFlag == Unfolding) {
                addAnimationTask("DialogContent", String.valueOf(0), null);
            }
            usrHeight = getViewHeight(view);

            MyLog.logD(Tag, "usrHeight:" + usrHeight);
            addAnimationTask(String.valueOf(0), String.valueOf(usrHeight), view);

        }
    }

    private int usrHeight = -1;

    /**
     * Re-measures the shown user view. Only if its height changed does it animate the area from
     * its current height to the new one.
     */
    public void updateUsrText(View view) {
        int newheight = getViewHeight(view);
        if (newheight != usrHeight) {
            usrHeight = newheight;
            addAnimationTask("DialogContent", String.valueOf(usrHeight), null);
        }

    }

    /**
     * Dismisses the help list, then closes unless the overlay is already hidden or closing. A hide
     * during opening queues the close to run after the open.
     */
    public void hide() {
        mHelpListView.dismiss();
        Log.d(Tag, "hide  stateFlag:" + stateFlag);
        if (stateFlag != INVisible && stateFlag != Backing0) {
            _hide();
        }
    }

    /**
     * Drops focus and collapses an open dialog area first, then queues the close, so the collapse
     * finishes before the bar shrinks.
     */
    private void _hide() {
        Log.d(Tag, "_hide ,stateFlag:" + stateFlag);
        setFocus(false);
        historyShow = false;
        if (stateFlag == Unfold1 || stateFlag == Unfold2 || stateFlag == Unfolding) {
            addAnimationTask("DialogContent", String.valueOf(0), null);
        }
        addAnimationTask("InOutAnimator", "false", null);

    }


    /**
     * Appends appView: the area grows from its current height by the view's measured height,
     * capped by translate.
     */
    public void showToastView(View appView) {
        Log.d(Tag, "showToastView ,stateFlag:" + stateFlag);
        addAnimationTask("DialogContent", "DCONTADD" + getViewHeight(appView), appView);
    }


    private View errView = null;


    /**
     * Shown like an app view; the reference is kept so removeErrorView can take it out later.
     */
    public void showError(View errView) {
        Log.d(Tag, "showError ,stateFlag:" + stateFlag);
        this.errView = errView;
        addAnimationTask("DialogContent", "DCONTADD" + getViewHeight(errView), errView);
    }

    /**
     * Removes the stored error view without an animation; a second call does nothing.
     */
    public void removeErrorView() {
        Log.d(Tag, "removeErrorView ,stateFlag:" + stateFlag);
        if (errView != null) {
            mDialogView.rmErrorView(errView);
            errView = null;
        }
    }

    public void showAppView(View appView) {
        Log.d(Tag, "showAppView ,stateFlag:" + stateFlag);
        addAnimationTask("DialogContent", "DCONTADD" + getViewHeight(appView), appView);
    }

    /**
     * Unlike showAppView, this collapses an open area first. The grow reads the current height
     * when it starts, which after the collapse is zero, so the area ends at the view's height
     * alone.
     */
    public void justAppView(View appView) {
        if (stateFlag == Unfold1 || stateFlag == Unfold2 || stateFlag == Unfolding) {
            addAnimationTask("DialogContent", String.valueOf(0), null);
        }
        addAnimationTask("DialogContent", "DCONTADD" + getViewHeight(appView), appView);
    }


    /**
     * At Unfold2 (full screen) the area collapses. During Backing, every queued request, including
     * a queued close, is dropped, so the overlay stays open. During Backing0 a delayShow is
     * queued, so show() reopens the overlay once closing ends.
     */
    public void setStartPrompt() {
        Log.d(Tag, "setStartPrompt  stateFlag:" + stateFlag);
        if (stateFlag == Unfold2) {
            addAnimationTask("DialogContent", String.valueOf(0), null);
        } else if (stateFlag == Backing) {
            Log.d(Tag, "clean animCreateTask size: " + animCreateTask.size());
            animCreateTask.clear();
        } else
            if (stateFlag == Backing0) {
                addAnimationTask("delayShow", "", null);
            }
        mVoiceView.setStartPrompt();
    }

    public void setEndPrompt() {
        mVoiceView.setEndPrompt();
    }

    public void setRecording(int vol) {
        mVoiceView.setRecording(vol);
    }

    public void setRecognizing() {
        mVoiceView.setRecognizing();
    }

    public void setEndRecog() {
        mVoiceView.setEndRecog();
    }

    /**
     * Below KitKat, switches the window between focusable and non-focusable flags and applies them
     * at once. From KitKat on, or when detached, it does nothing.
     */
    public void setFocus(boolean focuse) {
        if (mAdded) {
            if (mSysVersion < Build.VERSION_CODES.KITKAT) {
                if (focuse) {
                    wmParamsMain.flags = windParamsFlag2;
                    wm.updateViewLayout(this, wmParamsMain);
                } else {
                    wmParamsMain.flags = windParamsFlag;
                    wm.updateViewLayout(this, wmParamsMain);
                }
            }
        }
    }

    /**
     * Each key-down calls doNotExit, then wantExit(15000). DOWN and RIGHT are consumed without
     * dispatch while the dialog area grows or shrinks. UP cancels recognition and may show
     * history. LEFT and BACK step back through the type 0 help menus, and BACK otherwise exits.
     * Key 1 opens a PCM log activity. A key-up of INSERT or F5 ends a voice key press when the
     * key-up check setting is on.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Xiri.getInstance().doNotExit();
            Xiri.getInstance().wantExit(15000);

            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (stateFlag == Backing || stateFlag == Unfolding) {
                    ret = true;
                } else {
                    ret = super.dispatchKeyEvent(event);
                }
                return ret;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                ret = super.dispatchKeyEvent(event);
                return ret;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                Xiri.getInstance().cancel();

                // History opens only while the area is collapsed (Waiting) or at Unfold1, and
                // never over a help menu.
                if (stateFlag == Unfold1 || stateFlag == Waiting) {
                    if (!mHelpViewAdded) {
                        showHistory();
                    }
                }
                if (stateFlag == Backing || stateFlag == Unfolding) {
                    ret = true;
                } else {
                    ret = super.dispatchKeyEvent(event);
                }
                return ret;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && mHelpViewType == 0) {
                if (mDefHelpListView.isDefaultView()) {
                    if (mHelpViewAdded && mDefHelpListView.getMenuDeep() == 2) {
                        mDefHelpListView.setMenuDeep(-1);
                        showUserText(mDefHelpListView.getHelpMenu(1));
                        return true;
                    }
                } else {
                    LinearLayout view = mDefHelpListView.getGuideView(event.getKeyCode(), null);
                    if (view != null) {
                        showUserText(view);
                    }
                }
            }

            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // While the voice view is recognizing, the time since the recognizer started is
                // recorded, only when positive.
                if (mVoiceView.getStatus() == MyAnimation.STATUS_RECOGNIZING) {
                    long endtime = System.currentTimeMillis();
                    long starttime = MSCRecognizer.mStartTime;
                    long time = endtime - starttime;
                    Log.d(TAG, "Here the statu is recoginizing and time is " + time);
                    if (time > 0) {
                        Collector.getInstance(mContext).collectorCancelEvent("" + time);
                    }
                }
                // In the type 0 menus, BACK first leaves depth 2 or a guide sub-view and is
                // consumed. Only when there is nothing to step back to does it exit.
                if (mHelpViewType == 0) {
                    if (mDefHelpListView.isDefaultView()) {
                        if (mHelpViewAdded && mDefHelpListView.getMenuDeep() == 2) {
                            mDefHelpListView.setMenuDeep(-1);
                            showUserText(mDefHelpListView.getHelpMenu(1));
                            return true;
                        } else {
                            lastAppShow = 0;
                        }
                    } else {
                        LinearLayout view = mDefHelpListView.getGuideView(event.getKeyCode(), null);
                        if (view != null) {
                            showUserText(view);
                            return true;
                        }
                    }
                }
                Xiri.getInstance().exit();
                ret = super.dispatchKeyEvent(event);
                return ret;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_1) {
                try {
                    // If the activity cannot be started, for example when it is not installed, the
                    // exception is ignored. The key is consumed either way.
                    Intent intent = new Intent("com.iflytek.settings.pcmlog.View");
                    intent.setClassName("com.iflytek.xiri.rtpcmlog", "com.iflytek.xiri.rtpcmlog.PCMActivity");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                    Xiri.getInstance().exit();
                } catch (Exception ex) {
                }
                ret = true;
                return ret;
            } else {
                ret = super.dispatchKeyEvent(event);
                return ret;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            // INSERT and F5 act as voice key releases only when Constants.getKeyUpCheck is on;
            // otherwise they are dispatched normally.
            if ((event.getKeyCode() == KeyEvent.KEYCODE_INSERT || event.getKeyCode() == KeyEvent.KEYCODE_F5) && Constants.getKeyUpCheck(mContext)) {
                keyUp();
                ret = true;
                return ret;
            } else {
                ret = super.dispatchKeyEvent(event);
                return ret;
            }
        }
        ret = super.dispatchKeyEvent(event);
        return ret;
    }

    /**
     * Shows history once per open session; historyShow is cleared by _hide and when the area
     * collapses to zero. An open area is collapsed first, then the history view is appended.
     */
    private void showHistory() {
        if (!historyShow) {
            if (stateFlag == Unfold1 || stateFlag == Unfold2 || stateFlag == Unfolding) {
                addAnimationTask("DialogContent", String.valueOf(0), null);
            }
            historyShow = true;
            showAppView(CustomSkinHistory.getInstance(mContext).getHistoryDialogs().showHistory(5));
        }
    }


    public void keyDown() {
    }

    /**
     * Decides how a voice key press ends. The long-press timer is cancelled and repeats within
     * 1000 ms are ignored. A release before LONG_TIME runs shortClick; a long press calls commit
     * unless IFLYRecognizer.mCommit is set.
     */
    public void keyUp() {
        mHandler.removeCallbacks(mRunnable);
        if (!mVoiceKeyHasUp) {
            mVoiceKeyHasUp = true;
            mHandler.removeCallbacks(mVoiceKeyReset);
            mHandler.postDelayed(mVoiceKeyReset, 1000);
            if (!isLong) {
                Log.d(Tag, "keyUp time=" + (System.currentTimeMillis() - MainView.starttime));
                shortClick();
            } else if (isLong && !IFLYRecognizer.mCommit) {
                Xiri.getInstance().commit();
            }
        }
    }

    /**
     * Behaves like shortClick with the short-press setting off, whatever the setting is: VAD off,
     * recognition cancelled, the hold-to-speak prompt if a help menu is shown, then the help menu.
     */
    public void simuShortClick() {
        MyLog.logD(Tag, "====>shortClick simuShortClick");
        Xiri.getInstance().setVadEnable(false);
        mVadEnable = false;
        Xiri.getInstance().cancel();
        mVoiceView.setEndRecog();
        if (mHelpViewAdded) {
            Xiri.getInstance().showToastText("请按住语音键说话");
            Xiri.getInstance().speak("请按住语音键说话", null);
        }
        showHelpView();
        Xiri.getInstance().doNotExit();
        Xiri.getInstance().wantExit(15000);
        MyLog.logD(Tag, "<====shortClick simuShortClick");
    }

    /**
     * With the short-press setting off, stops recognition and, if a help menu is already shown,
     * prompts by toast and speech to hold the voice key. In every case the help menu is offered,
     * followed by doNotExit and wantExit(15000).
     */
    private void shortClick() {
        if (!Constants.getShortPress(mContext)) {
            Xiri.getInstance().setVadEnable(false);
            mVadEnable = false;
            Xiri.getInstance().cancel();
            mVoiceView.setEndRecog();
            if (mHelpViewAdded) {
                Xiri.getInstance().showToastText("请按住语音键说话");
                Xiri.getInstance().speak("请按住语音键说话", null);
            }
        }
        showHelpView();
        Xiri.getInstance().doNotExit();
        Xiri.getInstance().wantExit(15000);
    }

    /**
     * Shows a help menu once per visible session. The flag is set before the menu's grow
     * animation, so repeated short presses cannot queue it twice. Which menu appears depends on
     * whether the checked package is installed.
     */
    private void showHelpView() {
        Log.d(Tag, "---->showHelpView");
        if (!mHelpViewAdded && mIsVisible) {
            mHelpViewAdded = true;
            MyLog.logD(Tag, "mHelpViewAdded:" + mHelpViewAdded);
            boolean isHaveScome = XiriUtil.apkInstalled(mContext, "com.zbmv");
            MyLog.logD(Tag, "isHaveScome:" + isHaveScome);

            // mHelpViewType is assigned after showUserText. The unfold ends asynchronously, so
            // onAnimationEnd reads the new value when it tags the help view.
            if (isHaveScome) {
                MyLog.logD(Tag, "show new mainview");
                showUserText(mHelpListView.getHelpMenu());
                mHelpViewType = 1;
            } else {
                MyLog.logD(Tag, "show old mainview");
                showUserText(mDefHelpListView.getGuideView(-1, null));
                mHelpViewType = 0;
            }
        }
    }

    /**
     * Measures v at the dialog view's exact width with unbounded height, then adds the top and
     * bottom margins when v has LinearLayout params. A view measured at 120 px with 8 px margins
     * on each side gives 136.
     */
    private int getViewHeight(View v) {
        int w = MeasureSpec.makeMeasureSpec(mDialogView.getWidth(), MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        v.measure(w, h);
        LinearLayout.LayoutParams llP = (LinearLayout.LayoutParams) v.getLayoutParams();
        return (llP != null) ? (v.getMeasuredHeight() + llP.bottomMargin + llP.topMargin) : v.getMeasuredHeight();
    }

    /**
     * by1 names the kind or the start height; by2 gives the end height or the open flag.
     * "InOutAnimator" with "true" or "false" opens or closes, "delayShow" calls show(), and
     * anything else goes through translate. While an animation runs, the request is queued
     * unchanged.
     */
    private void addAnimationTask(String by1, String by2, View v) {
        if (!isAnimating) {
            if ("InOutAnimator".equals(by1)) {
                ValueAnimator voiceAnimator = getInOutAnimator(Boolean.valueOf(by2));
                AnimationManage.getManage().startAnimation(voiceAnimator);
            } else if ("delayShow".equals(by1)) {
                show();
            } else {
                // Heights are resolved at this point, so "DialogContent" means the area's height
                // when the animation starts.
                ValueAnimator theAnima = getTheAnimator(translate(by1), translate(by2), v);
                AnimationManage.getManage().startAnimation(theAnima);
            }
        } else {
            animCreateTask.add(new CreateBy(by1, by2, v));
        }
    }

    /**
     * Takes at most one queued request per animation end; the animation it starts takes the next
     * request when it ends. A delayShow runs show() directly.
     */
    private void getAnimationTask() {
        if (animCreateTask.size() > 0) {
            CreateBy createBy = animCreateTask.poll();
            Log.d(Tag, "by1:" + createBy.by1 + "========by2:" + createBy.by2);
            if ("InOutAnimator".equals(createBy.by1)) {
                ValueAnimator voiceAnimator = getInOutAnimator(Boolean.valueOf(createBy.by2));
                AnimationManage.getManage().startAnimation(voiceAnimator);
            } else if ("delayShow".equals(createBy.by1)) {
                show();
            } else {
                ValueAnimator theAnima = getTheAnimator(translate(createBy.by1), translate(createBy.by2), createBy.view);
                AnimationManage.getManage().startAnimation(theAnima);
            }
        }
    }

    // Resolves a height spec (current height, current height plus "DCONTADD" offset, or a number),
    // capped at the space above the voice bar.
    private int translate(String s) {
        int ret;
        RelativeLayout.LayoutParams lP = (RelativeLayout.LayoutParams) mDialogContent.getLayoutParams();
        if (s.equals("DialogContent")) {
            ret = lP.height;
        } else if (s.indexOf("DCONTADD") >= 0) {
            // "DCONTADD" is 8 characters long, so the remainder is the added height. "DCONTADD120"
            // with a current height of 400 gives 520.
            ret = lP.height + Integer.valueOf(s.substring(8));
        } else {
            ret = Integer.valueOf(s);
        }
        // Cap example: a screen height of 1080 and a 300 px bar allow at most 780 pixels.
        if (ret > (wmParamsMain.height - (int) (XiriUtil.dp2px(mContext, VOICE_ANIM_HEIGHT) * coef))) {
            ret = wmParamsMain.height - (int) (XiriUtil.dp2px(mContext, VOICE_ANIM_HEIGHT) * coef);
        }
        return ret;
    }

    /**
     * Holds one queued animation request with the same arguments that addAnimationTask received.
     */
    class CreateBy {
        CreateBy(String s1, String s2, View v) {
            by1 = s1;
            by2 = s2;
            view = v;
        }

        String by1;
        String by2;
        View view;
    }


    /**
     * Returns the xiriconfig string and two spaces, then two more spaces and the versionName of
     * package com.iflytek.xiri. If that package is not found, only the string and the first two
     * spaces are returned.
     */
    public String getVersion() {
        String str = mContext.getString(R.string.xiriconfig);
        str += "  ";
        PackageManager packageManager = mContext.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(
                    "com.iflytek.xiri", 0);
            str += "  " + info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return str;
    }

    /**
     * Sets the language label that the open animation makes visible.
     */
    public void setLanguage(String lan) {
        mLanguageInfo.setText(lan);
    }

}

/*
 * Connects a client app to a voice assistant through broadcasts. The constructor registers a
 * receiver for query, speak-complete and select intents. The send methods broadcast show-text,
 * speak, toast, wait and select requests, each tagged with the current token. begin must run first
 * with the start intent, because the receiver only acts on a reply whose token is positive and
 * equals the stored one. waitSpeak and showSelect store a callback that the receiver runs when the
 * matching reply arrives. The constructor also prepares a floating text label and its window
 * layout parameters.
 */
package com.iflytek.xiri.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

public class App {
    private Context mContext;
    private WindowManager wm;
    private WindowManager.LayoutParams wmParams;
    private TextView logo;
    private Handler mhandler;

    public static final String ACTION_APP_SPEAK = "com.iflytek.vocmd.SPEAK";
    public static final String ACTION_APP_SHOWTEXT = "com.iflytek.vocmd.TEXT";
    public static final String ACTION_APP_SHOWTOAST = "com.iflytek.vocmd.TOAST";
    public static final String ACTION_APP_WAITSPEAK = "com.iflytek.vocmd.WAITSPEAK";
    public static final String ACTION_APP_CLOSE = "com.iflytek.vocmd.CLOSE";
    public static final String ACTION_APP_CLOSE_DELAY = "com.iflytek.video.vocmd.CLOSE.DELAY";

    public static final String ACTION_APP_SHOWSELECT = "com.iflytek.vocmd.SHOWSELECT";
    public static final String ACTION_ONQUERY = "com.iflytek.vaf.QUERY";
    public static final String ACTION_ONSELECT = "com.iflytek.vocmd.SELECT";
    public static final String ACTION_ONSPEAKCOMPLETE = "com.iflytek.vocmd.SPEAKCOMPLETE";

    /**
     * Negative on purpose, so every incoming reply is ignored until begin stores a positive token;
     * begin falls back to this same value when the intent has no token.
     */
    private int mTalkKey = -1234567;
    /**
     * Stays negative until showSelect copies the current token into it, so select replies are
     * dropped before any selection is shown.
     */
    private int mSelectTalkKey = -222;

    /**
     * Pending callback for the next matching speak-complete reply; it runs at most once and is
     * then cleared.
     */
    private Runnable mWaitSpeak = null;

    private SelectListener mSelectListener = null;

    public interface SelectListener {
        void onSelect(int index);
    }


    /**
     * Dispatches on the action; the query token comes from the ordered-broadcast result extras,
     * while the speak-complete token comes from the intent extras.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("VoApp ", "onReceive intent uri " + intent.toURI() + "gtalkid " + mTalkKey);
            if (intent.getAction().compareTo(ACTION_ONQUERY) == 0) {
                // getResultExtras(true) creates an empty bundle when none exists, so the token
                // lookup falls back to -1 instead of failing on null.
                Bundle result = getResultExtras(true);
                if (mTalkKey > 0 && mTalkKey == result.getInt("_token", -1)) {
                    onQueryScene(getResultExtras(true));
                }
            } else if (intent.getAction().compareTo(ACTION_ONSPEAKCOMPLETE) == 0) {
                if (mTalkKey > 0 && mTalkKey == intent.getIntExtra("_token", -1)) {
                    if (mWaitSpeak != null) {
                        mWaitSpeak.run();
                    }
                    // Cleared even when no callback was set, so a second speak-complete reply
                    // never reruns an old callback.
                    mWaitSpeak = null;
                }
            } else if (intent.getAction().compareTo(ACTION_ONSELECT) == 0) {
                // Compared with the key captured at showSelect time under the "talkKey" extra, so
                // a later begin does not redirect a pending selection; a non-numeric index is
                // logged and dropped.
                if (mSelectTalkKey > 0 && intent.getIntExtra("talkKey", -1) == mSelectTalkKey) {
                    String index = intent.getStringExtra("index");
                    if (mSelectListener != null) {
                        int selected;
                        try {
                            selected = Integer.parseInt(index);
                        } catch (NumberFormatException e) {
                            Log.d("VoApp ", "onReceive invalid select index " + index);
                            return;
                        }
                        mSelectListener.onSelect(selected);
                    }
                }
            }
        }
    };

    /**
     * Override point for subclasses, called only for a query whose token matches; the default does
     * nothing.
     */
    protected void onQueryScene(Bundle results) {

    }

    public App(Context context) {
        Log.d("App", "App");
        // The application context is used so the registered receiver and the later broadcasts do
        // not depend on the component that was passed in.
        mContext = context.getApplicationContext();
        mhandler = new Handler();

        logo = new TextView(mContext);
        IntentFilter f = new IntentFilter();
        f.addAction(ACTION_ONQUERY);
        f.addAction(ACTION_ONSPEAKCOMPLETE);
        f.addAction(ACTION_ONSELECT);
        f.setPriority(0);
        mContext.registerReceiver(mReceiver, f);

        PackageManager pm = mContext.getPackageManager();
        // The label reads the app's own name plus a suffix; if the package lookup fails, the label
        // keeps no text.
        try {
            PackageInfo pi = pm
                    .getPackageInfo(mContext.getPackageName(), 0);
            String name = pi.applicationInfo.loadLabel(pm).toString();
            logo.setText(name + "测试中...");

        } catch (PackageManager.NameNotFoundException e) {
        }

        logo.setTextSize(40);
        logo.setTextColor(Color.GREEN);
        logo.setBackgroundColor(Color.BLACK);
        // 获取WindowManager
        wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        wmParams = new WindowManager.LayoutParams();

        wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        wmParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        wmParams.y = 10;

        wmParams.x = 10;

        // 设置悬浮窗口长宽数据

        wmParams.width = (int) logo.getPaint().measureText(logo.getText().toString());

        // getTextSize returns pixels, so at a density of 1 the 40 set above gives a height of 40 +
        // 20 = 60.
        wmParams.height = (int) logo.getTextSize() + 20;

        wmParams.alpha = 0.6f;

    }

    /**
     * Sends the request without a token, so it can be called without an App instance.
     */
    public static void close(Context context) {
        Intent i = new Intent(ACTION_APP_CLOSE);
        context.sendBroadcast(i);
    }

    public static void closeDelay(Context context) {
        Intent i = new Intent(ACTION_APP_CLOSE_DELAY);
        context.sendBroadcast(i);
    }

    /**
     * 退出自动注销广播
     **/
    protected void finalize() throws Throwable {
        super.finalize();
        // Unregisters the receiver when the object is collected; the exception is swallowed
        // because unregistering a receiver that is not registered throws.
        if (mContext != null) {
            try {
                mContext.unregisterReceiver(mReceiver);
            } catch (Exception e) {

            }
        }
    }


    public void begin(Intent intent) {
        Log.d("APP", "begin ");
        // Must be called with the assistant's start intent before any other request, since every
        // outgoing broadcast carries this token.
        mTalkKey = intent.getIntExtra("_token", -1234567);
    }

    public void showText(String text, boolean speak, int icon, boolean loading) {
        Log.d("APP", "showText " + text + "mTalkKey" + mTalkKey);
        // scroll is always sent as true; the other flags come from the caller.
        Intent it = new Intent(ACTION_APP_SHOWTEXT);
        it.putExtra("_token", mTalkKey);
        it.putExtra("text", text);
        it.putExtra("scroll", true);
        it.putExtra("speak", speak);
        it.putExtra("icon", icon);
        it.putExtra("needloading", loading);
        mContext.sendBroadcast(it);
    }

    public void speakText(String text) {
        Intent it = new Intent(ACTION_APP_SPEAK);
        it.putExtra("_token", mTalkKey);
        it.putExtra("text", text);
        it.putExtra("action", "");
        mContext.sendBroadcast(it);
    }

    public void toastText(String text) {
        Log.d("APP", "toastText " + text + "mTalkKey" + mTalkKey);
        Intent it = new Intent(ACTION_APP_SHOWTOAST);
        it.putExtra("_token", mTalkKey);
        it.putExtra("text", text);
        mContext.sendBroadcast(it);
    }


    /**
     * A new call replaces any callback still waiting, and only the newest one runs.
     */
    public void waitSpeak(Runnable run) {
        Intent it = new Intent(ACTION_APP_WAITSPEAK);
        it.putExtra("_token", mTalkKey);
        mContext.sendBroadcast(it);
        mWaitSpeak = run;
    }

    public void showSelect(String title, String[] optionStr, SelectListener listener) {
        Log.d("APP", "showSelect");
        // Captures the token at this moment, so the listener answers only replies to this
        // selection.
        mSelectTalkKey = mTalkKey;
        mSelectListener = listener;
        Intent it = new Intent(ACTION_APP_SHOWSELECT);
        it.putExtra("_token", mTalkKey);
        it.putExtra("selectTitle", title);
        it.putExtra("selectResult", optionStr);
        mContext.sendBroadcast(it);
    }


}

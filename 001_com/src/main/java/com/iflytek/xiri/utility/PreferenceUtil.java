/*
 * Records voice test results in a private shared-preferences file and appends each one to a text
 * log on external storage. putStr saves the latest cost and time, keeps the last 20 cost times as
 * one comma-terminated string, and updates the total time, run count and success count. getStr and
 * getAveTime turn these values into display text. putMscTime saves per-number timings and rebuilds
 * a joined string for numbers 1 to n. getInstance returns a new object on every call, and all of
 * them share the same file.
 */
package com.iflytek.xiri.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class PreferenceUtil {
    public static final String PREFERENCE_NAME = "XIRI_TEST_PRE_NAME";

    /**
     * SharedPreferenceKey
     */
    public static final String PREFERENCE_KEY_COSTTIME = "XIRI_TEST_COST_TIME";
    public static final String PREFERENCE_KEY_LASTTIME = "XIRI_TEST_LAST_TIME";
    public static final String PREFERENCE_KEY_LASTWORD = "XIRI_TEST_LAST_WORD";
    public static final String PREFERENCE_KEY_TOTALTIME = "XIRI_TEST_TOTAL_TIME";
    public static final String PREFERENCE_KEY_TIMES = "XIRI_TEST_TIMES";
    public static final String PREFERENCE_KEY_SUC_TIMES = "XIRI_TEST_SUC_TIMES";
    public static final String PREFERENCE_KEY_NUMBER_ = "XIRI_TEST_NUMBER_";

    private DecimalFormat dformat = new DecimalFormat(".#");

    private SharedPreferences preferences = null;
    private SharedPreferences.Editor editor = null;
    public static final String PREFERENCE_FIRST_START = "first_start";
    public static final String PREFERENCE_COST_TIMES = "COST_TIME";
    /**
     * A scratch list refilled from the stored string on each putStr and getCostTimesList call;
     * getCostTimesList returns this same list, so a later call on the same instance changes what
     * an earlier caller holds.
     */
    private List<String> costTimes = new ArrayList<>();
    public static boolean isFirst = true;
    public static final String PREFERENCE_KEY_MSC_NUM_ = "XIRI_TEST_MSC_NUMBER_";
    public static final String PREFERENCE_MSC_TIME_STR = "PREFERENCE_MSC_TIME_STR";

    private Context context;

    public static PreferenceUtil getInstance(Context context) {
        return new PreferenceUtil(context);
    }


    private PreferenceUtil(Context mContext) {
        preferences = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
        context = mContext;

    }

    public void putStr(String costTime, String lastTime, String info) {
        editor.putString(PREFERENCE_KEY_COSTTIME, costTime);
        editor.putString(PREFERENCE_KEY_LASTTIME, lastTime);
        editor.putString(PREFERENCE_KEY_LASTWORD, info);

        // Stored format ends every entry with a comma, e.g. "120,95,"; dropping the last character
        // before the split gives ["120", "95"].
        String cost_recorded_times = preferences.getString(PREFERENCE_COST_TIMES, "");

        costTimes.clear();
        if (!cost_recorded_times.equals("")) {
            String[] tmp_timesStrings = cost_recorded_times.substring(0, cost_recorded_times.length() - 1).split(",");
            for (int i = 0; i < tmp_timesStrings.length; i++) {
                costTimes.add(tmp_timesStrings[i]);
            }
        }

        // 最多保留最近20次耗时
        if (costTimes.size() >= 20) {
            // Once 20 entries are stored, the oldest is removed before the new one is added, so
            // the list never grows past 20.
            costTimes.remove(0);
        }
        costTimes.add(costTime);


        String saveStrTmp = "";
        for (int i = 0; i < costTimes.size(); i++) {
            saveStrTmp += costTimes.get(i) + ",";
        }


        editor.putString(PREFERENCE_COST_TIMES, saveStrTmp);

        // A cost of zero or less is left out of the total but still counts as a run below; a
        // non-numeric costTime throws NumberFormatException before the commit.
        if (Long.parseLong(costTime) > 0) {
            long totolTime = preferences.getLong(PREFERENCE_KEY_TOTALTIME, 0);
            totolTime += Long.parseLong(costTime);
            editor.putLong(PREFERENCE_KEY_TOTALTIME, totolTime);
        }


        long times = preferences.getLong(PREFERENCE_KEY_TIMES, 0);
        times += 1;
        editor.putLong(PREFERENCE_KEY_TIMES, times);

        long successTime = preferences.getLong(PREFERENCE_KEY_SUC_TIMES, 0);
        // A run counts as a success unless info is exactly "ERROR", so null also counts.
        if (info == null) {
            successTime += 1;
            editor.putLong(PREFERENCE_KEY_SUC_TIMES, successTime);
        } else {
            if (!info.equals("ERROR")) {
                successTime += 1;
                editor.putLong(PREFERENCE_KEY_SUC_TIMES, successTime);
            }
        }
        // A single commit writes every key changed above together; the file append follows.
        editor.commit();

        writeFileSdcard(costTime, lastTime, info);
    }



    /**
     * 获取保存的结果
     */

    public List<String> getCostTimesList() {
        String cost_recorded_times = preferences.getString(PREFERENCE_COST_TIMES, "");
        costTimes.clear();
        if (!cost_recorded_times.equals("")) {
            String[] tmp_timesStrings = cost_recorded_times.substring(0, cost_recorded_times.length() - 1).split(",");
            for (int i = 0; i < tmp_timesStrings.length; i++) {
                costTimes.add(tmp_timesStrings[i]);
            }
        }
        return costTimes;

    }

    public String getStr() {
        // With nothing stored, this yields "ms" with no number and an empty time.
        String cost_time = preferences.getString(PREFERENCE_KEY_COSTTIME, "") + "ms";
        String last_time = preferences.getString(PREFERENCE_KEY_LASTTIME, "");
        return "上次耗时： " + cost_time + "\r\n上次时间： " + last_time + "\r\n";
    }

    public String getAveTime() {
        long totalTime = preferences.getLong(PREFERENCE_KEY_TOTALTIME, 0);
        // A run count of 1 and a divisor of at least 1 keep the division and ratio defined before
        // any run or success is stored. Example: total 300, successes 3, runs 4 gives 100 ms and
        // "75%".
        long times = preferences.getLong(PREFERENCE_KEY_TIMES, 1);
        long succTimes = preferences.getLong(PREFERENCE_KEY_SUC_TIMES, 0);
        long aveTime = totalTime / Math.max(succTimes, 1);

        double successPercent = ((double) succTimes / times) * 100;
        // The ".#" pattern keeps at most one decimal, e.g. 2 successes in 3 runs give 66.666…
        // formatted as "66.7".
        String successRate = dformat.format(successPercent);
        return "平均时间： " + aveTime + "ms\r\n成功率： " + successRate + "%\r\n";
    }


    public static final String XIRI_LOG_FILENAME = "/mnt/sdcard/xiritest.log";

    /**
     * 将本次测试结果追加写入日志文件
     */
    private void writeFileSdcard(String costTime, String lastTime, String info) {
        // Builds one starred block per result; a null info is written as the text "null".
        StringBuilder strTmp = new StringBuilder("");
        strTmp.append("*************************************************\r\n");
        strTmp.append("耗时： ");
        strTmp.append(costTime);
        strTmp.append("\r\n");
        strTmp.append("上次时间： ");
        strTmp.append(lastTime);
        strTmp.append("\r\n");
        strTmp.append("内容： \r\n");
        strTmp.append(info);
        strTmp.append("\r\n");

        // Any failure, such as missing storage, is dropped, so the result still lives in the
        // preferences.
        try {
            FileOutputStream fout = new FileOutputStream(XIRI_LOG_FILENAME, true);
            byte[] bytes = strTmp.toString().getBytes();

            try {
                fout.write(bytes);
            } finally {
                // Closing in finally releases the stream even when the write throws.
                fout.close();
            }
        } catch (Exception e) {

        }
    }

    public void putNumber(int aimNumber) {
        editor.putInt(PREFERENCE_KEY_NUMBER_, aimNumber);
        editor.commit();
    }

    public int getNumber() {
        // Returns -2 when no number has been stored.
        return preferences.getInt(PREFERENCE_KEY_NUMBER_, -2);
    }

    public void putMscTime(String time, int number) {
        editor.putString(PREFERENCE_KEY_MSC_NUM_ + number, time);
        // Committing first lets the loop below read the new value back. Example: number 3 with
        // times "10" at 1 and "30" at 3 gives "10,,30,", and a number below 1 gives "".
        editor.commit();
        String tmp = "";
        for (int i = 1; i <= number; i++) {
            tmp += preferences.getString(PREFERENCE_KEY_MSC_NUM_ + i, "") + ",";
        }
        editor.putString(PREFERENCE_MSC_TIME_STR, tmp);
        editor.commit();
    }

    public String getMSCTimeStr() {
        return preferences.getString(PREFERENCE_MSC_TIME_STR, "") ;
    }

    public String getMscTime(int number) {
        return preferences.getString(PREFERENCE_KEY_MSC_NUM_ + number, "");
    }
}

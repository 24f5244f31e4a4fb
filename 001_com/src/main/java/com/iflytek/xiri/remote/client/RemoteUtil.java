/*
 * Static helpers for the remote client. They run an adb install of a file against the local device
 * in the background, gather launcher app details into TransData, and render a Drawable as a PNG
 * stream. They also frame messages with a 4-byte big-endian length: intToByteArray builds the same
 * prefix that readOneData parses with unsigned4BytesToInt.
 */
package com.iflytek.xiri.remote.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.iflytek.xiri.Utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RemoteUtil {

    public static void InstallApp(final String file) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try{
                Log.e("down", "===>adbInstall");
                ArrayList<String[]> cmdList = new ArrayList<String[]>();
                String[] strCmd1 = { "adb", "connect", "127.0.0.1" };
                                String[] strCmd2 = { "adb", "-s", "127.0.0.1:5555", "install", file };

                cmdList.add(strCmd1);
                cmdList.add(strCmd2);

                for (int i = 0; i < cmdList.size(); i++) {
                    String[] cmdStr = cmdList.get(i);
                    ProcessBuilder processBuilder = new ProcessBuilder(cmdStr);
                    Process pro = null;
                    InputStream is = null;
                    InputStream es = null;
                    try {
                        // 先读错误流，再读标准输出，结果合并到同一缓冲区
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        pro = processBuilder.start();

                        es = pro.getErrorStream();
                        byte[] buff = new byte[1024];
                        int len = -1;
                        while ((len = es.read(buff)) != -1) {
                            baos.write(buff, 0, len);
                        }
                        is = pro.getInputStream();
                        while ((len = is.read(buff)) != -1) {
                            baos.write(buff, 0, len);
                        }
                        baos.flush();
                        byte[] data = baos.toByteArray();
                        String results = new String(data);

                        Log.v("down", "results:" + results);

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    } finally {
                        try {
                            if (es != null)
                                es.close();
                            if (is != null)
                                is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The process is destroyed in finally, so it is released even when reading
                        // its output throws.
                        if (pro != null)
                            pro.destroy();
                    }
                }
                Log.e("down", "adbInstal===>");

            }catch(Throwable t)
            {
                throw t;
            }
            }
        }).start();
    }

    /**
     * Builds one TransData per launcher activity without removing duplicates, so an app with two
     * launcher entries appears twice. appName and appLabel hold the same loaded label, and
     * activityName is the ApplicationInfo name field rather than an activity name.
     */
    public static List<TransData> getInstallAppInfo(Context context) {
        PackageManager pkgmanager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> ra = pkgmanager.queryIntentActivities(intent, 0);
        List<ActivityInfo> packages = new ArrayList<ActivityInfo>();
        for (int i = 0; i < ra.size(); i++) {
            packages.add(ra.get(i).activityInfo);
        }

        List<TransData> appDatas = new ArrayList<TransData>();
        for (int i = 0; i < packages.size(); i++) {
            ActivityInfo activityInfo = packages.get(i);
            String appName = activityInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
            String activityName = activityInfo.applicationInfo.name;
            String pkgName = activityInfo.applicationInfo.packageName;
            String appLabel = activityInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
            Drawable icon = activityInfo.applicationInfo.loadIcon(context.getPackageManager());
            TransData data = new TransData();
            data.setAppName(appName);
            data.setActivityName(activityName);
            data.setAppLabel(appLabel);
            data.setDrawable(icon);
            data.setPkgName(pkgName);
            appDatas.add(data);
        }
        return appDatas;
    }

    /**
     * Draws the Drawable at its intrinsic size onto a bitmap, using ARGB_8888 unless it is opaque,
     * in which case RGB_565 is used. The bitmap is encoded as PNG, which is lossless, so the
     * quality value of 100 has no effect.
     */
    public static InputStream toStream(Drawable d) {
        Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), d.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        d.draw(canvas);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }

    // 读取一条数据：4字节大端长度，后跟该长度的内容
    public static String readOneData(InputStream in) throws IOException {
        // Returns "" when the stream ends inside the header or the body, or when the length is
        // negative. A caller therefore cannot tell these cases from a real empty message.
        byte[] lengthBuff = new byte[4];
        int lengthCount = 0;
        while (lengthCount != 4) {
            int rn = in.read(lengthBuff, lengthCount, 4 - lengthCount);
            if (rn == -1)
                return "";
            lengthCount += rn;
        }
        // A header of 00 00 00 05 gives length 5. Values of 2^31 or more turn negative in the int
        // cast and end up as "".
        int length = (int) unsigned4BytesToInt(lengthBuff, 0);
        Utility.LOG("CommunicationUnit", "readOneData lenth:" + length);
        if (length < 0)
            return "";
        // 内容按实际收到的字节累积，不按对方声明的长度预先分配
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The buffer is capped at 1024 bytes, so a 3000-byte body is read in pieces of at most
        // 1024, 1024 and 952 bytes.
        lengthBuff = new byte[Math.min(length, 1024)];
        int readCount = 0;
        while (readCount != length) {
            int rn = in.read(lengthBuff, 0, Math.min(lengthBuff.length, length - readCount));
            if (rn == -1)
                return "";
            data.write(lengthBuff, 0, rn);
            readCount += rn;
        }
        // The body is decoded with the platform default charset.
        return new String(data.toByteArray());

    }

    /**
     * Reads four bytes at pos in big-endian order. Masking with 0xFF stops sign extension, so the
     * result lies in 0 to 2^32-1: bytes FF 00 00 01 give 4278190081. Four bytes must exist from
     * pos onward.
     */
    public static long unsigned4BytesToInt(byte[] buf, int pos) {
        int firstByte = 0;
        int secondByte = 0;
        int thirdByte = 0;
        int fourthByte = 0;
        int index = pos;
        firstByte = (0x000000FF & buf[index]);
        secondByte = (0x000000FF & buf[index + 1]);
        thirdByte = (0x000000FF & buf[index + 2]);
        fourthByte = (0x000000FF & buf[index + 3]);
        index = index + 4;
        return ((long) (firstByte << 24 | secondByte << 16 | thirdByte << 8 | fourthByte)) & 0xFFFFFFFFL;
    }

    /**
     * Writes s in big-endian order, highest byte first: for example, 258 becomes 00 00 01 02,
     * which unsigned4BytesToInt reads back as 258.
     */
    public static byte[] intToByteArray(int s) {
        byte[] targets = new byte[4];

        for (int i = 0; i < 4; i++) {
            int offset = (targets.length - 1 - i) * 8;
            targets[i] = (byte) ((s >>> offset) & 0xff);
        }

        return targets;
    }

}

/*
 * Serves JSON commands from an HTTP request to download, track, install and launch apps, and to
 * list installed launcher apps. executeRequest parses the command and creates or reuses one
 * AppTask per package in mTaskMap. It then posts START_DOWNLOAD_APP to a Handler on the main
 * looper, so all task scheduling runs on the main thread. At most mTaskMaxCount downloads run at
 * once; any extra task waits in mWaitTaskList and starts when a finished or failed download frees
 * a slot. Progress and install status are read from task fields and written back as JSON through
 * sendInfo.
 */
package com.iflytek.xiri.remote.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.iflytek.xiri.utility.MyLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteRecommend {
	private Context mContext = null;
	private static RemoteRecommend mRemoteRecommend = null;
	private final int START_DOWNLOAD_APP = 0x00010001;
	private final int DOWNLOAD_FINISHED = 0x00010002;
	private final int DOWNLOAD_EXCEPTION = 0x00010003;
	private final int INSTALL_TIPS = 0x00010004;
	private final int INSTALL_OK = 0x00000005;
	private Handler mHander = null;
	private HashMap<String, AppTask> mTaskMap = null;
	private ArrayList<AppTask> mWaitTaskList = null;
	/**
	 * mTaskCount counts downloads started and not yet reported finished or failed. Only
	 * handleMessage changes it, so it is only touched on the main thread.
	 */
	private int mTaskMaxCount = 2;
	private int mTaskCount = 0;

	public RemoteRecommend(Context context) {
		mContext = context;
		mTaskMap = new HashMap<String, AppTask>();
		mWaitTaskList = new ArrayList<AppTask>();
		mHander = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				int what = msg.what;
				switch (what) {
				case START_DOWNLOAD_APP: {
					String packageName = (String) msg.obj;
					// Unknown package names are ignored, and a task already marked started is
					// neither restarted nor queued again.
					if (mTaskMap.containsKey(packageName)) {
						AppTask task = mTaskMap.get(packageName);
						if (!task.mIsStart) {
							if (mTaskCount < mTaskMaxCount) {
								task.init();
								MyLog.logD("RECOMMEND", "mTaskCount < mTaskMaxCount:startdownload");
								task.startDownload();
								mTaskCount++;// 统计正在进行下载任务数
							} else {
								MyLog.logD("RECOMMEND", "mTaskCount:" + mTaskCount + "mTaskMaxCount:" + mTaskMaxCount);
								// The wait list is first in, first out: with two downloads
								// running, a third request lands at index 0 and is the next one
								// started.
								mWaitTaskList.add(task);// 当正在下载的任务达到mTaskMaxCount时，则将任务加入到队列中
							}
						} else {
							MyLog.logD("RECOMMEND", "task:" + packageName + "is starting");
						}
					}
				}
					break;
				case DOWNLOAD_FINISHED: {
					// The count drops before the next waiting task is pulled, so with a full queue
					// it goes 2 → 1 → 2 and never exceeds the limit.
					mTaskCount--;// 每当完成一个任务，需将任务数减一
					String packageName = (String) msg.obj;
					if (mTaskMap.containsKey(packageName)) {
						AppTask task = mTaskMap.get(packageName);
						// The package name in msg.obj selects the task, and its mFilePath is
						// handed to the task's install call.
						task.InstallApp(mContext, task.mFilePath);
						if (mWaitTaskList.contains(task)) {// 开始安装后，将任务从等待队列中删除
							mWaitTaskList.remove(task);
						}
					}
					if (mWaitTaskList != null && mWaitTaskList.size() > 0) {
						AppTask appTask = mWaitTaskList.remove(0);
						MyLog.logD("RECOMMEND", "DOWNLOAD_FINISHED:从等待队列中拉一个出来下载");
						appTask.startDownload();
						mTaskCount++;
					}
				}
					break;
				case DOWNLOAD_EXCEPTION:
				{
					// This message needs no package name; it only frees a slot and promotes the
					// oldest waiting task.
					mTaskCount--;// 每当完成一个任务，需将任务数减一
					if (mWaitTaskList != null && mWaitTaskList.size() > 0) {
						AppTask appTask = mWaitTaskList.remove(0);
						MyLog.logD("RECOMMEND", "DOWNLOAD_EXCEPTION:从等待队列中拉一个出来下载");
						appTask.startDownload();
						mTaskCount++;
					}
				}
				break;
				case INSTALL_TIPS: {
					String intallPath = (String) msg.obj;
					// For this message, msg.obj carries a file path rather than a package name.
					installApk(intallPath, mContext);
				}
					break;
				}
			}
		};
	}

	/**
	 * The first caller's context is kept for the life of the instance; contexts passed on later
	 * calls are ignored.
	 */
	public static RemoteRecommend getInstance(Context context) {
		if (mRemoteRecommend == null) {
			mRemoteRecommend = new RemoteRecommend(context);
		}
		return mRemoteRecommend;
	}
    /**
     * Shared state for getInstallAppInfo, which resets it at the start of every listing.
     */
    private static String lastPkgName = "";
	/**
	 * Takes a JSON command with "cmd" and an optional "packagename" (default ""). It returns true
	 * when the command was handled, and false for an unknown cmd, a query_progress on an unknown
	 * package, or any exception, such as a missing "cmd" or "downloadurl".
	 */
	public boolean executeRequest(String action, HttpServletResponse response) {
		try {
			JSONObject json = new JSONObject(action);
			String cmd = json.getString("cmd");
			String packageName = "";
			if (json.has("packagename")) {
				packageName = json.getString("packagename");
			}
			if (cmd.equals("start_download")) {// 开始下载
				MyLog.logD("RECOMMEND", "cmd is start_download");
				String downloadUrl = json.getString("downloadurl");
				MyLog.logD("RECOMMEND", "download url:" + downloadUrl);
				AppTask appTask = null;
				// A repeated request reuses the task and replaces its URL. Clearing mInstallStatus
				// keeps install_status from reporting the previous run.
				if (!mTaskMap.containsKey(packageName)) {
					// 存在着第一次进入mTaskMap不存在，而第二次mTaskMap存在的情况，所以需要在这里进行初始化操作
					appTask = new AppTask(mHander, mContext);
					appTask.mDownloadUrl = downloadUrl;
					appTask.mPackageName = packageName;
					mTaskMap.put(appTask.mPackageName, appTask);
				} else {
					appTask = mTaskMap.get(packageName);
					appTask.mDownloadUrl = downloadUrl;
					appTask.mInstallStatus = "";
				}
				// The real start is deferred to the handler, so this returns true before any
				// download begins.
				Message msg = Message.obtain();
				msg.what = START_DOWNLOAD_APP;
				msg.obj = appTask.mPackageName;
				mHander.sendMessage(msg);

				return true;
			} else if (cmd.equals("query_progress")) {// 查询下载进度
				MyLog.logD("RECOMMEND", "cmd is query_progress");
				MyLog.logD("RECOMMEND", "query_progress packagename is:" + packageName);
				if (mTaskMap.containsKey(packageName)) {
					AppTask task = mTaskMap.get(packageName);
					float progress = task.mDownloadSize / task.mFileSize;
					JSONObject replyObject = new JSONObject();
					try {
						replyObject.put("type", "download_progress");
						replyObject.put("value", progress);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					sendInfo(response, replyObject.toString());
					return true;
				} else {
					return false;
				}
			} else if (cmd.equals("install_status")) {// 查询安装结果
				// An unknown package still returns true, but nothing is written to the response.
				if (mTaskMap.containsKey(packageName)) {
					AppTask task = mTaskMap.get(packageName);
					JSONObject replyObject = new JSONObject();
					try {
						replyObject.put("type", "install_status");
						replyObject.put("value", task.mInstallStatus);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					MyLog.logD("RECOMMEND", "replyObject:" + replyObject.toString());
					sendInfo(response, replyObject.toString());
				}
				return true;
			} else if (cmd.equals("app_list")) {// 安装列表
				processInstallList(mContext, response);
				return true;
			} else if(cmd.equals("open_app")) { // 打开应用
			    // optString gives "" when the key is absent, and in that case nothing is launched.
			    String pkgName = json.optString("packagename");
			    if(!"".equals(pkgName)) {
			        PackageManager pm = mContext.getPackageManager();
			        Intent launchIntent = pm.getLaunchIntentForPackage(pkgName);
			        mContext.startActivity(launchIntent);
			    }
			    return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Sends status 200, fixed headers and the body encoded with the platform default charset, then
	 * closes the stream; a write failure is only logged.
	 */
	private void sendInfo(HttpServletResponse response, String send) {
		response.setStatus(HttpServletResponse.SC_OK);
		response.addHeader("Connection", "close");
		response.addHeader("Server", "Apache/1.2.6");
		response.addHeader("Access-Control-Allow-Origin", "*");
		response.addHeader("Content-Type", "text/html");
		MyLog.logD("RECOMMEND", "sendInfo:" + send);
		try {
			OutputStream os = response.getOutputStream();
			os.write(send.getBytes());
			os.flush();
			os.close();
		} catch (IOException e) {
			MyLog.logD("RECOMMEND", "sendInfo exception:" + e.getMessage());
			e.printStackTrace();
		}
	}

	private void processInstallList(Context context, HttpServletResponse socket) {
		List<AppObject> appList = getInstallAppInfo(context);
		if (appList != null) {
			JSONObject replyObject = new JSONObject();
			try {
				// If building the JSON throws, nothing is sent at all.
				replyObject.put("type", "app_list");
				JSONArray array = new JSONArray();
				for (int i = 0; i < appList.size(); i++) {
					AppObject appObject = appList.get(i);
					JSONObject object = new JSONObject();
					object.put("packagename", appObject.packagename);
					object.put("versioncode", appObject.versioncode);
					array.put(object);
				}
				replyObject.put("list", array);
				sendInfo(socket, replyObject.toString());
			} catch (JSONException e) {
			}

		}
	}

	private List<AppObject> getInstallAppInfo(Context context) {
		PackageManager pkgmanager = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> ra = pkgmanager.queryIntentActivities(intent, 0);
        List<ActivityInfo> packages = new ArrayList<ActivityInfo>();
        for (int i = 0; i < ra.size(); i++) {
            ResolveInfo ri = ra.get(i);
            packages.add(ri.activityInfo);
        }

		List<AppObject> appDatas = new ArrayList<AppObject>();
		// Without this reset, the last package of the previous listing would suppress the first
		// entry of this one.
		lastPkgName = "";
		for (int i = 0; i < packages.size(); i++) {
			ActivityInfo activityInfo = packages.get(i);
			String pkgName = activityInfo.applicationInfo.packageName;
			  try {
                    PackageInfo info = pkgmanager.getPackageInfo(pkgName, 0);
                    // 跳过与上一个相同的包名（同一应用的多个启动入口）
                    if("".equals(lastPkgName) || !lastPkgName.equals(pkgName)) {
                    	lastPkgName = pkgName;
                        AppObject data = new AppObject();
                        data.packagename = info.packageName;
                        data.versioncode = info.versionCode;
                        appDatas.add(data);
                    }
                    
                } catch (PackageManager.NameNotFoundException e) {
                }
		}
		return appDatas;
	}

	/**
	 * Returns silently when the file is missing. NEW_TASK is set because the context passed in
	 * need not be an Activity.
	 */
	private void installApk(String name, Context context) {
		File apkfile = new File(name);
		if (!apkfile.exists()) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(apkfile.getAbsolutePath())), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

}

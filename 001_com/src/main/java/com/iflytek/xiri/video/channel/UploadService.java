/*
 * Queues word lists received by intent and uploads them one at a time through the speech library's
 * DataUploader. onStart turns channel and contact intents into UploadItems, appends each unless an
 * equal one is already queued, and posts MSG_PROCESSUPLOAD to gHandler. While no uploader exists,
 * the handler logs in first; otherwise it polls the head item and starts its upload. mIsUploading
 * stays set until the login or upload callback ends, so only one of them runs at a time. Each
 * onEnd clears the flag and posts the next message, which is how the queue drains; failed uploads
 * go back to the tail with a refreshed retry time.
 */
package com.iflytek.xiri.video.channel;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.iflytek.speech.DataUploader;
import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SpeechListener;
import com.iflytek.speech.SpeechUser;
import com.iflytek.xiri.Constants;
import com.iflytek.xiri.httprequest.IntranetDNSCache;
import com.iflytek.xiri.utility.MyLog;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class UploadService extends Service {
	private static String TAG = UploadService.class.getSimpleName();
	
	private static final int MSG_PROCESSUPLOAD = 1;

	/**
	 * Null until a login succeeds; while null, handleMessage calls _login instead of uploading.
	 */
	private DataUploader mUploader = null;
	
	/**
	 * Appended at the tail by onStart and by failed uploads, and taken from the head by
	 * handleMessage.
	 */
	private Queue<UploadItem> mUploadTaskQueue = new LinkedList<UploadItem>();
	
	/**
	 * Set by handleMessage before a login or upload starts and cleared only in the matching onEnd;
	 * while true, MSG_PROCESSUPLOAD messages are dropped.
	 */
	private boolean mIsUploading = false;
	
	
	/**
	 * Builds the comma-separated init parameters and logs in. With no cached IP and a device ID of
	 * X, the result is REC_INIT_PARA followed by ",dvc=X,uuid=X,auth_id=X", plus
	 * ",caller.appid=..." when a caller appid is set.
	 */
	private void _login() {
		String initPara = Constants.REC_INIT_PARA;
		MyLog.logD(TAG,"initPara before get from hal para="+initPara);
		try {
			URL url = new URL("http://tv.openspeech.cn/index.htm");
			String ip = IntranetDNSCache.getInstance(this).getIP(url);
			MyLog.logD(TAG,"initPara before get from hal para2="+initPara);
			// A resolved IP replaces the whole default string with a server_url of that IP and
			// port; a null or empty IP keeps Constants.REC_INIT_PARA.
			if(ip!=null&&!"".equals(ip)){
				initPara = "server_url=http://"+ ip +":"+
						IntranetDNSCache.getInstance(this).getPort(url)+
								"/index.htm,appid=YOUR_APP_ID,output=1,cfg_file=/mnt/sda/sda1/msc.cfg";
			}
		} catch (MalformedURLException e1){
			e1.printStackTrace();
		}
		MyLog.logD(TAG,"initPara after get from hal ="+initPara);
		if(Constants.getDvcID(this)!=null&&!"".equals(Constants.getDvcID(this))){
			initPara = initPara+",dvc="+Constants.getDvcID(this);
			initPara = initPara+",uuid="+Constants.getDvcID(this);
			initPara = initPara+",auth_id="+Constants.getDvcID(this);
			MyLog.logD(TAG,"initPara="+initPara);
		}
		if(!TextUtils.isEmpty(Constants.getCallerAppid(this))){
			initPara = initPara+",caller.appid="+Constants.getCallerAppid(this);
		}		
		// The result arrives only in onEnd, and mIsUploading stays true until then.
		SpeechUser.getUser().login(getApplicationContext(), null, null, initPara, new SpeechListener() {
			@Override
			public void onEvent(int arg0, Bundle arg1) {
			}
			@Override
			public void onEnd(SpeechError err) {
				MyLog.logD(TAG, "login onEnd");
				// Cleared before posting, so the next handleMessage does not treat the service as
				// busy.
				mIsUploading = false;
				if(null == err){
					mUploader = new DataUploader();//登陆成功获取数据上传器
					gHandler.sendEmptyMessage(MSG_PROCESSUPLOAD);
				}else{
					// mUploader stays null, so the retry 60 000 ms later logs in again rather than
					// uploading.
					gHandler.sendEmptyMessageDelayed(MSG_PROCESSUPLOAD, 60 * 1000);
				}
			}
			@Override
			public void onData(byte[] arg0) {
			}
		});		
	}
	
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {		
		MyLog.logD(TAG,"onCreate");
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	
	@Override
	public void onStart(Intent intent, int startId) {

		if(intent != null){
			if("com.iflytek.xiri.tvchannel.UPLOAD".equals(intent.getAction()))
			{
				MyLog.logD(TAG,"intent.getAction():"+intent.getAction());
				// This action is handed to UploadChannelManager and does not touch the upload
				// queue.
				UploadChannelManager uploadManager = new UploadChannelManager(UploadService.this);
				uploadManager.updateChannelList(this,intent);
			}else if("com.iflytek.xiri.tvchannel.UPDATE".equals(intent.getAction())){   //接受到新增台标，上传到MSC，同时新增hal默认lexion
				MyLog.logD(TAG,"intent.getAction():"+intent.getAction());
				ArrayList<String> tvchannels = intent.getStringArrayListExtra("channels");
				// Only a non-empty list is forwarded to the ADDLEXION service, under the name
				// "channel".
				if(tvchannels != null && tvchannels.size()>0){
					Intent addIntent = new Intent("com.iflytek.xiri.asr.ADDLEXION");  
					addIntent.putStringArrayListExtra("channels", tvchannels);
					addIntent.putExtra("name", "channel");
					UploadService.this.startService(addIntent);
				}
                // When an "mscchannels" extra is present, it replaces the list uploaded here, so
                // the local lexicon and the uploaded list can differ.
                if(intent.getStringArrayListExtra("mscchannels")!=null){
                	tvchannels = intent.getStringArrayListExtra("mscchannels");
                }
				UploadItem uploadItem = UploadItem.CreateUpladItem(tvchannels, UploadItem.TYPE_CHANNEL,this);
				// Duplicate detection rests on UploadItem's equals; an equal pending item is not
				// queued twice.
				if (!mUploadTaskQueue.contains(uploadItem)) {
					mUploadTaskQueue.add(uploadItem);					
				}	
				// If a login or upload is in progress, this message is dropped, and that call's
				// onEnd resumes the queue.
				gHandler.sendEmptyMessage(MSG_PROCESSUPLOAD);
			}else if("com.iflytek.xiri.contact.UPDATE".equals(intent.getAction())){   //接受到联系人，自动上传到MSC
				MyLog.logD(TAG,"intent.getAction():"+intent.getAction());
				
				ArrayList<String> perpareToUpload = intent.getStringArrayListExtra("contacts");
				UploadItem uploadItem = UploadItem.CreateUpladItem(perpareToUpload, UploadItem.TYPE_CONTACT,this);
				if (!mUploadTaskQueue.contains(uploadItem)) {
					mUploadTaskQueue.add(uploadItem);					
				}	
				gHandler.sendEmptyMessage(MSG_PROCESSUPLOAD);
			}
		}
	}

	
	
	
	
	/**
	 * Bound to one UploadItem so that a failed upload can put that same item back on the queue.
	 */
	class MySpeechListner implements SpeechListener {

		private UploadItem mItem;

		public MySpeechListner(UploadItem item) {
			mItem = item;
		}
		
		@Override
		public void onEvent(int arg0, Bundle arg1) {
		}

		@Override
		public void onData(byte[] arg0) {
			
		}

		@Override
		public void onEnd(SpeechError err) {
			mIsUploading = false;
			if (null != err) {
				MyLog.logD(TAG, "uploadListener------onEnd------------fail:"+ err.toString());
				// Items flagged "tvword" record the outcome under ChannellistManager's
				// upload-status key in shared preferences.
				if (mItem.getMscFlag().equals("tvword")) {
					SharedPreferences channelUploadStatus = UploadService.this.getSharedPreferences(ChannellistManager.UPLOAD_FLAG_SP, MODE_PRIVATE);
					channelUploadStatus.edit().putString(ChannellistManager.UPLOAD_STATUS, ChannellistManager.UPLOAD_FAILED).commit();
				}

				// The failed item gets a new retry time and goes to the tail, behind any items
				// already waiting.
				mItem.refreshuNextUploadTime();
				mUploadTaskQueue.add(mItem);
				
				// The head item's getNextUploadTime is passed as a delay in milliseconds; when the
				// failed item is the only one queued, it sets its own retry delay.
				UploadItem item = mUploadTaskQueue.peek();
				if (item != null) {
					gHandler.sendEmptyMessageDelayed(MSG_PROCESSUPLOAD, item.getNextUploadTime());
				}
			} else {
				MyLog.logD(TAG, "uploadListener------onEnd------------ok!");
				mItem.storeSuccess();
				if (mItem.getMscFlag()
						.equals("tvword")) {
					SharedPreferences channelUploadStatus = UploadService.this
							.getSharedPreferences(ChannellistManager.UPLOAD_FLAG_SP, MODE_PRIVATE);
					channelUploadStatus.edit()
							.putString(ChannellistManager.UPLOAD_STATUS,
									ChannellistManager.UPLOAD_SUCCESS).commit();
				}
				
				// With an empty queue nothing is posted, and processing waits for the next
				// onStart.
				UploadItem item = mUploadTaskQueue.peek();
				if (item != null) {
					gHandler.sendEmptyMessageDelayed(MSG_PROCESSUPLOAD, item.getNextUploadTime());
				}
			}
		}
		
	}
	
	/**
	 * Created with the no-arg constructor, so it runs on the looper of the thread that constructs
	 * the service.
	 */
	private Handler gHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case MSG_PROCESSUPLOAD:
				// Clears every other pending or delayed trigger, so a retry scheduled earlier does
				// not fire again after this one.
				gHandler.removeMessages(MSG_PROCESSUPLOAD);
				if (mIsUploading) {
					break;
				}
				
				mIsUploading = true;
				if(mUploader == null){
					_login();
					break;
				}
				
				// An uploader that is no longer available leads to a fresh login, whose successful
				// onEnd creates a new one.
				if (mUploader != null && mUploader.isAvaible()) {
					UploadItem item = mUploadTaskQueue.poll();
					// Decoded only for logging; an encoding error leaves it empty, and the raw
					// bytes are still uploaded.
					String uploadData="";
					try {
						uploadData=new String(item.getData(),"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					MyLog.logD(TAG, "upload datas:"+uploadData);
					MyLog.logD(TAG, "item.getMscFlag():"+item.getMscFlag());
					MyLog.logD(TAG, "item.getInitPara():"+item.getInitPara());
					// The result arrives in MySpeechListner.onEnd, which clears mIsUploading and
					// schedules the next item.
					mUploader.uploadData(getApplicationContext(), new MySpeechListner(item), item.getMscFlag(), item.getInitPara(), item.getData());
				} else {
					// The login has lapsed: log in again, and its onEnd takes the queue up again.
					_login();
				}
				break;

			default:
				break;
			}
		}
	};
}

/*
 * Base class for asynchronous sockets that run I/O on a NioDev and report completions on the
 * thread that created the socket. The device calls mNioDevListener when an operation finishes.
 * That listener wraps the op code and result in a message for ThreadSwitchHandler, which runs on
 * the creating thread's looper and passes them to the subclass's onNioOpComplete_userThread.
 * Public operations assert that they run on that thread, and closeObj drops both the device and
 * any completions still queued.
 */
package com.yunos.tv.lib.ali_tvsharelib.all.nioasynsock;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.yunos.tv.lib.ali_tvsharelib.all.utils.AssertEx;
import com.yunos.tv.lib.ali_tvsharelib.all.utils.LogEx;

import java.io.IOException;

abstract class AsynSockBase {

	/**
	 * Holds the socket explicitly; a completion handled after closeObj, when mDev is null, is
	 * logged and ignored.
	 */
	private static class ThreadSwitchHandler extends Handler {

		private AsynSockBase mThis;

		public ThreadSwitchHandler(AsynSockBase bThis) {
			super();
			this.mThis = bThis;
		}

		@Override
		public void handleMessage(Message msg) {
			AssertEx.logic(THREAD_SWITCH_MSG_WHAT == msg.what);
			super.handleMessage(msg);

			if (null == mThis.mDev) {

				LogEx.w(mThis.tag(), "the socket has been closed");
				return;
			}

			NioThreadSwitchItem itm = (NioThreadSwitchItem) msg.obj;
			mThis.onNioOpComplete_userThread(itm.mOp, itm.mNor);
		}
	}

	private static final int THREAD_SWITCH_MSG_WHAT = 1;

	private ThreadSwitchHandler mThreadSwitchHandler;

	private long mUserThreadId;
	private NioDev mDev;

	/**
	 * Does not touch socket state; it only posts the result to the creating thread.
	 */
	private NioDev.INioDevListener mNioDevListener = new NioDev.INioDevListener() {

		@Override
		public void onNioOpComplete_nioThread(int op, NioOpRet nor) {

			NioThreadSwitchItem itm = new NioThreadSwitchItem();
			itm.mOp = op;
			itm.mNor = nor;
			Message msg = mThreadSwitchHandler.obtainMessage(
					THREAD_SWITCH_MSG_WHAT, itm);
			mThreadSwitchHandler.sendMessage(msg);
		}
	};

	AsynSockBase(NioDev dev) {
		mThreadSwitchHandler = new ThreadSwitchHandler(this);
		AsynSockBase_constructor(dev);
	}

	/**
	 * The abstract createNioDev runs here, before subclass field initializers, so implementations
	 * must not rely on subclass fields.
	 */
	AsynSockBase() throws IOException {
		mThreadSwitchHandler = new ThreadSwitchHandler(this);
		AsynSockBase_constructor(createNioDev());
	}

	private void AsynSockBase_constructor(NioDev dev) {

		AssertEx.logic(dev != null);
		mDev = dev;
		mDev.setNioDevListener(mNioDevListener);
		mDev.associateToMgr();

		initThreadInfo();
	}

	/**
	 * A socket created on a thread without a looper fails this assertion; the recorded id is what
	 * getUserThreadId returns.
	 */
	private void initThreadInfo() {

		Looper current_thread_loop = Looper.myLooper();
		if (null != current_thread_loop) {
			mUserThreadId = current_thread_loop.getThread().getId();
		} else {
			AssertEx.logic(
					"asyn socket should only be created in a looped thread",
					false);
		}
	}

	private String tag() {
		return LogEx.tag(this);
	}

	/**
	 * After this, getNioDev and the operations built on it fail their assertions, since mDev is
	 * null.
	 */
	public final void closeObj() {
		NioThreadUtil.userThreadOpAssert(this, "socket close");
		mDev.closeObj();
		mDev = null;

		mThreadSwitchHandler.removeMessages(THREAD_SWITCH_MSG_WHAT);
	}

	abstract NioDev createNioDev() throws IOException;

	final NioDev getNioDev() {
		AssertEx.logic(NioThreadUtil.isUserThread(this));
		AssertEx.logic(mDev != null);
		return mDev;
	}

	final long getUserThreadId() {
		return mUserThreadId;
	}

	abstract void onNioOpComplete_userThread(int op, NioOpRet nor);

	public final void setTimeout(int uTimeOut) {

		NioThreadUtil.userThreadOpAssert(this, "set timeout");
		mDev.setTimeout(uTimeOut);
	}

	private class NioThreadSwitchItem {
		public int mOp;
		public NioOpRet mNor;
	}
}

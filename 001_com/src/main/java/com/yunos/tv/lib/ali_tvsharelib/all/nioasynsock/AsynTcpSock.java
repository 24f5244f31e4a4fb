/*
 * TCP socket whose connect, send and recv calls are forwarded to a NioTcpDev, with completions
 * reaching an ITcpSockListener on the creating thread. A socket made with the public constructor
 * gets a new device and its listener at once. One built from an accepted device is marked
 * mIsAccepted and needs setAcceptedSocketListener before completions arrive.
 */
package com.yunos.tv.lib.ali_tvsharelib.all.nioasynsock;

import com.yunos.tv.lib.ali_tvsharelib.all.utils.AssertEx;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class AsynTcpSock extends AsynSockBase {

	public interface ITcpSockListener {

		void onConnect(AsynTcpSock sock, boolean isSucc);

		void onSend(AsynTcpSock sock, boolean isSucc, ByteBuffer data);

		void onRecv(AsynTcpSock sock, boolean isSucc, ByteBuffer data);
	}

	private ITcpSockListener mUserListener;

	private boolean mIsAccepted;

	AsynTcpSock(NioTcpDev dev) {
		super(dev);
		mIsAccepted = true;
	}

	public AsynTcpSock(ITcpSockListener listener) throws IOException {
		AssertEx.logic("no tcp socket listener", listener != null);
		mUserListener = listener;
	}

	public void connect(SocketAddress peer) {
		NioThreadUtil.userThreadOpAssert(this, "tcp connect");
		dev().nioConnect(peer);
	}

	NioDev createNioDev() throws IOException {
		return new NioTcpDev();
	}

	NioTcpDev dev() {
		return (NioTcpDev) getNioDev();
	}
	
	public Socket getNativeSocket(){
		return ((SocketChannel)dev().getNioChannel()).socket();
	}

	/**
	 * Op 8 maps to onConnect, 4 to onSend and 1 to onRecv; any other code fails the assertion.
	 */
	void onNioOpComplete_userThread(int op, NioOpRet nor) {

		// 8: connect, 4: send, 1: receive
		if (8 == op) {
			mUserListener.onConnect(this, nor.isOpSucc());
		} else if (4 == op) {
			mUserListener.onSend(this, nor.isOpSucc(), (ByteBuffer) nor.data1);
		} else if (1 == op) {
			mUserListener.onRecv(this, nor.isOpSucc(), (ByteBuffer) nor.data1);
		} else {
			AssertEx.logic(false);
		}
	}

	/**
	 * recvFull is passed to the device unchanged; the filled buffer reaches onRecv as data1.
	 */
	public void recv(ByteBuffer data, boolean recvFull) {
		NioThreadUtil.userThreadOpAssert(this, "tcp recv");
		dev().nioRecv(data, recvFull);
	}

	public void send(ByteBuffer data) {
		NioThreadUtil.userThreadOpAssert(this, "tcp send");
		dev().nioSend(data);
	}

	/**
	 * Allowed once, and only on an accepted socket, since the public constructor already sets a
	 * listener.
	 */
	public void setAcceptedSocketListener(ITcpSockListener listener) {

		AssertEx.logic("no accepted tcp socket listener", listener != null);
		AssertEx.logic("not an accepted socket", mIsAccepted);
		AssertEx.logic("duplicated call", mUserListener == null);
		mUserListener = listener;
	}
}

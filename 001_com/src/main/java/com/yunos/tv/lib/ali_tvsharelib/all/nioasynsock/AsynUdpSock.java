/*
 * UDP socket: bind, send and recv go to a NioUdpDev, and completions reach the IUdpSockListener on
 * the creating thread together with the peer address.
 */
package com.yunos.tv.lib.ali_tvsharelib.all.nioasynsock;

import com.yunos.tv.lib.ali_tvsharelib.all.utils.AssertEx;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

public class AsynUdpSock extends AsynSockBase {

	public interface IUdpSockListener {

		void onSend(AsynUdpSock sock, boolean isSucc, ByteBuffer data,
				SocketAddress remote);

		void onRecv(AsynUdpSock sock, boolean isSucc, ByteBuffer data,
				SocketAddress remote);
	}

	private IUdpSockListener mUserListener;

	public AsynUdpSock(IUdpSockListener listener) throws IOException {
		AssertEx.logic("no udp socket listener", listener != null);
		mUserListener = listener;
	}

	public void bind(SocketAddress local) throws SocketException {
		NioThreadUtil.userThreadOpAssert(this, "udp bind");
		dev().nioBind(local);
	}

	NioDev createNioDev() throws IOException {
		return new NioUdpDev();
	}

	NioUdpDev dev() {
		return (NioUdpDev) getNioDev();
	}

	public DatagramSocket getNativeDatagramSocket() {
		return ((DatagramChannel) dev().getNioChannel()).socket();
	}

	/**
	 * Op 4 maps to onSend and 1 to onRecv, with the buffer in data1 and the remote address in
	 * data2; any other code fails the assertion.
	 */
	void onNioOpComplete_userThread(int op, NioOpRet nor) {
		// 4: send, 1: receive
		if (4 == op) {
			mUserListener.onSend(this, nor.isOpSucc(), (ByteBuffer) nor.data1,
					(SocketAddress) nor.data2);
		} else if (1 == op) {
			mUserListener.onRecv(this, nor.isOpSucc(), (ByteBuffer) nor.data1,
					(SocketAddress) nor.data2);
		} else {
			AssertEx.logic(false);
		}
	}

	/**
	 * The buffer to fill is handed to the device; the result and its peer address arrive later in
	 * onRecv.
	 */
	public void recv(ByteBuffer data) {
		NioThreadUtil.userThreadOpAssert(this, "udp recv");
		dev().nioRecv(data);
	}

	public void send(ByteBuffer data, SocketAddress remote) {
		NioThreadUtil.userThreadOpAssert(this, "udp send");
		dev().nioSend(data, remote);
	}
}

/*
 * Listening TCP socket: bind and accept go to a NioTcpSrvDev, and each accept completion reaches
 * the ITcpSrvSockListener on the creating thread as a new AsynTcpSock.
 */
package com.yunos.tv.lib.ali_tvsharelib.all.nioasynsock;

import com.yunos.tv.lib.ali_tvsharelib.all.utils.AssertEx;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;

public class AsynTcpSrvSock extends AsynSockBase {

	public interface ITcpSrvSockListener {
		void onAccept(AsynTcpSrvSock server, AsynTcpSock accepted_sock);
	}

	private ITcpSrvSockListener mUserListener;

	public AsynTcpSrvSock(ITcpSrvSockListener listener) throws IOException {
		AssertEx.logic("no tcp server socket listener", listener != null);
		mUserListener = listener;
	}

	public void accept() {
		NioThreadUtil.userThreadOpAssert(this, "tcp server accept");
		dev().nioAccept();
	}

	public void bind(SocketAddress local) throws IOException {
		NioThreadUtil.userThreadOpAssert(this, "tcp server bind");
		dev().nioBind(local);
	}

	NioDev createNioDev() throws IOException {
		return new NioTcpSrvDev();
	}

	NioTcpSrvDev dev() {
		return (NioTcpSrvDev) getNioDev();
	}
	
	public ServerSocket getNativeServerSocket(){
		return ((ServerSocketChannel)dev().getNioChannel()).socket();
	}

	void onNioOpComplete_userThread(int op, NioOpRet nor) {
		// 16: accept
		if (16 == op) {

			// A null device from a failed accept becomes a null socket in onAccept. The new socket
			// is built here on the user thread, so its handler binds to the same looper, and it
			// has no listener until setAcceptedSocketListener is called.
			NioTcpDev acc_dev = (NioTcpDev) nor.data1;
			AsynTcpSock acc_sock = (acc_dev != null ? new AsynTcpSock(acc_dev)
					: null);
			mUserListener.onAccept(this, acc_sock);

		} else {
			AssertEx.logic(false);
		}
	}

}

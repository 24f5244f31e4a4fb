/*
 * Reads only the 16-byte header of an incoming packet, storing key and ID and returning the
 * declared total length, so a caller learns how many bytes the full packet needs. Every body hook
 * trips an assertion, so encode(), decode() and toString() are not usable on this class.
 */
package com.yunos.tv.lib.ali_tvsharelib.module.interdevicecommunicator.packet;

import com.yunos.tv.lib.ali_tvsharelib.all.utils.AssertEx;
import com.yunos.tv.lib.ali_tvsharelib.all.utils.LogEx;

import java.nio.ByteBuffer;

public final class IdcPacketHeader extends BaseIdcPacket{


	private String tag(){
		return LogEx.tag(this);
	}

	/***
	 * 
	 * @param bb
	 * @return
	 * 	packet length if successful.
	 * 	-1 if fail.
	 */
	public int decodeHeader(ByteBuffer bb){
		AssertEx.logic(bb != null);
		AssertEx.logic(bb.position() == 0);
		AssertEx.logic(bb.capacity() - bb.position() >= IDC_PACKET_HEADER_LENGTH);
		
		int xx;
		xx = bb.getInt();
		if( xx != IDC_PACKET_MAGIC_NUMBER ){
			LogEx.e(tag(), "invalid magic number: " + xx);
			return -1;
		}
		
		setKey(bb.getInt());
		setPacketID(bb.getInt());
		xx = bb.getInt();
		// Values below 16 are rejected because the total includes the header itself; a header-only
		// packet reports 16.
		if(xx < IDC_PACKET_HEADER_LENGTH){
			LogEx.e(tag(), "invalid packet length: " + xx);
			return -1;
		}else{
			return xx;
		}
	}

	@Override
	public boolean param_decode(ByteBuffer bb) {
		AssertEx.logic(false);
		return false;
	}

	@Override
	public void param_encode(ByteBuffer bb) {
		AssertEx.logic(false);
	}


	@Override
	public int param_length() {
		AssertEx.logic(false);
		return 0;
	}

	@Override
	public void param_preEncode() {
		AssertEx.logic(false);
	}

	@Override
	public String param_toString() {
		AssertEx.logic(false);
		return null;
	}
}

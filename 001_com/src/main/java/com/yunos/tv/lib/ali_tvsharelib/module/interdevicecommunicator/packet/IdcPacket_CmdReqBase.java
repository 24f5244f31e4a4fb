/*
 * Body made of one JSON string, {"cmdReqID": n}, which request subclasses write first and read
 * first. param_preEncode builds mJStr, which param_length and param_encode then read, so those
 * must run after it; BaseIdcPacket.encode follows that order.
 */
package com.yunos.tv.lib.ali_tvsharelib.module.interdevicecommunicator.packet;

import com.yunos.tv.lib.ali_tvsharelib.all.utils.LogEx;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class IdcPacket_CmdReqBase extends BaseIdcPacket {

	public int mCmdReqID; 
	
	private String mJStr;
	
	private String tag(){
		return LogEx.tag(this);
	}
	
	@Override
	public boolean param_decode(ByteBuffer bb) {
		boolean success = true;
		
		mJStr = PacketUtil.decodeStringFromByteBuffer(bb);
		try {
			final JSONObject jo = new JSONObject(mJStr);
			mCmdReqID = jo.getInt("cmdReqID");
		} catch (JSONException e) {
			success = false;
			LogEx.e(tag(), "JSONException: " + e);
		}
		
		return success;
	}

	@Override
	public void param_encode(ByteBuffer bb) {
		PacketUtil.encodeStringToByteBuffer(mJStr, bb);
	}

	@Override
	public int param_length() {
		return PacketUtil.getStringEncodeSize(mJStr);
	}

	@Override
	public void param_preEncode() {
		final JSONObject jo = new JSONObject();
		try {
			jo.put("cmdReqID", mCmdReqID);
		} catch (JSONException e) {
			LogEx.e(tag(), "JSONException: " + e);
			throw new RuntimeException(e);
		}
		mJStr = jo.toString();
	}

	@Override
	public String param_toString() {
		return "cmd ID: " + mCmdReqID;
	}
	
	public IdcPacket_CmdReqBase(int packetID) {
		super(packetID);
	}
}

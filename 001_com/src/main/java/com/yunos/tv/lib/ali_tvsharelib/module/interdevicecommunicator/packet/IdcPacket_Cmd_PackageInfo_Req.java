/*
 * Package-info request whose body is the base's cmdReqID string followed by a second JSON string,
 * {"pkg": ...}. Each hook calls the base first, so read order matches write order and param_length
 * sums both string sizes.
 */
package com.yunos.tv.lib.ali_tvsharelib.module.interdevicecommunicator.packet;

import com.yunos.tv.lib.ali_tvsharelib.all.utils.LogEx;
import com.yunos.tv.lib.ali_tvsharelib.all.utils.StrUtil;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class IdcPacket_Cmd_PackageInfo_Req extends IdcPacket_CmdReqBase {

	public String mPkg;

	private String mJStr;

	private String tag() {
		return LogEx.tag(this);
	}

	@Override
	public boolean param_decode(ByteBuffer bb) {
		boolean success = true;
		// Consumes the base string first so the buffer position lands on this class's string; the
		// returned value comes from the pkg parse below.
		super.param_decode(bb);
		
		mJStr = PacketUtil.decodeStringFromByteBuffer(bb);
		try {
			final JSONObject jo = new JSONObject(mJStr);
			mPkg = jo.getString("pkg");
			// pkg must be present and must pass StrUtil.isValidStr.
			if(!StrUtil.isValidStr(mPkg)){
				throw new JSONException("null package");
			}

		} catch (JSONException e) {
			success = false;
			LogEx.e(tag(), "JSONException: " + e);
		}

		return success;
	}

	@Override
	public void param_encode(ByteBuffer bb) {
		super.param_encode(bb);
		PacketUtil.encodeStringToByteBuffer(mJStr, bb);
	}

	@Override
	public int param_length() {
		return super.param_length() + PacketUtil.getStringEncodeSize(mJStr);
	}

	@Override
	public void param_preEncode() {
		super.param_preEncode();
		final JSONObject jo = new JSONObject();
		try {
			jo.put("pkg", mPkg);
		} catch (JSONException e) {
			LogEx.e(tag(), "JSONException: " + e);
			throw new RuntimeException(e);
		}
		mJStr = jo.toString();
	}

	@Override
	public String param_toString() {
		return super.param_toString() + ", package: " + mPkg;
	}

	public IdcPacket_Cmd_PackageInfo_Req() {
		super(IdcPacketFactory.IDC_PACKET_ID_Cmd_PackageInfo_Req);
	}
}

/*
 * Package-info response: after the base's cmdReqID string comes a JSON string with pkg, existed,
 * vercode and vername. Encoding always writes all four keys. Decoding reads vercode and vername
 * only when existed is true.
 */
package com.yunos.tv.lib.ali_tvsharelib.module.interdevicecommunicator.packet;

import com.yunos.tv.lib.ali_tvsharelib.all.utils.LogEx;
import com.yunos.tv.lib.ali_tvsharelib.all.utils.StrUtil;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class IdcPacket_Cmd_PackageInfo_Resp extends IdcPacket_CmdRespBase {

	public String mPkg;
	public boolean mExisted;
	public int mVersionCode;
	public String mVersionName;

	private String mJStr;

	private String tag() {
		return LogEx.tag(this);
	}

	@Override
	public boolean param_decode(ByteBuffer bb) {
		boolean success = true;
		// Reads the base string first so the buffer position reaches this class's JSON; the return
		// value reflects only the parse below.
		super.param_decode(bb);

		mJStr = PacketUtil.decodeStringFromByteBuffer(bb);
		try {
			final JSONObject jo = new JSONObject(mJStr);
			mPkg = jo.getString("pkg");
			if(!StrUtil.isValidStr(mPkg)){
				throw new JSONException("null package");
			}
			
			mExisted = jo.getBoolean("existed");
			// When existed is false, the version fields keep their previous values, for example 0
			// and null on a newly created packet.
			if(!mExisted){
				LogEx.i(tag(), "package not existed");
			}else{
				mVersionCode = jo.getInt("vercode");
				mVersionName = jo.getString("vername");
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
			jo.put("existed", mExisted);
			jo.put("vercode", mVersionCode);
			jo.put("vername", mVersionName);
		} catch (JSONException e) {
			LogEx.e(tag(), "JSONException: " + e);
			throw new RuntimeException(e);
		}
		mJStr = jo.toString();
	}

	@Override
	public String param_toString() {
		// Version details are printed only for an existing package, matching what decode fills in.
		String str ="package: " + mPkg + ", existed: " + mExisted;
		if(mExisted){
			str += ", ver code: " + mVersionCode + ", ver name: " + mVersionName;
		}
		return super.param_toString() + "; " + str;
	}

	public IdcPacket_Cmd_PackageInfo_Resp() {
		super(IdcPacketFactory.IDC_PACKET_ID_Cmd_PackageInfo_Resp);
	}
}

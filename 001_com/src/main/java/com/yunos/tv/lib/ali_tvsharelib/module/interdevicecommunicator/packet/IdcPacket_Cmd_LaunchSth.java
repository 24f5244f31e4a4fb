/*
 * Carries a launch command as one JSON string holding launch_type, action and extra_str. The enum
 * travels as its ordinal, so activity is 0 and service is 1. Reordering or inserting enum
 * constants changes what peers read.
 */
package com.yunos.tv.lib.ali_tvsharelib.module.interdevicecommunicator.packet;

import com.yunos.tv.lib.ali_tvsharelib.all.utils.LogEx;
import com.yunos.tv.lib.ali_tvsharelib.all.utils.StrUtil;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class IdcPacket_Cmd_LaunchSth extends BaseIdcPacket {

	static public final String EXTRA_KEY = "idc_cmd_extra";

	public static enum IdcCmd_LaunchType {
		@Deprecated activity, 
		service
	};

	public IdcCmd_LaunchType mLaunchType;

	public String mAction;

	public String mExtraStr;

	private String mJStr;

	private String tag() {
		return LogEx.tag(this);
	}

	@Override
	public boolean param_decode(ByteBuffer bb) {
		boolean success = true;

		mJStr = PacketUtil.decodeStringFromByteBuffer(bb);
		try {
			final JSONObject jo = new JSONObject(mJStr);
			int launchType = jo.getInt("launch_type");
			try {
				// An ordinal outside the enum, such as 2 or -1, throws an index exception, which
				// is rethrown as a JSONException so decode returns false.
				mLaunchType = IdcCmd_LaunchType.values()[launchType];
			} catch (Exception e) {
				throw new JSONException("invalid launch_type val: " + launchType);
			}
			
			mAction = jo.getString("action");
			// Decoding needs all three keys, since getString throws when one is absent; action
			// must also pass StrUtil.isValidStr.
			if(!StrUtil.isValidStr(mAction)){
				throw new JSONException("null action");
			}
			mExtraStr = jo.getString("extra_str");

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
			// mLaunchType must be set before encoding, because ordinal() is called on it.
			jo.put("launch_type", mLaunchType.ordinal());
			jo.put("action", mAction);
			jo.put("extra_str", mExtraStr);
		} catch (JSONException e) {
			LogEx.e(tag(), "JSONException: " + e);
			throw new RuntimeException(e);
		}
		mJStr = jo.toString();
	}

	@Override
	public String param_toString() {
		return "launch type: " + mLaunchType + ", action: [" + mAction + "], extra: [" + mExtraStr + "]";
	}

	public IdcPacket_Cmd_LaunchSth() {
		super(IdcPacketFactory.IDC_PACKET_ID_Cmd_LaunchSth);
	}
}

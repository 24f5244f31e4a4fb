/*
 * Virtual-connection setup request carrying just the target module ID in a JSON string under mid.
 * It shares the teardown packet's body layout and differs only in packet ID and log text. The JSON
 * is built once in param_preEncode and cached in mJStr, which param_length and param_encode both
 * read, so that call has to come first.
 */
package com.yunos.tv.lib.ali_tvsharelib.module.interdevicecommunicator.packet;

import com.yunos.tv.lib.ali_tvsharelib.all.utils.LogEx;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

// <editor-fold defaultstate="collapsed" desc="说明">
/*
 * 虚连接建立请求包格式
 * <包头>
 * <字符串 json数据> //
 * "mid" // <int> 模块ID
 */
// </editor-fold>
public class IdcPacket_VConnSyn extends BaseIdcPacket {
    private String mJStr;

    public int mModuleID; // 通信模块ID

    public IdcPacket_VConnSyn() {
        super(IdcPacketFactory.IDC_PACKET_ID_VConnSyn);
    }

    private String tag() {
        return LogEx.tag(this);
    }

    @Override
    public boolean param_decode(ByteBuffer buf) {
        boolean ret = false;
        do{
            mJStr = PacketUtil.decodeStringFromByteBuffer(buf);
            try {
                JSONObject jObj = new JSONObject(mJStr);
                // A missing or non-integer mid causes a JSONException, and decode returns false
                // without assigning mModuleID.
                mModuleID = jObj.getInt("mid");
            } catch (JSONException e) {
                LogEx.e(tag(), "JSONException: " + e);
                break;
            }

            ret = true;

        } while (false);

        return ret;
    }

    @Override
    public void param_preEncode() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("mid", mModuleID);
        } catch (JSONException e) {
            LogEx.e(tag(), "JSONException: " + e);
            throw new RuntimeException(e);
        }

        mJStr = jObj.toString();
    }

    @Override
    public void param_encode(ByteBuffer buf) {
        PacketUtil.encodeStringToByteBuffer(mJStr, buf);
    }

    @Override
    public int param_length() {
        // This must equal what param_encode writes, since both use the same cached mJStr.
        return PacketUtil.getStringEncodeSize(mJStr);
    }

    @Override
    public String param_toString() {
        return "syn to module ID: " + mModuleID;
    }
}

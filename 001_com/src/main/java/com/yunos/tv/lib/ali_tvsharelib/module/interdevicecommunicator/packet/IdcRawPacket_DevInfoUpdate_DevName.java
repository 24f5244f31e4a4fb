/*
 * Device-info update carrying a new device name as a JSON string under dev_name. Decode extracts
 * that one field and returns false on any JSON error. param_preEncode builds and caches the JSON
 * in mJStr, which param_length and param_encode then read, so it must be called before both.
 */
package com.yunos.tv.lib.ali_tvsharelib.module.interdevicecommunicator.packet;

import com.yunos.tv.lib.ali_tvsharelib.all.utils.LogEx;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

// <editor-fold defaultstate="collapsed" desc="说明">
/*
 * 包体格式
 * <字符串 json> dev_name
 */
// </editor-fold>
public class IdcRawPacket_DevInfoUpdate_DevName extends BaseIdcPacket {

    private String mJStr;

    public String mDevName;

    public IdcRawPacket_DevInfoUpdate_DevName() {
        super(IdcPacketFactory.IDC_RAWPACKET_ID_DevInfoUpdate_DevName);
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
                // getString fails if dev_name is absent, so an empty JSON object does not decode.
                mDevName = jObj.getString("dev_name");
            } catch (JSONException e) {
                LogEx.e(tag(), "JSONException: " +  e);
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
            jObj.put("dev_name", mDevName);
        } catch (JSONException e) {
            LogEx.e(tag(), "JSONException: " + e);
            // A build error is rethrown unchecked, and mJStr keeps its previous value since the
            // assignment below is skipped.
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
        return PacketUtil.getStringEncodeSize(mJStr);
    }

    @Override
    public String param_toString() {
        return "dev name: " + mDevName;
    }
}

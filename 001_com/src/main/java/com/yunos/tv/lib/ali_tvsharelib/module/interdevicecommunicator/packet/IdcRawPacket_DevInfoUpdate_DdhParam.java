/*
 * Device-info update for one DDH parameter: a JSON string holding the key under ddhparamkey,
 * followed by the parameter bytes as a PacketUtil byte array. Decode succeeds only when the key
 * passes StrUtil.isValidStr and a non-null array is read. Encode builds the JSON in
 * param_preEncode, then writes the JSON and mParam in that same order.
 */
package com.yunos.tv.lib.ali_tvsharelib.module.interdevicecommunicator.packet;

import com.yunos.tv.lib.ali_tvsharelib.all.utils.LogEx;
import com.yunos.tv.lib.ali_tvsharelib.all.utils.StrUtil;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

// <editor-fold defaultstate="collapsed" desc="说明">
/*
 * 包体格式
 * <字符串 json> ddhparamkey
 * <字节数组>
 */
// </editor-fold>
public class IdcRawPacket_DevInfoUpdate_DdhParam extends BaseIdcPacket {

    private String mJStr;
    public String mKey;
    public byte[] mParam;

    public IdcRawPacket_DevInfoUpdate_DdhParam() {
        super(IdcPacketFactory.IDC_RAWPACKET_ID_DevInfoUpdate_DdhParam);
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
                // The key is read first because the byte array follows the JSON string in the
                // body; reading them in the other order would misparse both.
                mKey = new JSONObject(mJStr).getString("ddhparamkey");
                if (!StrUtil.isValidStr(mKey)) {
                    LogEx.e(tag(), "null ddh param key");
                    break;
                }
            } catch (JSONException e) {
                LogEx.e(tag(), "JSONException: " +  e);
                break;
            }

            mParam = PacketUtil.decodeByteArrFromByteBuffer(buf);
            // A null array from PacketUtil fails the decode even when the key was valid.
            if (null == mParam) {
                LogEx.e(tag(), "null ddh param");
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
            jObj.put("ddhparamkey", mKey);
        } catch (JSONException e) {
            LogEx.e(tag(), "JSONException: " + e);
            throw new RuntimeException(e);
        }

        mJStr = jObj.toString();
    }

    @Override
    public void param_encode(ByteBuffer buf) {
        PacketUtil.encodeStringToByteBuffer(mJStr, buf);
        PacketUtil.encodeByteArrToByteBuffer(mParam, buf);
    }

    @Override
    public int param_length() {
        return PacketUtil.getStringEncodeSize(mJStr) + PacketUtil.getByteArrEncodeSize(mParam);
    }

    @Override
    public String param_toString() {
        // -1 stands for a null mParam, so the log shows it apart from an empty array of length 0.
        int paramLen = (null != mParam ? mParam.length : -1);
        return "key:" + mKey + ", param len: " + paramLen;
    }
}

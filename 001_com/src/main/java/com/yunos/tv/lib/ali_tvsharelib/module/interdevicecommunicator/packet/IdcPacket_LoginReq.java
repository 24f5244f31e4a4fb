/*
 * Login request carrying the client name and client type as one JSON string. Decoding parses that
 * string into mName and mClientType, or fills in defaults when the body is empty. Encoding first
 * builds the JSON in param_preEncode and caches it in mJStr, which param_length and param_encode
 * then read, so preEncode must run before either of them.
 */
package com.yunos.tv.lib.ali_tvsharelib.module.interdevicecommunicator.packet;

import com.yunos.tv.lib.ali_tvsharelib.all.utils.LogEx;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

// <editor-fold defaultstate="collapsed" desc="说明">
/*
 * 登录请求包体格式
 * <字符串 json数据>
 * "name" <字符串 客户端名称>
 * "client_type" <字符串 android / ios>
 *
 * 包体为空时使用默认值
 */
// </editor-fold>
public class IdcPacket_LoginReq extends BaseIdcPacket {

    private String mJStr;

    public String mName; // 客户端名称，包体为空时默认为 "ali-tvhelper"
    public String mClientType; // 客户端类型，"android", "ios"

    public static final String CLIENT_TYPE_ANDROID = "android";
    public static final String CLIENT_TYPE_IOS = "ios";
    public static final String CLIENT_TYPE_UNDEFINED = "undefined";
    public static final String CLIENT_NAME_ALITVHELPER = "ali-tvhelper";


    public IdcPacket_LoginReq() {
        super(IdcPacketFactory.IDC_PACKET_ID_LoginReq);
    }

    private String tag() {
        return LogEx.tag(this);
    }

    @Override
    public boolean param_decode(ByteBuffer buf) {
        boolean ret = false;
        do{
            // A body with no bytes left is valid: it yields name ali-tvhelper and type undefined,
            // and decode succeeds.
            if (buf.remaining() <= 0){
                LogEx.i(tag(), "empty field, use default");
                mName = CLIENT_NAME_ALITVHELPER;
                mClientType = CLIENT_TYPE_UNDEFINED;
                ret = true;
                break;
            }

            // 解析json字段
            mJStr = PacketUtil.decodeStringFromByteBuffer(buf);
            try {
                JSONObject jObj = new JSONObject(mJStr);
                // getString throws JSONException when a key is absent, so a JSON body missing
                // either name or client_type makes decode return false.
                mName = jObj.getString("name");
                mClientType = jObj.getString("client_type");
            } catch (JSONException e) {
                LogEx.e(tag(), "JSONException: " +  e);
                ret = false;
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
            jObj.put("name", mName);
            jObj.put("client_type", mClientType);
        } catch (JSONException e) {
            LogEx.e(tag(), "JSONException: " + e);
            // A JSON failure here is turned into an unchecked exception, so callers of preEncode
            // get no false return to check.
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
        return "name: " + mName + ", client type: " + mClientType;
    }
}

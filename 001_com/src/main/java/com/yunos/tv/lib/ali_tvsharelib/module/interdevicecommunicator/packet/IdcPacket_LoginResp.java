/*
 * Login response: three fixed ints (version, connection key, UDP port), then an optional JSON
 * string with device name, model, UUID and the list of DDH parameter keys, then one byte array per
 * key in that list's order. Keys travel inside the JSON while values follow as separate arrays, so
 * the two are paired purely by position. param_preEncode builds the key list from mDdhParams' key
 * iteration, and param_encode writes values in the same map's entry iteration. This keeps them
 * aligned as long as the map is not changed between the two calls.
 */
package com.yunos.tv.lib.ali_tvsharelib.module.interdevicecommunicator.packet;

import com.yunos.tv.lib.ali_tvsharelib.all.utils.LogEx;
import com.yunos.tv.lib.ali_tvsharelib.all.utils.StrUtil;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// <editor-fold defaultstate="collapsed" desc="说明">
/*
 * 包体格式：
 * <int> // 协议版本号
 * <int> // 当前连接key
 * <int> // 当前使用的udp端口
 * <字符串 json数据> //
 * "dev_name", <字符串 设备名字>,
 * "dev_model", <字符串 设备型号>,
 * "dev_uuid", <字符串 设备唯一标识符>
 * "dev_ddhparamkeys", <字符串数组 "key1", "key2", ...>
 *
 * <字节数组> // 与key顺序对应的ddh参数
 * <字节数组>
 * ...
 */
// </editor-fold>
public class IdcPacket_LoginResp extends BaseIdcPacket {
    private String mJStr;

    public int mVer;
    public int mConnKey;
    public int mUdpPort;
    public String mDevName;
    public String mDevModel;
    public String mDevUuid;
    /**
     * Keyed by DDH parameter key. Decode always replaces this with a new HashMap, so the order in
     * which entries come back need not match the wire order.
     */
    public Map<String, byte[]> mDdhParams; // 注意map的遍历顺序

    public IdcPacket_LoginResp() {
        super(IdcPacketFactory.IDC_PACKET_ID_LoginResp);
    }

    private String tag() {
        return LogEx.tag(this);
    }

    @Override
    public boolean param_decode(ByteBuffer buf) {
        boolean ret = false;
        do{
            mVer = buf.getInt();
            mConnKey = buf.getInt();
            mUdpPort = buf.getInt();
            mDdhParams = new HashMap<>();

            // A body holding only the three ints is accepted: decode returns true with an empty
            // parameter map and the device strings left unset.
            if (!buf.hasRemaining()) {
                LogEx.i(tag(), "no more infomation");
                ret = true;
                break;
            }

            mJStr = PacketUtil.decodeStringFromByteBuffer(buf);
            if (!StrUtil.isValidStr(mJStr)) {
                break;
            }

            try {
                JSONObject jObj = new JSONObject(mJStr);
                mDevName = jObj.getString("dev_name");
                mDevModel = jObj.getString("dev_model");
                mDevUuid = jObj.getString("dev_uuid");

                JSONArray arr = jObj.getJSONArray("dev_ddhparamkeys");
                // Each key in the array consumes the next byte array from buf. For example, keys
                // [a, b] read two arrays: the first is stored under a and the second under b.
                for (int i = 0; i < arr.length(); i++) {
                    String key = arr.getString(i);
                    byte[] param = PacketUtil.decodeByteArrFromByteBuffer(buf);
                    mDdhParams.put(key, param);
                }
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
        JSONArray arr = new JSONArray();
        try {
            // A null map is replaced with an empty one here, which also lets param_length and
            // param_encode iterate it afterwards.
            if (null == mDdhParams) {
                mDdhParams = new HashMap<>();
            }
            for (String key : mDdhParams.keySet()) {
                arr.put(key);
            }
            // Strings that StrUtil.isValidStr rejects are sent as empty strings, so all three keys
            // are present for the receiving getString calls.
            jObj.put("dev_name", StrUtil.isValidStr(mDevName) ? mDevName : "");
            jObj.put("dev_model", StrUtil.isValidStr(mDevModel) ? mDevModel : "");
            jObj.put("dev_uuid", StrUtil.isValidStr(mDevUuid) ? mDevUuid : "");
            jObj.put("dev_ddhparamkeys", arr);
        } catch (JSONException e) {
            LogEx.e(tag(), "JSONException: " + e);
            throw new RuntimeException(e);
        }

        mJStr = jObj.toString();
    }

    @Override
    public int param_length() {
        int ddhParamsLen = 0;
        for (Map.Entry<String, byte[]> param : mDdhParams.entrySet()) {
            ddhParamsLen += PacketUtil.getByteArrEncodeSize(param.getValue());
        }
        // Twelve bytes cover the three ints. The JSON and each DDH value add whatever PacketUtil
        // reports as their encoded size, so this total must agree with what param_encode writes.
        return 4 + 4 + 4 // ver, conn key, udp port
                + PacketUtil.getStringEncodeSize(mJStr)
                + ddhParamsLen;
    }

    @Override
    public void param_encode(ByteBuffer buf) {
        buf.putInt(mVer);
        buf.putInt(mConnKey);
        buf.putInt(mUdpPort);

        // 写入json字符串
        PacketUtil.encodeStringToByteBuffer(mJStr, buf);

        // 写入ddhparam参数
        for (Map.Entry<String, byte[]> entry : mDdhParams.entrySet()) {
            PacketUtil.encodeByteArrToByteBuffer(entry.getValue(), buf);
        }
    }

    @Override
    public String param_toString() {
        String info = "ver: " + mVer + ", conn key: " + mConnKey + ", udp port: " + mUdpPort + ", dev name: " + mDevName + ", dev model: " + mDevModel + ", dev uuid: " + mDevUuid + ". ";
        info += "ddh params count: " + mDdhParams.size();

        info += mDdhParams.isEmpty() ? ". " : ", details: ";
        int i = 0;
        for (Map.Entry<String, byte[]> entry : mDdhParams.entrySet()) {
            byte[] param = entry.getValue();
            info += "(" + (++i) + ")" +" key: " + entry.getKey() + ", params length: " + (param != null ? param.length : -1) + " ";
        }

        return info;
    }
}

/*
 * Module availability notice: a JSON string carrying a module name, version, communication ID and
 * online flag. Decode requires all four keys and a name that StrUtil.isValidStr accepts. Encode
 * builds the JSON in param_preEncode and caches it in mJStr for param_length and param_encode to
 * use.
 */
package com.yunos.tv.lib.ali_tvsharelib.module.interdevicecommunicator.packet;

import com.yunos.tv.lib.ali_tvsharelib.all.utils.LogEx;
import com.yunos.tv.lib.ali_tvsharelib.all.utils.StrUtil;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

// <editor-fold defaultstate="collapsed" desc="说明">
/*
 * 模块可用性通知包 布局
 * <包头>
 * <字符串 json数据>
 * "m_name" // <字符串> 模块名，不能为空
 * "m_ver"  // <int> 模块版本
 * "m_id" // <int> 通信用模块ID
 * "isOnline" // <bool> 是否Online
 */
// </editor-fold>
public class IdcPacket_ModuleAvailability extends BaseIdcPacket {
    private String mJStr;

    public String mModuleName;
    public int mModuleVer;
    public int mModuleID;
    public boolean mIsOnLine;

    public IdcPacket_ModuleAvailability() {
        super(IdcPacketFactory.IDC_PACKET_ID_ModuleAvailability);
    }

    private String tag() {
        return LogEx.tag(this);
    }

    @Override
    public boolean param_decode(ByteBuffer buf) {
        boolean ret = false;
        do{
            // 解析json字符串字段
            mJStr = PacketUtil.decodeStringFromByteBuffer(buf);
            try {
                JSONObject jObj = new JSONObject(mJStr);
                mModuleName = jObj.getString("m_name");
                // An unacceptable name is raised as a JSONException so it takes the same failure
                // path as a missing key: it is logged and decode returns false.
                if (!StrUtil.isValidStr(mModuleName)) {
                    throw new JSONException("m_name is empty");
                }
                // getInt fails with JSONException when the value cannot be read as a number, which
                // also makes decode return false.
                mModuleVer = jObj.getInt("m_ver");
                mModuleID = jObj.getInt("m_id");

                mIsOnLine = jObj.getBoolean("isOnline");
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
            jObj.put("m_name", mModuleName);
            jObj.put("m_ver", mModuleVer);
            jObj.put("m_id", mModuleID);
            jObj.put("isOnline", mIsOnLine);
        } catch (JSONException e) {
            LogEx.e(tag(), "JSONException: " + e);
            // Encoding errors are rethrown unchecked, since param_preEncode has no return value to
            // report them.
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
        // Example: mIsOnLine false gives a string ending in Offline; true gives Online.
        String status = "Online";
        if(!mIsOnLine) {
            status = "Offline";
        }
        return "name: " + mModuleName + ", ver: " + mModuleVer + ", id: " + mModuleID + ", " + status;
    }
}

/*
 * Virtual-connection data packet: a JSON string naming the target module ID, followed by raw user
 * bytes filling the rest of the body. To send, encodeVConnPacket fills mUserDataBuf from an
 * IIdcVConnPacket. Then param_preEncode builds the JSON and rewinds the buffer, param_length
 * counts its remaining bytes, and param_encode copies them out. Decoding takes every byte after
 * the JSON as user data.
 */
package com.yunos.tv.lib.ali_tvsharelib.module.interdevicecommunicator.packet;

import android.os.RemoteException;

import com.yunos.tv.lib.ali_tvsharelib.all.utils.AssertEx;
import com.yunos.tv.lib.ali_tvsharelib.all.utils.LogEx;
import com.yunos.tv.lib.ali_tvsharelib.module.interdevicecommunicator.IdcApiException;
import com.yunos.tv.lib.ali_tvsharelib.module.interdevicecommunicator.conn.aidl.IIdcVConnPacket;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

// <editor-fold defaultstate="collapsed" desc="说明">
/*
 * 虚连接数据包
 * <包头>
 * <字符串 json数据> //
 * "mid" // <int> 模块ID
 *
 * <二进制用户数据> // 包体剩余部分
 */
// </editor-fold>
public class IdcPacket_VConnData extends BaseIdcPacket {
    private String mJStr;

    public int mModuleID; // 通信模块ID
    public ByteBuffer mUserDataBuf; // 用户数据

    public IdcPacket_VConnData() {
        super(IdcPacketFactory.IDC_PACKET_ID_VConnData);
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
                mModuleID = jObj.getInt("mid");
            } catch (JSONException e) {
                LogEx.e(tag(), "JSONException: " +  e);
                break;
            }

            ret = true;

            // 读取剩下的全部
            mUserDataBuf = ByteBuffer.allocate(buf.remaining());
            System.arraycopy(buf.array(), buf.position(), mUserDataBuf.array(), 0, mUserDataBuf.capacity());
            // Zero remaining bytes means a data packet with no payload, which decode rejects.
            if (mUserDataBuf.remaining() <= 0) {
                LogEx.e(tag(), "empty user data buf");
                ret = false;
                break;
            }
            ((Buffer) buf).position(buf.position() + mUserDataBuf.remaining());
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

        // The rewind below matters because param_encode's buf.put drains mUserDataBuf. Resetting
        // its position to 0 lets param_length and a later encode see the full payload again.
        mJStr = jObj.toString();
        ((Buffer) mUserDataBuf).rewind();
    }

    @Override
    public void param_encode(ByteBuffer buf) {
        PacketUtil.encodeStringToByteBuffer(mJStr, buf);
        // This consumes mUserDataBuf, leaving its remaining count at zero until the next
        // param_preEncode rewinds it.
        buf.put(mUserDataBuf);
    }

    @Override
    public int param_length() {
        return PacketUtil.getStringEncodeSize(mJStr) + mUserDataBuf.remaining();
    }


    /**
     * Call this once, before param_preEncode. The user packet writes straight into the backing
     * array, so position stays 0 and remaining equals its length. A RemoteException leaves
     * mUserDataBuf null and is thrown on as an IdcApiException.
     */
    public void encodeVConnPacket(IIdcVConnPacket userPacket) {
        AssertEx.logic(userPacket != null);
        // A second call would replace data already encoded, so a non-null buffer is treated as a
        // logic error.
        AssertEx.logic("duplicate encode", null == mUserDataBuf);

        try {
            userPacket.pre_encode();
            int userPacketLen = userPacket.length();
            // A zero or negative length from the user packet is refused before any buffer is
            // allocated.
            if (userPacketLen <= 0) {
                throw new IdcApiException("user packet len is " + userPacketLen + ", should be positive");
            }
            mUserDataBuf = ByteBuffer.allocate(userPacketLen);

            userPacket.encode(mUserDataBuf.array());
        } catch (RemoteException e) {
            LogEx.e(tag(), e);
            mUserDataBuf = null;
            throw new IdcApiException("user packet encode failed: " + e);
        }
    }

    @Override
    public String param_toString() {
        return "Module ID: " + mModuleID + ", data len " + mUserDataBuf.remaining();
    }
}

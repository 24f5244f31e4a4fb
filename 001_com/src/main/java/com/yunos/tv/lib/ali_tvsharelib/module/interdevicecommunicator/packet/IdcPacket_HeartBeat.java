/*
 * Heartbeat packet whose body is a single int sequence number. Decode reads it with
 * ByteBuffer.getInt, encode writes it back with putInt, and nothing needs preparing before
 * encoding.
 */
package com.yunos.tv.lib.ali_tvsharelib.module.interdevicecommunicator.packet;

import java.nio.ByteBuffer;

// <editor-fold defaultstate="collapsed" desc="说明">
/*
 * 包体格式：
 * <包头>
 * int seq // 序号
 */
// </editor-fold>
public class IdcPacket_HeartBeat extends BaseIdcPacket {
    public int mSeq;

    public IdcPacket_HeartBeat() {
        super(IdcPacketFactory.IDC_PACKET_ID_HeartBeat);
    }

    @Override
    public boolean param_decode(ByteBuffer buf) {
        mSeq = buf.getInt();

        return true;
    }

    @Override
    public void param_preEncode() {

    }

    @Override
    public void param_encode(ByteBuffer buf) {
        buf.putInt(mSeq);
    }

    @Override
    public int param_length() {
        // Fixed body size: one int is 4 bytes, matching the single putInt in param_encode.
        return 4;
    }

    @Override
    public String param_toString() {
        return "seq: " + mSeq;
    }
}

/*
 * IME finish-input packet with an empty body: decode reads nothing and always succeeds, encode
 * writes nothing, and the reported length is 0.
 */
package com.yunos.tv.lib.ali_tvsharelib.module.interdevicecommunicator.packet;

import java.nio.ByteBuffer;

public class IdcRawPacket_Ime_FinishInput extends BaseIdcPacket {
    public IdcRawPacket_Ime_FinishInput() {
        super(IdcPacketFactory.IDC_RAWPACKET_ID_Ime_FinishInput);
    }

    @Override
    public boolean param_decode(ByteBuffer buf) {
        return true;
    }

    @Override
    public void param_preEncode() {
        // no contents
    }

    @Override
    public void param_encode(ByteBuffer buf) {
        // no contents
    }

    @Override
    public int param_length() {
        return 0;
    }

    @Override
    public String param_toString() {
        // Returns null instead of text, as there are no fields to describe.
        return null;
    }

}

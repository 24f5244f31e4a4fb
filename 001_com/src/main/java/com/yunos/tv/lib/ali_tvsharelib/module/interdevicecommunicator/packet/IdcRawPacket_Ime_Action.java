/*
 * IME action packet whose body is one int action ID, read with getInt and written with putInt in a
 * 4-byte body.
 */
package com.yunos.tv.lib.ali_tvsharelib.module.interdevicecommunicator.packet;

import java.nio.ByteBuffer;

public class IdcRawPacket_Ime_Action extends BaseIdcPacket {
    private int mActionId;

    public IdcRawPacket_Ime_Action() {
        super(IdcPacketFactory.IDC_RAWPACKET_ID_Ime_Action);

        // -1 is the value encoded when no action ID has been decoded into this instance.
        mActionId = -1;
    }

    @Override
    public boolean param_decode(ByteBuffer buf) {
        mActionId = buf.getInt();

        return true;
    }

    @Override
    public void param_preEncode() {

    }

    @Override
    public void param_encode(ByteBuffer buf) {
        buf.putInt(mActionId);
    }

    @Override
    public int param_length() {
        return 4;
    }

    @Override
    public String param_toString() {
        return "action id: " + mActionId;
    }
}

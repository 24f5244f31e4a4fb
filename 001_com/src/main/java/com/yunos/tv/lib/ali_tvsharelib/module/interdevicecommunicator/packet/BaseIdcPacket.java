/*
 * Frames each packet as a 16-byte header of four ints (magic, key, packet ID, total length)
 * followed by a body that subclasses define. encode() calls param_preEncode before sizing the
 * buffer from param_length, so subclasses must build their body state in param_preEncode. decode()
 * checks the header, then hands the remaining bytes to param_decode.
 */
package com.yunos.tv.lib.ali_tvsharelib.module.interdevicecommunicator.packet;

import com.yunos.tv.lib.ali_tvsharelib.all.utils.AssertEx;
import com.yunos.tv.lib.ali_tvsharelib.all.utils.LogEx;

import java.nio.ByteBuffer;

public abstract class BaseIdcPacket {

	public static final int IDC_PACKET_MAGIC_NUMBER = 0x0001FD07;
	public static final int IDC_PACKET_HEADER_LENGTH = 16;
	public static final int IDC_PACKET_UNASSIGNED_KEY = 0xfffe02ec;

	private int mKey = IDC_PACKET_UNASSIGNED_KEY;
	private int mPacketID = IdcPacketFactory.IDC_PACKET_ID_INVALID;

	private String tag() {
		return LogEx.tag(this);
	}

	final public boolean decode(ByteBuffer bb) {
		AssertEx.logic(bb != null);
		AssertEx.logic(bb.position() == 0);
		// Capacity, not limit, bounds the accepted length; a 40-byte buffer accepts any declared
		// length up to 40.
		int remLen = bb.capacity() - bb.position();
		AssertEx.logic(remLen >= IDC_PACKET_HEADER_LENGTH);
		boolean success = true;

		int xx;
		xx = bb.getInt();
		if (xx != IDC_PACKET_MAGIC_NUMBER) {
			success = false;
			LogEx.e(tag(), "invalid magic number");
		}

		if (success) {
			// Key and ID are stored before the length check, so they are overwritten even when
			// decoding later fails.
			mKey = bb.getInt();
			mPacketID = bb.getInt();
			int packetLength = bb.getInt();
			if (packetLength > remLen) {
				success = false;
				LogEx.e(tag(), "invalid packet length");
			}
		}

		if (success) {
			success = param_decode(bb);
			if (!success) {
				LogEx.e(tag(), "decode param failed");
			}
		}

		return success;
	}

	final public ByteBuffer encode() {
		param_preEncode();
		int packetLength = length();
		// ByteBuffer.allocate gives big-endian order. The returned buffer's position ends at its
		// limit, so a reader must flip or rewind it first.
		ByteBuffer bb = ByteBuffer.allocate(packetLength);
		bb.putInt(IDC_PACKET_MAGIC_NUMBER);
		bb.putInt(mKey);
		bb.putInt(mPacketID);
		bb.putInt(packetLength);
		param_encode(bb);
		AssertEx.logic(bb.remaining() == 0);
		return bb;
	}

	final public int getKey() {
		return mKey;
	}

	final public int getPacketID() {
		AssertEx.logic(mPacketID != IdcPacketFactory.IDC_PACKET_ID_INVALID);
		return mPacketID;
	}

	final public int length() {
		return param_length() + IDC_PACKET_HEADER_LENGTH;
	}

	final public void setKey(int key) {
		mKey = key;
	}

	final public void setPacketID(int packetID) {
		AssertEx.logic(packetID != IdcPacketFactory.IDC_PACKET_ID_INVALID);
		mPacketID = packetID;
	}

	abstract public void param_encode(ByteBuffer bb);

	abstract public void param_preEncode();

	abstract public boolean param_decode(ByteBuffer bb);

	abstract public int param_length();

	@Override
	final public String toString() {
		return "[" + this.getClass().getSimpleName() + " (id=" + mPacketID + ", key=" + mKey + ") "
				+ param_toString() + "]";
	}

	abstract public String param_toString();

	BaseIdcPacket(int packetID) {
		setPacketID(packetID);
	}

	/**
	 * Leaves the ID at the invalid sentinel until decode() or setPacketID runs; getPacketID
	 * asserts on that sentinel.
	 */
	BaseIdcPacket() {
	}
}

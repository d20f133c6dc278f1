/*
 * Holds the flag that allows or forbids wifi in a wifi message and converts it to and from bytes.
 * Decoding starts after the op code, which the caller has already read, while encoding writes the
 * ALLOW op code itself. The two are therefore not byte-for-byte inverses.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

/**
 * Allows or forbids wifi on the device. The same two-byte body serves as both request and
 * response: the ALLOW opcode, then 1 for allowed or 0 for not.
 */
public class BAllowWifiPacket extends BWifiPacket {

	private final static @NonNull Logger log = new Logger("BAllowWifiPacket");

	private final boolean allowed;

	/**
	 * Private, so the only instances are those made by decodeReqRsp.
	 */
	private BAllowWifiPacket(boolean allowed) {
		super(Packet.Type.BAllowWifiPacket);
		this.allowed = allowed;
	}

	public boolean isAllowed() {
		return allowed;
	}

	@Override
	public String toString() {
		return "BAllowWifiPacket [allowed=" + allowed + "]";
	}

	/**
	 * The op code must already be consumed. Only a byte of exactly 1 reads as allowed.
	 */
	@Nullable
	public static BAllowWifiPacket decodeReqRsp(@NonNull Decoder d) {
		try {
			// Any decoder failure, such as no byte being left, is caught, logged and turned into
			// null.
			return new BAllowWifiPacket(d.bool());
		} catch (Exception e) {
			log.e("decodeReqRsp Exception", e);
			e.printStackTrace();
			return null;
		}
	}

	@NonNull
	public static byte[] encodeReqRsp(boolean allowed) {
		final Encoder e = new Encoder();
		// The op code goes first, followed by the flag as a single byte.
		e.uint8(OpCode.ALLOW.getCode());
		e.bool(allowed);
		return e.toByteArray();
	}

}

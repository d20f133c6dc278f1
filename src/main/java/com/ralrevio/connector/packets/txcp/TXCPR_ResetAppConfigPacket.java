/*
 * Resets the app configuration. The request is the single opcode byte 53 (0x35), and the reply
 * holds only the response code, so the decoder is not read.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_ResetAppConfigPacket extends TXCPR_Packet {

	public TXCPR_ResetAppConfigPacket(TXCP_RspCode rspCode, Decoder decoder) {
		super(Packet.Type.TXCPR_ResetAppConfigPacket, rspCode);
	}

	@Override
	public String toString() {
		return "TXCPR_ResetAppConfigPacket [getRspCode()=" + getRspCode() + "]";
	}

	public static byte encodeRequest() {
		return 53; // nothing to send
	}

}

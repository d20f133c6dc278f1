/*
 * Represents the reply to a set-ERG-mode request, which may echo the target watts, and builds that
 * request with the watts as a 16-bit value.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_SetModeErgPacket extends CPMCPWR_Packet {

	private final int ergWatts;
	
	public CPMCPWR_SetModeErgPacket(CPMCPWR_RspCode rspCode,  Decoder d) {
		super(Packet.Type.CPMCPWR_SetModeErgPacket, rspCode);
		
		// Whether any payload is present, not the response code, decides whether watts were
		// echoed; -1 marks their absence, which hasErgWatts checks.
		if (d.remaining() > 0) {
			ergWatts = d.uint16();
		} else {
			ergWatts = -1;
		}
	}
	
	public boolean hasErgWatts() {
		return ergWatts >= 0;
	}

	@Override
	public String toString() {
		return "CPMCPWR_SetModeErgPacket [ergWatts=" + ergWatts + ", getRspCode()=" + getRspCode() + "]";
	}

	public int getErgWatts() {
		return ergWatts;
	}

	public static byte[] encodeRequest(int watts) {
        byte data[] = new byte[3];
        data[0] = CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_ERG_MODE.getCode();
        // The low byte goes first, so 250 watts encodes as 0xFA, 0x00.
        data[1] = (byte) watts;
        data[2] = (byte) (watts >> 8);
        return data;
	}
}

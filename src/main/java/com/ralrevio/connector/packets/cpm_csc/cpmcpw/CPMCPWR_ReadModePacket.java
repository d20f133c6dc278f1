/*
 * Decodes a read-mode reply into a BikeTrainerMode, and builds the request as the single opcode
 * byte. The mode byte of a successful reply is mapped through Kickr.BikeTrainerMode.fromCode, and
 * the result is kept for the getter.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.Kickr;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_ReadModePacket extends CPMCPWR_Packet {

	private final Kickr.BikeTrainerMode bikeTrainerMode;
	
	public CPMCPWR_ReadModePacket(CPMCPWR_RspCode responseCode, Decoder d) {
		super(Packet.Type.CPMCPWR_ReadModePacket, responseCode);
		// A failed response carries no mode byte, so the mode stays null.
		bikeTrainerMode = success() ? Kickr.BikeTrainerMode.fromCode(d.uint8()) : null;
	}

	public Kickr.BikeTrainerMode getBikeTrainerMode() {
		return bikeTrainerMode;
	}

    @Override
	public String toString() {
		return "CPMCPWR_ReadModePacket [bikeTrainerMode=" + bikeTrainerMode + ", getResponseCode()=" + getRspCode() + "]";
	}

	public static byte encodeRequest() {
		return CPMCPW_Packet.CPMCPW_OpCode.TRAINER_READ_MODE.getCode();
	}
}

/*
 * Packet for the device's reply to the validate firmware command, plus the single byte that makes
 * up that request. The raw response bytes are passed unchanged to the superclass, and the class
 * reads none of them itself.
 */
package com.ralrevio.connector.packets.dfu4.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu4.DFU4CP_Packet;

/**
 * DFU4 Control Point Response to validate firmware: {0x04, response code}, no parameters.
 */
public class DFU4CPR_ValidateFirmwarePacket extends DFU4CPR_Packet {

	public DFU4CPR_ValidateFirmwarePacket(byte[] pData) {
		// pData goes to DFU4CPR_Packet as is; the response code that getRspCode returns is not
		// parsed here.
		super(Packet.Type.DFU4CPR_ValidateFirmwarePacket, pData);
	}

	@Override
	public String toString() {
		return "DFU4CPR_ValidateFirmwarePacket [getRspCode()=" + getRspCode() + "]";
	}

	/**
	 * The request is the bare op code byte, with no parameters.
	 */
	public static byte encodeRequest() {
		return DFU4CP_Packet.DFU4CP_OpCode.VALIDATE_FIRMWARE.getCode();
	}
}

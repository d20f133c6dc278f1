/*
 * Handles the response to an enable-debug request, which carries only the base response code;
 * encodeRequest returns the single opcode byte that triggers it.
 */
package com.ralrevio.connector.packets.firmware.response;

import androidx.annotation.NonNull;

public class FCPR_EnableDebugPacket extends FCPR_Packet {
	
	public FCPR_EnableDebugPacket(@NonNull byte[] data) {
		super(Type.FCPR_EnableDebugPacket, data);
	}

	@Override
	public String toString() {
		return "FCPR_EnableDebugPacket [successfull()=" + successfull() + "]";
	}

	/**
	 * Encode a request to enable device debug access.
	 */
	public static byte encodeRequest() {
		return FCP_OpCode.ENABLE_DEBUG;
	}
}

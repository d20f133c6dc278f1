/*
 * Handles the response to a disable-debug request, which carries only the base response code;
 * encodeRequest returns the single opcode byte that triggers it.
 */
package com.ralrevio.connector.packets.firmware.response;

import androidx.annotation.NonNull;

public class FCPR_DisableDebugPacket extends FCPR_Packet {

	public FCPR_DisableDebugPacket(@NonNull byte[] data) {
		super(Type.FCPR_DisableDebugPacket, data);
	}

	@Override
	public String toString() {
		return "FCPR_DisableDebugPacket [successfull()=" + successfull() + "]";
	}

	/**
	 * Encode a request to disable device debug access.
	 */
	public static byte encodeRequest() {
		return FCP_OpCode.DISABLE_DEBUG;
	}
}

/*
 * Handles the response to a bootload version request. On a successful response code it copies four
 * single bytes from the payload, starting at offset 2; otherwise all four stay zero. encodeRequest
 * returns the one opcode byte that asks for this response.
 */
package com.ralrevio.connector.packets.firmware.response;

import androidx.annotation.NonNull;

public class FCPR_BootloadVersionPacket extends FCPR_Packet {
	private byte ti_bsl_api;
	private byte memory_map;
	private byte command;
	private byte boot_loader;

	public FCPR_BootloadVersionPacket(@NonNull byte[] data) {
		super(Type.FCPR_BootloadVersionPacket, data);
		// Bytes 2 to 5 follow the echoed opcode and the response code that the base class has
		// already read.
		if (successfull()) {
			ti_bsl_api = data[WF_WFCP_RESPONSE_ENCRYPT_SUPPORT_OFFSET];
			memory_map = data[WF_WFCP_RESPONSE_ENCRYPT_SUPPORT_OFFSET+1];
			command = data[WF_WFCP_RESPONSE_ENCRYPT_SUPPORT_OFFSET+2];
			boot_loader = data[WF_WFCP_RESPONSE_ENCRYPT_SUPPORT_OFFSET+3];
		}
		else {
			ti_bsl_api = 0;
			memory_map = 0;
			command = 0;
			boot_loader = 0;
		}

	}

	@Override
	public String toString() {
		return "FCPR_BootloadVersionPacket [ti_bsl_api=" + ti_bsl_api + ", memory_map=" + memory_map + ", command=" + command + ", "
				+ "boot_loader=" + boot_loader + ", getRspCode()=" + getRspCode() + "]";
	}

	/**
	 * Encode a request to retrieve the bootload version.
	 */
	public static byte encodeRequest() {
		return FCP_OpCode.GET_BOOTLOAD_VERSION;
	}
}

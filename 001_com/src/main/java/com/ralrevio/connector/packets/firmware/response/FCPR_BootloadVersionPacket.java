/*
 * Decodes the reply to the bootloader-version request: when the response code is success, the four
 * bytes after the two-byte header become the API, memory-map, command and bootloader version
 * fields, and otherwise all four stay 0; encodeRequest yields the single op-code byte that asks
 * for this reply.
 */
package com.ralrevio.connector.packets.firmware.response;

@SuppressWarnings("unused")
public class FCPR_BootloadVersionPacket extends FCPR_Packet {
	
	private byte tiBslApiVersion;		//byte 2
	private byte memoryMapVersion;		//byte 3
	private byte commandVersion;		//byte 4
	private byte bootLoaderVersion;	//byte 5

	public FCPR_BootloadVersionPacket(byte[] pData) {
		super(Type.FCPR_BootloadVersionPacket, pData);
		
		if (successfull()) {
			// The shared offsets equal 2 and 3, so these four reads take bytes 2 through 5 in
			// order.
			tiBslApiVersion = pData[WF_WFCP_RESPONSE_ENCRYPT_SUPPORT_OFFSET];			// 2
			memoryMapVersion = pData[WF_WFCP_RESPONSE_BL_CMD_VERSION_OFFSET];			// 3
			commandVersion = pData[WF_WFCP_RESPONSE_BL_CMD_VERSION_OFFSET + 1];	 		// 4
			bootLoaderVersion = pData[WF_WFCP_RESPONSE_BL_CMD_VERSION_OFFSET + 2];	 	// 5
		} else {
			tiBslApiVersion = 0;
			memoryMapVersion = 0;
			commandVersion = 0;
			bootLoaderVersion = 0;
		}
		
	}

	@Override
	public String toString() {
		return "FCPR_BootloadVersionPacket [ti_bsl_api=" + tiBslApiVersion
				+ ", memory_map=" + memoryMapVersion
				+ ", command=" + commandVersion
				+ ", boot_loader=" + bootLoaderVersion
				+ ", getRspCode()=" + getRspCode()
				+ "]";
	}
	public static byte encodeRequest() {
		return FCP_OpCode.GET_BOOTLOAD_VERSION.getCode();
	}

}

/*
 * Decodes the reply to an init-data-transfer request and builds that request. The constructor
 * decides whether to read each optional byte by array length alone, not by response code. It pairs
 * each decoded value with a Known flag so callers can tell a real value from a default.
 * encodeRequest packs a base address and an encryption byte, then appends eight device-info bytes
 * when a successful read-device-info reply is supplied.
 */
package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.common.log.Logger;

import java.util.Arrays;

public class FCPR_InitDataTansferPacket extends FCPR_Packet {
	private final static Logger logger = new Logger("FCPR_InitDataTansferPacket");

	private final boolean supportsEncryption;
	private final boolean supportsEncryptionKnown;
	private final boolean bootloaderCommandVersionKnown;
	private final byte bootloaderCommandVersion;

	public FCPR_InitDataTansferPacket(byte[] pData) { 
		super(Type.FCPR_InitDataTansferPacket, pData);
		
		// Byte 2 exists only when the array has at least 3 bytes; a shorter reply leaves
		// supportsEncryption true with supportsEncryptionKnown false.
		if (pData.length > WF_WFCP_RESPONSE_ENCRYPT_SUPPORT_OFFSET) {
			// Java bytes are signed, so only values 1 to 127 count as true, while 0 and 0x80 to
			// 0xFF give false.
			supportsEncryption =pData[WF_WFCP_RESPONSE_ENCRYPT_SUPPORT_OFFSET]> 0;
			supportsEncryptionKnown = true;
		} else {
			logger.e("construct failed to decode supportsEncryption");
			supportsEncryption =true;	// default
			supportsEncryptionKnown = false;
		}
		
		if (pData.length > WF_WFCP_RESPONSE_BL_CMD_VERSION_OFFSET) {
			bootloaderCommandVersion = pData[WF_WFCP_RESPONSE_BL_CMD_VERSION_OFFSET];
			bootloaderCommandVersionKnown = true;
		} else {
			logger.e("construct failed to decode bootloaderCommandVersion");
			bootloaderCommandVersion = 0;
			bootloaderCommandVersionKnown = false;
		}
	}

	public boolean isSupportsEncryption() {
		return supportsEncryption;
	}
	
	public byte getBootloaderCommandVersion() {
		return bootloaderCommandVersion;
	}

	

	public boolean isSupportsEncryptionKnown() {
		return supportsEncryptionKnown;
	}
	public boolean isBootloaderCommandVersionKnown() {
		return bootloaderCommandVersionKnown;
	}

	@Override
	public String toString() {
		return "FCPR_InitDataTansferPacket [supportsEncryption="
				+ supportsEncryption 
				+ ", supportsEncryptionKnown=" + supportsEncryptionKnown
				+ ", bootloaderCommandVersionKnown=" + bootloaderCommandVersionKnown
				+ ", bootloaderCommandVersion=" + bootloaderCommandVersion
				+ ", getRspCode()=" + getRspCode()
				+ "]";
	}

	/**
	 * The result is 6 bytes, or 14 with device info: op code, base address least significant byte
	 * first, encryptedByte, then product id, vendor id, hardware version, model number and
	 * capabilities; for example 0x00012345 is sent as 0x45, 0x23, 0x01, 0x00.
	 */
	public static byte[] encodeRequest(long ulBaseAddress, byte encryptedByte, FCPR_ReadDeviceInfoPacket readDeviceInfoPacket) {
		byte data [] = new byte[20];
		int i = 0;
		data[i++]	=	FCP_OpCode.INIT_DATA_TRANSFER.getCode();
		data[i++]	=	(byte) ulBaseAddress;
		data[i++]	=	(byte) (ulBaseAddress >> 8);
		data[i++]	=	(byte) (ulBaseAddress >> 16);
		data[i++]	=	(byte) (ulBaseAddress >> 24);
		data[i++]	=	encryptedByte;
		
		if (readDeviceInfoPacket != null && readDeviceInfoPacket.successfull()) {
			logger.i("sendInitTransferRequest add device info", readDeviceInfoPacket);
			data[i++] = readDeviceInfoPacket.getProductId(0);
			data[i++] = readDeviceInfoPacket.getProductId(1);
			data[i++] = readDeviceInfoPacket.getVendorId();
			data[i++] = readDeviceInfoPacket.getHardwareVersion();
			data[i++] = readDeviceInfoPacket.getModelNumber(0);
			data[i++] = readDeviceInfoPacket.getModelNumber(1);
			data[i++] = readDeviceInfoPacket.getDeviceCapabilities(0);
			data[i++] = readDeviceInfoPacket.getDeviceCapabilities(1);
		}
		
		return Arrays.copyOfRange(data, 0, i);
	}

}

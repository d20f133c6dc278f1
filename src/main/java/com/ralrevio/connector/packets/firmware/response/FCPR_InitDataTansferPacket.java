/*
 * Handles the init data transfer exchange. The constructor reads two optional bytes after the
 * response code: an encryption-support flag and a bootloader command version. For each it records
 * whether the byte was present, so callers can tell a real value from a default. encodeRequest
 * builds the outgoing command: the opcode, a 32-bit base address low byte first, and an encryption
 * byte. When it is given a successful device info response, it also appends eight device identity
 * bytes taken from that response.
 */
package com.ralrevio.connector.packets.firmware.response;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;

import java.util.Arrays;

public class FCPR_InitDataTansferPacket extends FCPR_Packet {
	
	@NonNull private static final Logger L = new Logger("FCPR_InitDataTansferPacket");
	
	private final boolean supportsEncryption;
	
	private final boolean supportsEncryptionKnown;
	
	private final boolean bootloaderCommandVersionKnown;
	
	private final byte bootloaderCommandVersion;

	public FCPR_InitDataTansferPacket(@NonNull byte[] data) {
		super(Type.FCPR_InitDataTansferPacket, data);
		
		// Byte 2 exists only when the array is longer than 2. A positive byte means support; zero,
		// or a signed negative byte (raw 0x80 to 0xFF), means none.
		if (data.length>WF_WFCP_RESPONSE_ENCRYPT_SUPPORT_OFFSET) {
			supportsEncryption = (data[WF_WFCP_RESPONSE_ENCRYPT_SUPPORT_OFFSET] > 0) ? true : false;
			supportsEncryptionKnown = true;
		}
		else {
			L.e("construct failed to decode supportsEncryption");
			// When the byte is missing, encryption support is assumed true and the Known flag is
			// false.
			supportsEncryption = true;
			supportsEncryptionKnown = false;
		}
		
		// The version at byte 3 needs a length of at least 4; otherwise it is 0 and its Known flag
		// is false.
		if (data.length>WF_WFCP_RESPONSE_BL_CMD_VERSION_OFFSET) {
			bootloaderCommandVersion = data[WF_WFCP_RESPONSE_BL_CMD_VERSION_OFFSET];
			bootloaderCommandVersionKnown = true;
		}
		else {
			L.e("construct failed to decode bootloaderCommandVersion");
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
		return "FCPR_InitDataTansferPacket [supportsEncryption=" + supportsEncryption + ", supportsEncryptionKnown="
				+ supportsEncryptionKnown + ", bootloaderCommandVersionKnown=" + bootloaderCommandVersionKnown + ", "
				+ "bootloaderCommandVersion=" + bootloaderCommandVersion + ", getRspCode()=" + getRspCode() + "]";
	}

	/**
	 * Encode a request to initialize the firmware transfer, optionally including
	 * the device info of a successful read device info response.
	 */
	public static byte[] encodeRequest(long ulBaseAddress, byte encryptedByte, FCPR_ReadDeviceInfoPacket readDeviceInfoPacket) {
		// Sized for the largest packet, then trimmed to the bytes actually written: 6 without
		// device info, or 14 with it.
		byte data[] = new byte[WF_WFCP_MAX_PACKET_SIZE];
		int offset=0;
		data[offset++] = FCP_OpCode.INIT_DATA_TRANSFER;
		// Written low byte first, so address 0x00012345 is sent as 45 23 01 00.
		data[offset++] = (byte)ulBaseAddress;
		data[offset++] = (byte)(ulBaseAddress>>8);
		data[offset++] = (byte)(ulBaseAddress>>16);
		data[offset++] = (byte)(ulBaseAddress>>24);
		data[offset++] = encryptedByte;
		
		// A null or unsuccessful device info response adds nothing, so the request stays at 6
		// bytes.
		if (readDeviceInfoPacket!=null && readDeviceInfoPacket.successfull()) {
			L.i("sendInitTransferRequest add device info", readDeviceInfoPacket);
			data[offset++] = readDeviceInfoPacket.getProductId(0);
			data[offset++] = readDeviceInfoPacket.getProductId(1);
			data[offset++] = readDeviceInfoPacket.getVendorId();
			data[offset++] = readDeviceInfoPacket.getHardwareVersion();
			data[offset++] = readDeviceInfoPacket.getModelNumber(0);
			data[offset++] = readDeviceInfoPacket.getModelNumber(1);
			data[offset++] = readDeviceInfoPacket.getDeviceCapabilities(0);
			data[offset++] = readDeviceInfoPacket.getDeviceCapabilities(1);
		}
		return Arrays.copyOfRange(data, 0, offset);
		
	}
}

/*
 * Handles the device info response and its request. On a successful response code, the constructor
 * reads twelve fixed bytes in order from offset 2: product id, vendor id, hardware version, model
 * number, device capabilities and bootloader version. It then reads an optional trailing platform
 * byte. On failure every field is zero. The indexed getters feed
 * FCPR_InitDataTansferPacket.encodeRequest, which copies eight of these bytes into the init
 * transfer command.
 */
package com.ralrevio.connector.packets.firmware.response;

import androidx.annotation.NonNull;

import java.util.Arrays;

public class FCPR_ReadDeviceInfoPacket extends FCPR_Packet {

	/**
	 * Used as the platform byte when a successful response ends before that byte.
	 */
	private static final byte		WF_WFCP_DEFAULT_WAHOO_BLUE_PLATFORM		= 0x2;

	/**
	 * Sent with the request, low byte first.
	 */
	private static final int WF_WFCP_PASSCODE = 		 	0xFCEE;

	@NonNull private final byte     productId[]; //Product ID*   (2 bytes)
	private final byte		vendorId;	//        VendorId    (1 byte)
	private final byte		hardwareVersion;	//        HW Version*  (1 byte)
	@NonNull private final byte		modelNumber[]; //Mode Number*   (2 bytes)*
	@NonNull private final byte		deviceCapabilities[]; //Device Capabilities*  (2 bytes)*
	@NonNull private final byte		bootloaderVersion[]; //Bootloader Version*  (4 bytes)*
	private final byte		wahooBluePlatform;	//        Wahoo Blue Platform* (1 byte)

	public FCPR_ReadDeviceInfoPacket(@NonNull byte[] data) {
		super(Type.FCPR_ReadDeviceInfoPacket, data);
		// The arrays are allocated before the branch, so both paths fill the same fixed sizes and
		// each final field is assigned exactly once.
		productId = new byte[2];
		modelNumber = new byte[2];
		deviceCapabilities = new byte[2];
		bootloaderVersion = new byte[4];

		if (successfull()) {
			int offset = WF_WFCP_RESPONSE_ENCRYPT_SUPPORT_OFFSET;
			productId[0] = data[offset++];
			productId[1] = data[offset++];
			vendorId = data[offset++];
			hardwareVersion = data[offset++];
			modelNumber[0] = data[offset++];
			modelNumber[1] = data[offset++];
			deviceCapabilities[0] = data[offset++];
			deviceCapabilities[1] = data[offset++];
			bootloaderVersion[0] = data[offset++];
			bootloaderVersion[1] = data[offset++];
			bootloaderVersion[2] = data[offset++];
			bootloaderVersion[3] = data[offset++];
			// After the twelve fixed reads the offset is 14. A 14-byte response therefore takes
			// the default 0x2, while a response of 15 bytes or more supplies its own value.
			if (data.length>offset) {
				wahooBluePlatform = data[offset++];
			}
			else {
				wahooBluePlatform = WF_WFCP_DEFAULT_WAHOO_BLUE_PLATFORM;
			}
		}
		else {
			productId[0] = 0;
			productId[1] = 0;
			vendorId = 0;
			hardwareVersion = 0;
			modelNumber[0] = 0;
			modelNumber[1] = 0;
			deviceCapabilities[0] = 0;
			deviceCapabilities[1] = 0;
			bootloaderVersion[0] = 0;
			bootloaderVersion[1] = 0;
			bootloaderVersion[2] = 0;
			bootloaderVersion[3] = 0;
			wahooBluePlatform = 0;
		}
	}

	@Override
	public String toString() {
		return "FCPR_ReadDeviceInfoPacket [productId=" + Arrays.toString(productId) + ", vendorId=" + vendorId + ", hardwareVersion=" + hardwareVersion + ", "
				+ "modelNumber=" + Arrays.toString(modelNumber) + ", deviceCapabilities=" + Arrays.toString(deviceCapabilities) + ", bootloaderVersion="
						+ Arrays.toString(bootloaderVersion) + ", wahooBluePlatform=" + wahooBluePlatform + ", successfull()=" + successfull() + "]";
	}

	/**
	 * Encode a request to retrieve the device info from a wireless device (includes model number).
	 */
	@NonNull
	public static byte[] encodeRequest() {
		// Three bytes: the opcode, then the passcode split low byte first.
		byte[] data = new byte[3];
		data[0] = FCP_OpCode.READ_DEVICE_INFO;
		data[1] = (byte)WF_WFCP_PASSCODE;
		data[2] = (byte)(WF_WFCP_PASSCODE>>8);
		return data;
				
	}

	/**
	 * The index must be 0 or 1; any other index throws ArrayIndexOutOfBoundsException.
	 */
	public byte getProductId(int index) {
		return productId[index];
	}


	public byte getVendorId() {
		return vendorId;
	}


	public byte getHardwareVersion() {
		return hardwareVersion;
	}


	/**
	 * The index must be 0 or 1, as for the product id.
	 */
	public byte getModelNumber(int index) {
		return modelNumber[index];
	}


	/**
	 * The index must be 0 or 1.
	 */
	public byte getDeviceCapabilities(int index) {
		return deviceCapabilities[index];
	}


	/**
	 * The index ranges from 0 to 3.
	 */
	public byte getBootloaderVersion(int index) {
		return bootloaderVersion[index];
	}


	public byte getWahooBluePlatform() {
		return wahooBluePlatform;
	}
}

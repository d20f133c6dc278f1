/*
 * Decodes the reply to a read-device-info request and builds that 3-byte request. On success the
 * constructor copies twelve bytes in order from offset 2 into product id, vendor id, hardware
 * version, model number, capabilities and bootloader version, then reads one optional trailing
 * platform byte; on failure every field is 0. The indexed getters expose single bytes, which
 * FCPR_InitDataTansferPacket.encodeRequest copies into its request.
 */
package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

public class FCPR_ReadDeviceInfoPacket extends FCPR_Packet {
	
	private final byte[] productId = new byte[2];
	private final byte vendorId;
	private final byte hardwareVersion;
	private final byte[] modelNumber = new byte[2];
	private final byte[] deviceCapabilities = new byte[2];
	private final byte[] bootloaderVersion = new byte[4];
	private final byte wahooBluePlatform;

	public FCPR_ReadDeviceInfoPacket(byte[] pData) { 
		super(Packet.Type.FCPR_ReadDeviceInfoPacket, pData);
		
		if (successfull()) {
			// Start after the op code and response code; a successful reply must hold at least 14
			// bytes, bytes 2 through 13, or this block throws ArrayIndexOutOfBoundsException.
			int i = 2;
			productId[0] = pData[i++];
			productId[1] = pData[i++];
			vendorId = pData[i++];
			hardwareVersion = pData[i++];
			modelNumber[0] = pData[i++];
			modelNumber[1] = pData[i++];
			deviceCapabilities[0] = pData[i++];
			deviceCapabilities[1] = pData[i++];
			bootloaderVersion[0] = pData[i++];
			bootloaderVersion[1] = pData[i++];
			bootloaderVersion[2] = pData[i++];
			bootloaderVersion[3] = pData[i++];
			
			// A 15th byte, at index 14, fills the platform field; a 14-byte reply gets 2 instead,
			// which differs from the 0 set on failure.
			if (pData.length > i) {
				wahooBluePlatform = pData[i++];  // optional trailing byte
			} else {
				wahooBluePlatform = 2;
			}
			
		} else {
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
		return "FCPR_ReadDeviceInfoPacket [productId=" + Arrays.toString(productId)
				+ ", vendorId=" + vendorId
				+ ", hardwareVersion=" + hardwareVersion
				+ ", modelNumber=" + Arrays.toString(modelNumber)
				+ ", deviceCapabilities=" + Arrays.toString(deviceCapabilities)
				+ ", bootloaderVersion=" + Arrays.toString(bootloaderVersion)
				+ ", wahooBluePlatform=" + wahooBluePlatform
				+ ", successfull()=" + successfull()
				+ "]";
	}
	
	public static byte[] encodeRequest() {
		byte data [] = new byte[3];
		data[0] = FCP_OpCode.READ_DEVICE_INFO.getCode();
		data[1] = (byte) 0xEE;
		data[2] = (byte) 0xFC;
		return data;
	}

	/**
	 * index must be 0 or 1 here and in the other two-byte getters, and 0 to 3 for
	 * getBootloaderVersion; other values throw ArrayIndexOutOfBoundsException.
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

	public byte getModelNumber(int index) {
		return modelNumber[index];
	}

	public byte getDeviceCapabilities(int index) {
		return deviceCapabilities[index];
	}

	public byte getBootloaderVersion(int index) {
		return bootloaderVersion[index];
	}

	public byte getWahooBluePlatform() {
		return wahooBluePlatform;
	}
}

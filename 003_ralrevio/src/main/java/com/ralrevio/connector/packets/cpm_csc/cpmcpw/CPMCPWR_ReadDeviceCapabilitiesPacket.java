/*
 * Decodes the device capabilities word from a reply, and builds the request, which carries a
 * 16-bit passcode after the opcode.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_ReadDeviceCapabilitiesPacket extends CPMCPWR_Packet {
	
	private final int deviceCapabilities;
	
	public CPMCPWR_ReadDeviceCapabilitiesPacket(CPMCPWR_RspCode responseCode, Decoder d) {
		super(Packet.Type.CPMCPWR_ReadDeviceCapabilitiesPacket, responseCode);
		// Only a successful reply carries the unsigned 16-bit word; otherwise -1 is stored, which
		// lies outside the 0..65535 range a real word can take.
		if (responseCode.success()) {
			deviceCapabilities = d.uint16();
		} else {
			deviceCapabilities = -1;
		}
	}

	public int getDeviceCapabilities() {
		return deviceCapabilities;
	}

    @Override
	public String toString() {
		return "CPMCPWR_ReadDeviceCapabilitiesPacket [deviceCapabilities=" + deviceCapabilities + "]";
	}
	
	public static byte[] encodeRequest(int passcode) {
		byte data[] = new byte[3];
		data[0] = CPMCPW_Packet.CPMCPW_OpCode.READ_DEVICE_CAPABILITIES.getCode();
		data[1] = (byte) passcode;
		data[2] = (byte) (passcode >> 8);
		return data;
	}
}

/*
 * Decodes a temperature reading from a read-temperature reply, and builds the one-byte request.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_ReadTemperaturePacket extends CPMCPWR_Packet {

	private final int temperature;
	
	public CPMCPWR_ReadTemperaturePacket(CPMCPWR_RspCode responseCode, Decoder d) {
		super(Packet.Type.CPMCPWR_ReadTemperaturePacket, responseCode);
		if (success()) {
			// A single unsigned byte with no scaling applied, so the value is 0..255.
			temperature = d.uint8();
		} else {
			// -1 on failure lies outside the 0..255 range of a real reading, so the two cases can
			// be told apart by value alone.
			temperature = -1;
		}
	}

	public int getTemperature() {
		return temperature;
	}

	@Override
	public String toString() {
		return "CPMCPWR_ReadTemperaturePacket [temperature=" + temperature + ", getResponseCode()=" + getRspCode() + "]";
	}

	public static byte encodeRequest() {
		return CPMCPW_Packet.CPMCPW_OpCode.READ_TEMPERATURE.getCode();
	}
}

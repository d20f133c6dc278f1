/*
 * Decodes a device info reply into a serial number and an antId value for the
 * BikeTrainer.DeviceInfo view, and builds the request that carries a passcode.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_ReadDeviceInfoPacket extends CPMCPWR_Packet implements BikeTrainer.DeviceInfo {
	
	private final long serialNumber;
	private final int antId;
	
	public CPMCPWR_ReadDeviceInfoPacket(@NonNull CPMCPWR_RspCode responseCode, @NonNull Decoder d) {
        super(Packet.Type.CPMCPWR_ReadDeviceInfoPacket, responseCode);

        // The serial is an unsigned 32-bit value held in a long, because values above 2147483647
        // do not fit an int; it and the 16-bit id are read whatever the response code.
        serialNumber = d.uint32();
        antId = d.uint16();
	}
	
	public static @NonNull byte[] encodeRequest(int passcode) {
		// The low passcode byte comes before the high one, as in the other passcode requests.
		byte data[] = new byte[3];
		data[0] = CPMCPW_Packet.CPMCPW_OpCode.READ_DEVICE_INFO.getCode();
		data[1] = (byte) passcode;
		data[2] = (byte) (passcode >> 8);
		return data;
	}

	@Override
	public long getSerialNumber() {
		return serialNumber;
	}

	@Override
	public int getAntId() {
		return antId;
	}

	@Override
	public String toString() {
		return "CPMCPWR_ReadDeviceInfoPacket [serialNumber=" + serialNumber + ", antId=" + antId + "]";
	}
}

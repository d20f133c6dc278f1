/*
 * Wraps the device's answer to a JTAG-enable request so that callers can tell it apart by its Type
 * and log whether it succeeded.
 */
package com.ralrevio.connector.packets.firmware.response;

import androidx.annotation.NonNull;

/**
 * Response to a request to enable the device's JTAG port. Carries only the response code, which is read from byte 1.
 */
public class FCPR_EnableJTAGPacket extends FCPR_Packet {

	public FCPR_EnableJTAGPacket(@NonNull byte[] data) {
		// Only the Type tag is set here; the data array goes unchanged to FCPR_Packet.
		super(Type.FCPR_EnableJTAGPacket, data);
	}

	@Override
	public String toString() {
		return "FCPR_EnableJTAGPacket [successfull()=" + successfull() + "]";
	}
}

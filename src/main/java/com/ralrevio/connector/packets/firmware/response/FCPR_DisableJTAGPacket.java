/*
 * Wraps the device's answer to a JTAG-disable request so that callers can tell it apart by its
 * Type and log whether it succeeded.
 */
package com.ralrevio.connector.packets.firmware.response;

import androidx.annotation.NonNull;

/**
 * Response to a request to disable the device's JTAG port. Carries only the response code, which is read from byte 1.
 */
public class FCPR_DisableJTAGPacket extends FCPR_Packet {

	public FCPR_DisableJTAGPacket(@NonNull byte[] data) {
		// Only the Type tag is set here; the data array goes unchanged to FCPR_Packet.
		super(Type.FCPR_DisableJTAGPacket, data);
	}

	@Override
	public String toString() {
		return "FCPR_DisableJTAGPacket [successfull()=" + successfull() + "]";
	}
}

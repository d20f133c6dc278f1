/*
 * Wraps the device's answer to an end-of-transfer request so that callers can tell it apart by its
 * Type and log its outcome.
 */
package com.ralrevio.connector.packets.firmware.response;

import androidx.annotation.NonNull;

/**
 * Response to a request to end the firmware transfer. Carries only the response code, which is read from byte 1.
 */
public class FCPR_EndTransferPacket extends FCPR_Packet {

	public FCPR_EndTransferPacket(@NonNull byte[] data) {
		// Only the Type tag is set here; the data array goes unchanged to FCPR_Packet.
		super(Type.FCPR_EndTransferPacket, data);
	}

	@Override
	public String toString() {
		return "FCPR_EndTransferPacket [successfull()=" + successfull() + "]";
	}
}

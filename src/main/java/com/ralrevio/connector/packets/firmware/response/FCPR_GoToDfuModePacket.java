/*
 * Wraps the device's answer to a request to enter DFU mode so that callers can tell it apart by
 * its Type and log its outcome.
 */
package com.ralrevio.connector.packets.firmware.response;

import androidx.annotation.NonNull;

/**
 * Response to a request to restart the device in its DFU bootloader. Carries only the response code, which is read from byte 1.
 */
public class FCPR_GoToDfuModePacket extends FCPR_Packet {

	public FCPR_GoToDfuModePacket(@NonNull byte[] data) {
		// Only the Type tag is set here; the data array goes unchanged to FCPR_Packet.
		super(Type.FCPR_GoToDfuModePacket, data);
	}

	@Override
	public String toString() {
		return "FCPR_GoToDfuModePacket [successfull()=" + successfull() + "]";
	}
}

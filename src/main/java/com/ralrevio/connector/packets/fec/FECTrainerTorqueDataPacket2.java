package com.ralrevio.connector.packets.fec;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMM_Packet;

public class FECTrainerTorqueDataPacket2 {

	/**
	 * Parse the payload portion of an FEC trainer torque data page.
	 */
	public static CPMM_Packet create(@NonNull Decoder d) {
		final CPMM_Packet p =  new CPMM_Packet();
		
		// Byte 1 is not used
		d.uint8();

		// The read order fixes the payload layout: revs (1 byte), ticks (2), torque (2).
		// Reordering these reads misparses every field.
		final int wheelRevs = d.uint8();
		final int wheelTicks_1_2048sec = d.uint16();
		final int accumTorque_1_32Nm = d.uint16();

		p.setWheelRevs(wheelRevs, wheelTicks_1_2048sec, 32000, 2048);
		// Torque is in 1/32 N·m, so a raw value of 64 means 2 N·m. It is tagged as measured at the
		// wheel.
		p.setAccumTorque(accumTorque_1_32Nm, BikeTorque.TorqueSource.WHEEL);
		
		return p;
	}
}

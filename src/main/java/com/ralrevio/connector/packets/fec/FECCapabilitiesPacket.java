/*
 * Decodes a capabilities data page into the trainer's maximum resistance and three supported-mode
 * flags, reading the bytes in wire order after four bytes whose values it does not keep.
 */
package com.ralrevio.connector.packets.fec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class FECCapabilitiesPacket extends FECPacket {

	private @Nullable Integer mMaximumResistance;        // Max resistance in N/rad/s
	private boolean mSupportsBasicResistanceMode = false;
	private boolean mSupportsTargetPowerMode     = false;
	private boolean mSupportsSimulationMode      = false;

    protected FECCapabilitiesPacket(@NonNull final Decoder d) {
		super(Packet.Type.FECCapabilitiesPacket);

		// Skipped bytes
		d.uint8();
		d.uint8();
		d.uint8();
		d.uint8();

		{
			final int maximumResistance = d.uint16();
			// 65535 marks the maximum as unknown, so the getter returns null.
			if (maximumResistance != 65535) {
				mMaximumResistance = (maximumResistance);
			}
		}

		{
			final int capabilities = d.uint8();
			// Each mode is one bit: 0x05, for example, turns on basic resistance (bit 0) and
			// simulation (bit 2) but not target power (bit 1); higher bits are ignored.
			mSupportsBasicResistanceMode = ((capabilities & 0x01) == 0x01);
			mSupportsTargetPowerMode     = ((capabilities & 0x02) == 0x02);
			mSupportsSimulationMode      = ((capabilities & 0x04) == 0x04);
		}
	}

	@Nullable public Integer getMaximumResistance() {
		return mMaximumResistance;
	}

	public boolean supportsBasicResistanceMode() {
		return mSupportsBasicResistanceMode;
	}
	
	public boolean supportsTargetPowerMode() {
		return mSupportsTargetPowerMode;
	}
	
	public boolean supportsSimulationMode() {
		return mSupportsSimulationMode;
	}

}

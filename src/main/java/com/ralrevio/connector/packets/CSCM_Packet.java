/*
 * Decodes a cycling speed and cadence measurement whose one-byte flags choose wheel and crank
 * sections, or wraps values passed in directly. Absent sections are stored as null, so the
 * has-methods test for null and the getters return -1 instead.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.cpm_csc.CrankRevsPacket;
import com.ralrevio.connector.packets.cpm_csc.WheelRevsPacket;

/**
 * CSCM = BTLE Cycling Speed And Cadence Measurement
 */
public class CSCM_Packet extends Packet implements CrankRevsPacket, WheelRevsPacket {

	/**
	 * Boxed so that null can mark a missing section.
	 */
	private final Long wheelRevs;
	private final Integer wheelRevsTicks;
	private final Integer crankRevs;
	private final Integer crankRevsTicks;

	@Override
	public String toString() {
		return "CSCM_Packet [crankRevs=" + crankRevs + 
				", crankRevsTicks_1_1024Sec=" + crankRevsTicks +
				", wheelRevs="+ wheelRevs + 
				", wheelRevsTicks_1_1024Sec=" + wheelRevsTicks + 
				"]";
	}

	/**
	 * Passing null for revs marks that section absent; hasWheelRevs and hasCrankRevs check only
	 * the revs, not the ticks.
	 */
	public CSCM_Packet(long msSinceReference, Integer crankRevs, Integer crankRevsTicks_1_1024Sec, Long wheelRevs, Integer wheelRevsTicks_1_1024Sec) {
		super(Type.CSCM_Packet, msSinceReference);
		this.crankRevs = crankRevs;
		this.crankRevsTicks = crankRevsTicks_1_1024Sec;
		this.wheelRevs = wheelRevs;
		this.wheelRevsTicks = wheelRevsTicks_1_1024Sec;
	}

	public CSCM_Packet(byte[] data) {
		super(Type.CSCM_Packet);

		int i = 0;

		// Bit 0 selects wheel data and bit 1 crank data, with wheel data first; flags 0x03 mean 1
		// + 6 + 4 = 11 bytes.
		int flags = Decode.uint8(data[i++]);

		boolean wheelPresent = ((flags & 0x01) > 0);
		boolean crankPresent = ((flags & 0x02) > 0);

		if (wheelPresent) {
			this.wheelRevs 		= Decode.uint32(data[i++], data[i++], data[i++], data[i++]);
			this.wheelRevsTicks	= Decode.uint16(data[i++], data[i++]);
		} else {
			this.wheelRevs = null;
			this.wheelRevsTicks = null;
		}

		if (crankPresent) {
			this.crankRevs 			= Decode.uint16(data[i++], data[i++]);
			this.crankRevsTicks 	= Decode.uint16(data[i++], data[i++]);
		} else {
			this.crankRevs = null;
			this.crankRevsTicks = null;
		}

	}
	
	//=====================================================================================================================

	public boolean hasWheelRevs() {
		return wheelRevs != null;
	}

	public long getWheelRevs() {
	    if (wheelRevs != null) {
	        // Masks to 32 bits, so a Long of 4294967297 given to the constructor is returned as 1.
	        return wheelRevs & 0xFFFFFFFFL;
	    } else {
		    return -1;
	    }
	}
	
	/**
	 * 16-bit ticks at 1024 per second wrap after 64 seconds.
	 */
	public int getWheelRevsTickRolloverMs() {
		return 64*1000;
	}

	public int getWheelRevsTicks() {
		if (wheelRevsTicks != null) {
			return wheelRevsTicks;
		} else {
		    return -1;
		}
	}

	public int getWheelRevsTicksPerSecond() {
		return 1024;
	}

	//=====================================================================================================================

	public boolean hasCrankRevs() {
		return crankRevs != null;
	}

    public int getCrankRevs() {
        if (crankRevs != null) {
            // Masks to 16 bits: 65537 becomes 1.
            return crankRevs & 0xFFFF;
        } else {
            return -1;
        }
    }
	
	public int getCrankRevsTickRolloverMs() {
		return 64*1000;
	}

	public int getCrankRevsTicks() {
		if (crankRevsTicks != null) {
			return crankRevsTicks;
		} else {
	        return -1;
		}
	}

	public int getCrankRevsTicksPerSecond() {
		return 1024;
	}

}

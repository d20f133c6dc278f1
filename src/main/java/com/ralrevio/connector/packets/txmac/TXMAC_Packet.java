/*
 * Holds one motion packet: three ma values, a motion count with its paired time value, and up to
 * three optional measurements. One constructor takes the values directly along with a time. The
 * other reads them from a decoder in a fixed order, where bits of a leading flags byte say which
 * optional fields follow. Getters give 0 for an absent optional field, so the has methods are
 * needed to tell absence from a real zero.
 */
package com.ralrevio.connector.packets.txmac;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * A TXMAC_Packet 
 */
public class TXMAC_Packet extends Packet {

	// =======================================================================================
	// Data
	// =======================================================================================

	private final int maX;
	private final int maY;
	private final int maZ;
	private final int motionCount;
	private final int motionCountTime1024;
	/**
	 * Null when the packet lacks the field; boxed so absence can be told apart from zero.
	 */
	private final Integer gctMs;
	private final Integer tapCount;
	private final Integer verticalOsc;
	
	// =======================================================================================
	// Construction
	// =======================================================================================
	
	public TXMAC_Packet(long timeMs, int maX, int maY, int maZ, 
			int motionCount, int motionCountTime1024, 
			Integer gctMs, Integer tapCount, Integer verticalOsc) {
		super(Type.TXMAC_Packet, timeMs);
		this.maX = maX;
		this.maY = maY;
		this.maZ = maZ;
		this.motionCount = motionCount;
		this.motionCountTime1024 = motionCountTime1024;
		this.gctMs = gctMs;
		this.tapCount = tapCount;
		this.verticalOsc = verticalOsc;
	}
	
	public TXMAC_Packet(Decoder decoder) {
		// The decoding path passes no time to Packet, unlike the value constructor.
		super(Type.TXMAC_Packet);
		
		// Only bits 0 to 2 are tested; other bits are ignored.
		final int flags = decoder.uint8();
		
		motionCountTime1024 = decoder.uint16();
		motionCount = decoder.uint8();
		
		maX = decoder.uint24();
		maY = decoder.uint24();
		maZ = decoder.uint24();
		
		// Optional fields follow in bit order, each only if its bit is set: flags 0x05 reads a tap
		// count and then a vertical oscillation, with no GCT between them.
		final boolean hasDoubleTap = (flags & 0x01) > 0;
		tapCount = hasDoubleTap ? decoder.uint8() : null;
		
		final boolean hasGct = (flags & 0x02) > 0;
		gctMs = hasGct ? decoder.uint16() : null;
		
		final boolean hasVerticalOsc = (flags & 0x04) > 0;
		verticalOsc = hasVerticalOsc ? decoder.uint16() : null;
	}
	
	// =======================================================================================
	// Getters
	// =======================================================================================

	public int getGctMs() {
		// Returns 0 when the field is absent; use hasGct to tell that case from a real zero.
		return gctMs != null ? gctMs : 0;
	}

	public int getMa_x() {
		return maX;
	}

	public int getMa_y() {
		return maY;
	}

	public int getMa_z() {
		return maZ;
	}

	public int getMotionCount() {
		return motionCount;
	}

	public int getMotionCountTime1024() {
		return motionCountTime1024;
	}

	public int getTapCount() {
		return tapCount != null ? tapCount : 0;
	}

	public int getVerticalOsc() {
		return verticalOsc != null ? verticalOsc : 0;
	}

	public boolean hasGct() {
		return gctMs != null;
	}

	public boolean hasTapCount() {
		return tapCount != null;
	}

	public boolean hasVerticalOsc() {
		return verticalOsc != null;
	}
	
	// =======================================================================================
	// Packet Impl
	// =======================================================================================
	
	@Override
	public String toString() {
		return "TXMAC_Packet [ma_x=" + maX + ", ma_y=" + maY
				+ ", ma_z=" + maZ + ", motionCount=" + motionCount
				+ ", motionCountTime1024=" + motionCountTime1024 + ", gctMs="
				+ gctMs + ", tapCount=" + tapCount + ", verticalOsc="
				+ verticalOsc + "]";
	}

}

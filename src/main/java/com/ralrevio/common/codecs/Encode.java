/*
 * Static encoders that write integers, floats, UUIDs and colon-separated hex addresses into byte
 * arrays, plus bit setters and range clamps. The intNN helpers keep only the low bits of each
 * shifted value, while the sintNN and uintNN wrappers first check that the value fits the signed
 * or unsigned range and throw IllegalArgumentException otherwise. LE methods put the least
 * significant byte first, matching what Decode and Decoder read, and BE methods put it last.
 */
package com.ralrevio.common.codecs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.util.NumberUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class Encode {

	/**
	 * Two's-complement bounds used by the sint range checks and the latch methods below.
	 */
	public static final int SINT8_MIN = -128;
	public static final int SINT8_MAX = 127;

	public static final int SINT16_MIN = -32768;
	public static final int SINT16_MAX = 32767;

	public static final long SINT32_MIN = -2147483648L;
	public static final long SINT32_MAX = 2147483647L;

	/**
	 * @param value to clear or set bit on
	 * @param bit the bit to clear or set (lsb is 0)
	 * @param set true to set else clear the bit
	 * @return value with newly set/cleared bit
	 */
	public static int bit(int value, int bit, boolean set) {
		// Only bits 0 to 7 are accepted, as in Decode.bit.
		if (bit < 0 || bit > 7) {
			throw new IllegalArgumentException("" + bit);
		} else if (set) {
			int mask = 0x01 << bit;
			return value | mask;
		} else {
			// Clearing ANDs with the inverted mask, so every other bit of value, including bits
			// above 7, is kept.
			int mask = ~(0x01 << bit);
			return value & mask;

		}
	}
	
	/**
	 * @param bitCount bits counter from 0
	 * @param set true to turn bit on else off
	 */
	public static void bit(@NonNull byte[] bytes, int bitCount, boolean set) {
		// Uses the same numbering as Decode.bit on arrays, so bitCount 10 changes bit 2 of
		// bytes[1]; the array is modified in place.
		int byteOffset = bitCount / 8;
		int bitOffset = bitCount % 8;
				
		if (set) {
			bytes[byteOffset] |= (0x01 << bitOffset);  // set the bit
		} else {
			bytes[byteOffset] &= ~(0x01 << bitOffset); // clear the bit
		}
	}

	@NonNull
	public static byte[] float4_LE(float value) {
		ByteBuffer bb = ByteBuffer.allocate(4);
		assert bb != null;
		// Little-endian, so Decode.float4_LE reads the same float back.
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb.putFloat(value).array();
	}

	@NonNull
	public static byte[] int16_BE(int value) {
		byte[] bytes = new byte[2];
		// High byte first; the byte casts keep only the low 8 bits of each shift, so bits above 16
		// are dropped and -2 gives {0xFF, 0xFE}.
		bytes[0] = (byte) (value >> 8);
		bytes[1] = (byte) (value);
		return bytes;
	}

	@NonNull
	public static byte[] int16_LE(int value) {
		byte[] bytes = new byte[2];
		bytes[0] = (byte) (value);
		bytes[1] = (byte) (value >> 8);
		return bytes;
	}

	@NonNull
	public static byte[] int24_LE(int value) {
		byte[] bytes = new byte[3];
		bytes[0] = (byte) (value);
		bytes[1] = (byte) (value >> 8);
		bytes[2] = (byte) (value >> 16);
		return bytes;
	}
	
	@NonNull
	public static byte[] int32_BE(long value) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (value >> 24);
		bytes[1] = (byte) (value >> 16);
		bytes[2] = (byte) (value >> 8);
		bytes[3] = (byte) (value);
		return bytes;
	}

	@NonNull
	public static byte[] int32_LE(long value) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (value);
		bytes[1] = (byte) (value >> 8);
		bytes[2] = (byte) (value >> 16);
		bytes[3] = (byte) (value >> 24);
		return bytes;
	}

	@NonNull
	public static byte[] int48_LE(long value) {
		byte[] bytes = new byte[6];
		bytes[0] = (byte) (value);
		bytes[1] = (byte) (value >> 8);
		bytes[2] = (byte) (value >> 16);
		bytes[3] = (byte) (value >> 24);
		bytes[4] = (byte) (value >> 32);
		bytes[5] = (byte) (value >> 40);
		return bytes;
	}

	@NonNull
	private static byte[] int64_LE(long value) {
		byte[] bytes = new byte[8];
		bytes[0] = (byte) (value);
		bytes[1] = (byte) (value >> 8);
		bytes[2] = (byte) (value >> 16);
		bytes[3] = (byte) (value >> 24);
		bytes[4] = (byte) (value >> 32);
		bytes[5] = (byte) (value >> 40);
		bytes[6] = (byte) (value >> 48);
		bytes[7] = (byte) (value >> 56);
		return bytes;
	}
	
	@NonNull
	public static byte[] int8(int value) {
		byte[] bytes = new byte[1];
		bytes[0] = (byte) (value);
		return bytes;
	}

	/**
	 * @param value not latched, may be < SINT16_MIN
	 * @return latched value, will be >= SINT16_MIN
	 */
	public static int latch_sint16(int value) {
		// The bounds passed to NumberUtils.between are the same ones sint16_BE and sint16_LE
		// accept.
		return NumberUtils.between(value, SINT16_MIN, SINT16_MAX);
	}

	/**
	 * @param value not latched, may be < SINT32_MIN
	 * @return latched value, will be >= SINT32_MIN
	 */
	public static long latch_sint32(long value) {
		return NumberUtils.between(value, SINT32_MIN, SINT32_MAX);
	}

	/**
	 * @param value not latched, may be < SINT8_MIN
	 * @return latched value, will be >= SINT8_MIN
	 */
	public static int latch_sint8(int value) {
		return NumberUtils.between(value, SINT8_MIN, SINT8_MAX);
	}

	/**
	 * @param value not latched, may < 0
	 * @return latched value, will be >= 0
	 */
	public static int latch_uint16(int value) {
		return NumberUtils.between(value, 0, 0xFFFF);
	}

	public static long latch_uint32(long value) {
		// Bounds 0 to 0xFFFFFFFF, the range uint32_BE and uint32_LE accept.
		return NumberUtils.between(value, 0L, 0xFFFFFFFFL);
	}

	/**
	 * @param value not latched, may < 0
	 * @return latched value, will be >= 0
	 */
	public static int latch_uint8(int value) {
		return NumberUtils.between(value, 0, 0xFF);
	}

	@Nullable
	public static byte[] machAddress(@NonNull String machAddressStr) {
		try {
			// Exactly six colon-separated parts are required; any parse failure, such as an empty
			// or non-hex part, is caught and returns null.
			String[] els = machAddressStr.split(":");
			if (els.length != 6) {
				return null;
			} else {
				byte[] machAddress = new byte[els.length];
				for (int i = 0; i < els.length; i++) {
					String el = els[i];
					// Each part is parsed as base 16 and byteValue keeps its low 8 bits, so "0a"
					// gives 10 and "1ff" gives 0xFF instead of being rejected; the lowercase
					// output of Decode.machAddress parses back to the same bytes.
					Integer hex = Integer.parseInt(el, 16);
					machAddress[i] = hex.byteValue();
				}
				return machAddress;
			}
		} catch (Exception e) {
			return null;
		}
	}

	@NonNull
	public static byte[] sint16_BE(int value) {
		// The range check comes first, so -32768..32767 are encoded and 40000 throws instead of
		// wrapping.
		if (value >= SINT16_MIN && value <= SINT16_MAX) {
			return int16_BE(value);
		} else {
			throw new IllegalArgumentException("" + value);
		}
	}

	@NonNull
	public static byte[] sint16_LE(int value) {
		if (value >= SINT16_MIN && value <= SINT16_MAX) {
			return int16_LE(value);
		} else {
			throw new IllegalArgumentException("" + value);
		}
	}
	
	@NonNull
	public static byte[] sint32_BE(long value) {
		if (value >= SINT32_MIN && value <= SINT32_MAX) {
			return int32_BE(value);
		} else {
			throw new IllegalArgumentException("" + value);
		}
	}

	@NonNull
	public static byte[] sint32_LE(long value) {
		if (value >= SINT32_MIN && value <= SINT32_MAX) {
			return int32_LE(value);
		} else {
			throw new IllegalArgumentException("" + value);
		}
	}

	@NonNull
	public static byte[] sint64_LE(long value) {
		return int64_LE(value);
	}

	@NonNull
	public static byte[] uint16_BE(int value) {
		if (value >= 0 && value <= 0xFFFF) {
			return int16_BE(value);
		} else {
			throw new IllegalArgumentException("" + value);
		}
	}
	
	@NonNull
	public static byte[] uint16_LE(int value) {
		if (value >= 0 && value <= 0xFFFF) {
			return int16_LE(value);
		} else {
			throw new IllegalArgumentException("" + value);
		}
	}
	
	@NonNull
	public static byte[] uint24_LE(int value) {
		if (value >= 0 && value <= 0xFFFFFF) {
			return int24_LE(value);
		} else {
			throw new IllegalArgumentException("" + value);
		}
	}

	@NonNull
	public static byte[] uint32_BE(long value) {
		// The value must fit in unsigned 32 bits, 0 to 4294967295; negative longs throw.
		if (value >= 0x0000000000000000L && value <= 0x00000000FFFFFFFFL) {
			return int32_BE(value);
		} else {
			throw new IllegalArgumentException("" + value);
		}
	}

	@NonNull
	public static byte[] uint32_LE(long value) {
		if (value >= 0x0000000000000000L && value <= 0x00000000FFFFFFFFL) {
			return int32_LE(value);
		} else {
			throw new IllegalArgumentException("Value must be between 0 & 0xFFFFFFFF " + value);
		}
	}
	
	@NonNull
	public static byte[] uint48_LE(long value) {
		// Up to 2^48 - 1, the largest value Decode.uint48 produces.
		if (value >= 0x0000000000000000L && value <= 0x0000FFFFFFFFFFFFL) {
			return int48_LE(value);
		} else {
			throw new IllegalArgumentException("Value must be between 0 & 0xFFFFFFFFFFFF " + value);
		}
	}
	
	@NonNull
	public static byte[] uint8(int value) {
		// uint8 rejects values outside 0..255, whereas int8 alone would keep just the low byte.
		if (value >= 0 && value <= 0xFF) {
			return int8(value);
		} else {
			throw new IllegalArgumentException("Value must be between 0 & 0xFF " + value);
		}
	}
	
	@NonNull
	public static byte[] uuid(@NonNull UUID uuid) {
		// ByteBuffer defaults to big-endian, so the 16 bytes are the most significant half and
		// then the least significant half, each with its high byte first.
		ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
		assert bb != null;
		bb.putLong(uuid.getMostSignificantBits());
		bb.putLong(uuid.getLeastSignificantBits());
		return bb.array();
	}
}

/*
 * Static helpers that turn raw bytes into bits, flags, floats, signed and unsigned integers and
 * colon-separated hex strings. The multi-byte integer decoders treat their first argument as the
 * least significant byte, and float4 reads its bytes as little-endian, so callers pass bytes in
 * wire order; Decoder feeds them from its moving position. Signed decoders reverse the arguments
 * into a big-endian two's-complement BigInteger, while unsigned ones mask each byte to 0..255 and
 * OR it into place.
 */
package com.ralrevio.common.codecs;

import androidx.annotation.NonNull;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class Decode {

	public static final int BIT0 = 1;
	public static final int BIT1 = 2;
	public static final int BIT2 = 4;
	public static final int BIT3 = 8;

	public static final int BIT4 = 16;
	public static final int BIT5 = 32;
	public static final int BIT6 = 64;
	public static final int BIT7 = 128;
	public static final int BIT8 = 256;
	
	public static final int BIT9 = 512;
	public static final int BIT10 = 1024;
	public static final int BIT11 = 2048;
	public static final int BIT12 = 4096;

	public static final int BIT13 = 8192;
	public static final int BIT14 = 16384;
	public static final int BIT15 = 32768;
	
	/**
	 * @param bit counting from LSB starting at 0
	 */
	public static boolean bit(int value, int bit) {
		// Only bits 0 to 7 are accepted; anything else throws IllegalArgumentException with the
		// bit number as its message.
		if (bit < 0 || bit > 7) {
			throw new IllegalArgumentException("" + bit);
		} else {
			int mask = 0x01 << bit;
			return (value & mask) > 0;
		}
	}
	
	/**
	 * @param bitCount bits counter from 0
	 * @return true if bit set
	 */
	public static boolean bit(@NonNull byte[] bytes, int bitCount) {
		// Numbering starts at the LSB of bytes[0], so bitCount 10 tests bit 2 of bytes[1].
		int byteOffset = bitCount / 8;
		int bitOffset = bitCount % 8;
		return bit(bytes[byteOffset], bitOffset);
	}
	
	/**
	 * Skip opcode and return remaining bytes
	 */
	public static byte[] cmdRsp(byte[] data) {
		return Arrays.copyOfRange(data, 1, data.length);
	}
	
	public static int crc16(byte[] buffer) {
		return new Crc16().addBytes(buffer).finish();
	}

	public static boolean flagSet(int flags, int flagMask) {
		return (flags & flagMask) > 0;
	}

	@NonNull
	public static boolean[] flags(@NonNull byte[] data) {
		// Eight entries per input byte: index i*8+k holds bit k of data[i], LSB first.
		boolean[] booleans = new boolean[data.length * 8];
		int i = 0;
		for (byte d : data) {
			booleans[i++] = (d & BIT0) > 0;
			booleans[i++] = (d & BIT1) > 0;
			booleans[i++] = (d & BIT2) > 0;
			booleans[i++] = (d & BIT3) > 0;
			booleans[i++] = (d & BIT4) > 0;
			booleans[i++] = (d & BIT5) > 0;
			booleans[i++] = (d & BIT6) > 0;
			booleans[i++] = (d & BIT7) > 0;
		}
		return booleans;
	}

	public static float float4(byte byte0, byte byte1, byte byte2, byte byte3) {
		ByteBuffer bb = ByteBuffer.wrap(new byte[] { byte0, byte1, byte2, byte3 });
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb.getFloat();
	}

	public static float float4_LE(byte[] bytes) {
		if (bytes.length != 4) {
			throw new AssertionError("input must be 4 bytes: " + bytes.length);
		}
		return float4(bytes[0], bytes[1], bytes[2], bytes[3]);
	}

	/**
	 * @return string formatted machAddress
	 */
	@NonNull
	public static String machAddress(@NonNull byte[] machAddress) {
		StringBuilder sb = new StringBuilder();
		for (byte b : machAddress) {
			if (sb.length() > 0) {
				sb.append(':');
			}
			// %02x on a Byte prints its unsigned two-digit lowercase form, so -1 becomes ff and
			// {10, -1} yields 0a:ff.
			sb.append(String.format("%02x", (Byte) b));
		}
		return sb.toString();
	}

	/**
	 * Same as data[0]
	 */
	public static byte opCode(byte[] data) {
		return data[0];
	}

	public static int sint16(byte byte0, byte byte1) {
		// The arguments are reversed into big-endian order for BigInteger, which takes the sign
		// from byte1's top bit; byte0 = -2 (0xFE) and byte1 = -1 (0xFF) give -2.
		BigInteger bi = new BigInteger(new byte[] { byte1, byte0 });
		return bi.intValue();
	}

	public static int sint24(byte byte0, byte byte1, byte byte2) {
		BigInteger bi = new BigInteger(new byte[] { byte2, byte1, byte0 });
		return bi.intValue();
	}

	public static int sint32(byte byte0, byte byte1, byte byte2, byte byte3) {
		BigInteger bi = new BigInteger(new byte[] { byte3, byte2, byte1, byte0 });
		return bi.intValue();
	}

	public static long sint64(byte byte0, byte byte1, byte byte2, byte byte3, byte byte4, byte byte5, byte byte6, byte byte7) {
		BigInteger bi = new BigInteger(new byte[] { byte7, byte6, byte5, byte4, byte3, byte2, byte1, byte0 });
		return bi.longValue();
	}

	public static int sint8(byte byte0) {
		BigInteger bi = new BigInteger(new byte[] { byte0});
		return bi.intValue();
	}
	
	public static int uint16(byte byte0, byte byte1) {
		int b0 = uint8(byte0);
		int b1 = uint8(byte1) << 8;
		return b0 | b1;
	}

	public static int uint24(byte byte0, byte byte1, byte byte2) {
		int b0 = uint8(byte0);
		int b1 = uint8(byte1) << 8;
		int b2 = uint8(byte2) << 16;
		return b0 | b1 | b2;
	}

	public static long uint32(byte byte0, byte byte1, byte byte2, byte byte3) {
		long b0 = uint8(byte0);
		// Each byte is widened to long before shifting, so a top byte of 0x80 or more yields a
		// positive value up to 0xFFFFFFFF rather than a negative int.
		long b1 = ((long) uint8(byte1)) << 8;
		long b2 = ((long) uint8(byte2)) << 16;
		long b3 = ((long) uint8(byte3)) << 24;
		return b0 | b1 | b2 | b3;
	}

	public static long uint48(byte byte0, byte byte1, byte byte2, byte byte3, byte byte4, byte byte5) {
		long b0 = uint8(byte0);
		long b1 = ((long) uint8(byte1)) << 8;
		long b2 = ((long) uint8(byte2)) << 16;
		long b3 = ((long) uint8(byte3)) << 24;
		long b4 = ((long) uint8(byte4)) << 32;
		long b5 = ((long) uint8(byte5)) << 40;
		return b0 | b1 | b2 | b3 | b4 | b5;
	}

	public static int uint8(byte byte0) {
		return 0xFF & byte0;
	}
	
	/**
	 * Decode bits as unsigned value
	 */
	public static long unsignedBits(byte[] data, int startBit, int numBits) {
		// Bits are taken LSB first, starting at startBit within data[startByte], and packed into
		// the result from bit 0 upward.
		long results = 0;
		int startByte = startBit / 8;
		// This is the number of bytes touched, ceil((startBit % 8 + numBits) / 8); startBit 4 with
		// numBits 8 spans 12 bit positions, so 2 bytes.
		int bytesNeeded = (startBit % 8 + numBits) / 8 + ((startBit % 8 + numBits) % 8 == 0 ? 0 : 1);
		int currentBit = startByte * 8;
		int stopBit = startBit + numBits;
		int rightShiftBy = startBit % 8;
		int bytePos = 0;
		int bb = 0;
		int lShift = 0;
		
		for (int bCount = startByte; bCount < (startByte + bytesNeeded); bCount++) {
			int b = data[bCount]; //this byte
			
			// In the first byte lShift stays 0 and bits are added in place, to be undone by
			// rightShiftBy below; later bytes use lShift = currentBit - startBit. With startBit 4
			// and numBits 8, byte 0 contributes bits 4..7 moved down by 4 and byte 1 contributes
			// bits 0..3 moved up by 4, giving (data[0] >> 4) | ((data[1] & 0x0F) << 4).
			if (currentBit > startBit) {
				lShift = currentBit - startBit;
			}
			
			for (bytePos = 1; bytePos < 256; bytePos <<= 1) { // initial position after left shift
				if (currentBit >= startBit) {
					bb = (b & bytePos) << lShift;
					results += bb;
				}
				
				currentBit++;
				
				if (currentBit >= stopBit) {
					break;
				}
			}
			
			// Only the first byte's contribution is shifted right, which drops the startBit % 8
			// offset; later bytes are added after the shift and are already in place.
			results = results >>> rightShiftBy;
			rightShiftBy = 0; // done rightshifting
		}
		
		return results;
	}
}

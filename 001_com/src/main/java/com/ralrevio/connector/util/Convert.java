/*
 * Static helpers that format bytes as hex text and build unsigned little-endian integers from one
 * to four bytes.
 */
package com.ralrevio.connector.util;

/**
 * General Convert routines
 */
public class Convert {

	public static String byteToHexString(byte b) {
		return String.format("%02X", b);
	}

	public static String bytesToHexString(byte[] rawBytes) {
		return bytesToHexString(rawBytes, "", ",");
	}

	/**
	 * Prefix and postfix wrap each byte, so the short form leaves a trailing comma: {0x0A, 0xFF}
	 * becomes "0A,FF,"; null input gives "null".
	 */
	public static String bytesToHexString(byte[] rawBytes, String prefix, String postfix) {
		if (rawBytes == null) return "null";
		StringBuilder sb = new StringBuilder();
		for (byte b : rawBytes) {
			sb.append(prefix).append(byteToHexString(b)).append(postfix);
		}
		return sb.toString();
	}

	public static int decode1Byte(byte byte0) {
		int byte0_didx = byte0 & 0xff;
		return byte0_didx;
	}

	public static int decode2Bytes(byte byte0_lsb, byte byte1_msb) {
		// Masking with 0xff removes sign extension: lsb 0x34 and msb 0x80 give 0x8034, not a
		// negative value.
		int byte0_didx = byte0_lsb & 0xff;
		int byte1_didx = byte1_msb & 0xff;
		return (byte0_didx << 0) | (byte1_didx << 8);
	}

	public static long decode3Bytes(byte byte0_lsb, byte byte1, byte byte2_msb) {
		int byte0_didx = byte0_lsb & 0xff;
		int byte1_didx = byte1 & 0xff;
		int byte2_didx = byte2_msb & 0xff;
		return (byte0_didx << 0) | (byte1_didx << 8) | (((long) byte2_didx) << 16);
	}

	public static long decode4Bytes(byte byte0_lsb, byte byte1, byte byte2, byte byte3_msb) {
		int byte0_didx = byte0_lsb & 0xff;
		int byte1_didx = byte1 & 0xff;
		int byte2_didx = byte2 & 0xff;
		int byte3_didx = byte3_msb & 0xff;
		// The top two bytes are widened to long before shifting, so byte3 0xFF yields a positive
		// result above Integer.MAX_VALUE.
		return (byte0_didx << 0) | (byte1_didx << 8) | (((long) byte2_didx) << 16) | (((long) byte3_didx) << 24);
	}

}

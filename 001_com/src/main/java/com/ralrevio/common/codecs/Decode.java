/*
 * Static helpers that turn little-endian byte groups into Java ints, longs and floats, split a
 * payload into its first byte and the bytes after it, and run a CRC over a byte array with Crc16.
 * Each numeric method takes its bytes least significant first, and Decoder feeds them from a
 * moving cursor.
 */
package com.ralrevio.common.codecs;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class Decode {
    
    /**
     * Single-bit masks meant for flagSet, with BIT0 as the lowest bit.
     */
    public static final int BIT0 = 0x00000001;
    public static final int BIT1 = 0x00000002;
    public static final int BIT2 = 0x00000004;
    public static final int BIT3 = 0x00000008;
    public static final int BIT4 = 0x00000010;
    public static final int BIT5 = 0x00000020;
    public static final int BIT6 = 0x00000040;
    public static final int BIT7 = 0x00000080;
    public static final int BIT8 = 0x00000100;
    public static final int BIT9 = 0x00000200;
    public static final int BIT10 = 0x00000400;
    public static final int BIT11 = 0x00000800;
    public static final int BIT12 = 0x00001000;
    public static final int BIT13 = 0x00002000;
    public static final int BIT14 = 0x00004000;
    public static final int BIT15 = 0x00008000;
    
    /**
     * Drops byte 0, the value opCode returns. A one-byte payload gives an empty array, and an
     * empty payload throws because the start index 1 is past its end.
     */
    public static byte[] cmdRsp(byte[] payload) {
        return Arrays.copyOfRange(payload, 1, payload.length);
    }
    
    public static int crc16(byte[] bytes) {
        return ((new Crc16()).addBytes(bytes)).finish();
    }
    
    /**
     * A mask that shares any bit with flags counts as set: with flags 0x0C, BIT3 gives true and
     * BIT0 gives false.
     */
    public static boolean flagSet(int flags, int bit) {
        return (flags & bit) > 0;
    }
    
    public static byte opCode(byte[] payload) {
        return payload[0];
    }
    
    /**
     * The bytes are laid out as given and read little-endian, so lsb is the low byte of the IEEE
     * 754 bit pattern.
     */
    public static float float4(byte lsb, byte b, byte c, byte msb) {
        ByteBuffer buffer = ByteBuffer.wrap(new byte[] {lsb, b, c, msb});
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.asFloatBuffer().get();
    }
    
    public static int sint8(byte b) {
        // BigInteger reads the bytes as a big-endian two's complement value,
        // so the sign is extended for us.
        return (new BigInteger(new byte[] { b })).intValue();
    }
    
    /**
     * BigInteger expects big-endian order, so msb goes first. With lsb 0xFF and msb 0xFF the
     * result is -1, while uint16 gives 65535 for the same bytes.
     */
    public static int sint16(byte lsb, byte msb) {
        return (new BigInteger(new byte[] { msb, lsb })).intValue();
    }
    
    public static int sint24(byte lsb, byte b, byte msb) {
        return (new BigInteger(new byte[] { msb, b, lsb })).intValue();
    }
    
    public static long sint32(byte lsb, byte b, byte c, byte msb) {
        return (new BigInteger(new byte[] { msb, c, b, lsb })).longValue();
    }
    
    /**
     * Masking stops sign extension, so byte 0x80 gives 128 rather than -128.
     */
    public static int uint8(byte b) {
        return 0xFF & (int) b;
    }
    
    public static int uint16(byte lsb, byte msb) {
        return uint8(lsb) | (uint8(msb) << 8);
    }
    
    public static int uint24(byte lsb, byte b, byte msb) {
        return uint8(lsb) | (uint8(b) << 8) | (uint8(msb) << 16);
    }
    
    public static long uint32(byte lsb, byte b, byte c, byte msb) {
        // Each byte is widened to long before shifting, so a top byte of 0x80 or more does not
        // make the result negative. Four 0xFF bytes give 4294967295.
        return uint8(lsb) | (((long) uint8(b)) << 8) | (((long) uint8(c)) << 16) | (((long) uint8(msb)) << 24);
    }
    
}

/*
 * Reads a byte array in order through a cursor. Each typed read takes its bytes at position, moves
 * position on by their width and leaves the conversion to Decode. A read past the end throws
 * ArrayIndexOutOfBoundsException. reset rewinds to the start, and assertPosition checks how far a
 * parse got.
 */
package com.ralrevio.common.codecs;

import java.util.Arrays;

public class Decoder {
    
    /**
     * Held as passed in and not copied, so data returns this same array.
     */
    private final byte[] bytes;
    
    private int position = 0;
    
    public Decoder(byte[] bytes) {
        this.bytes = bytes;
    }
    
    public void assertPosition(int expectedPosition) {
        if (expectedPosition != position) {
            throw new AssertionError("Unexpected Decoder position. Expected=" + expectedPosition + ", actual=" + position);
        }
    }

    /**
     * Ignores position and skips only byte 0, like Decode.cmdRsp.
     */
    public byte[] copyCmdRsp() {
        return Arrays.copyOfRange(bytes, 1, bytes.length);
    }
    
    /**
     * Works from absolute offsets, not from position; offset 2 with length 3 copies bytes 2 to 4.
     */
    public byte[] copyRange(int offset, int length) {
        return Arrays.copyOfRange(bytes, offset, offset + length);
    }
    
    /**
     * Copies without moving position, so a later read starts at the same place.
     */
    public byte[] copyRemaining() {
        return Arrays.copyOfRange(bytes, position, bytes.length);
    }
    
    public byte[] data() {
        return bytes;
    }
    
    public byte first() {
        return bytes[0];
    }
    
    public float float4() {
        // Java evaluates arguments left to right, so the byte at position becomes lsb and position
        // moves on by 4.
        return Decode.float4(bytes[position++], bytes[position++], bytes[position++], bytes[position++]);
    }
    
    public int position() {
        return position;
    }
    
    public int remaining() {
        return bytes.length - position;
    }
    
    public void reset() {
        position = 0;
    }
    
    public int sint8() {
        return Decode.sint8(bytes[position++]);
    }
    
    public int sint16() {
        return Decode.sint16(bytes[position++], bytes[position++]);
    }
    
    public int sint24() {
        return Decode.sint24(bytes[position++], bytes[position++], bytes[position++]);
    }
    
    public long sint32() {
        return Decode.sint32(bytes[position++], bytes[position++], bytes[position++], bytes[position++]);
    }
    
    public int uint8() {
        return Decode.uint8(bytes[position++]);
    }
    
    public int uint16() {
        return Decode.uint16(bytes[position++], bytes[position++]);
    }
    
    public int uint24() {
        return Decode.uint24(bytes[position++], bytes[position++], bytes[position++]);
    }
    
    public long uint32() {
        return Decode.uint32(bytes[position++], bytes[position++], bytes[position++], bytes[position++]);
    }
    
    /**
     * Builds the string from every byte starting at index 0, regardless of position.
     */
    public String utf8() {
        return new String(bytes);
    }
    
}

// Stand-in for the ANT client library class of the same name (the ANT Radio Service's client
// library is another app's and cannot be had): byte and bit helpers for ANT message contents.
package com.dsi.ant.message;

public final class MessageUtils {

    private MessageUtils() {}

    /** Unsigned little-endian number of {@code length} bytes starting at {@code offset}. */
    public static long numberFromBytes(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    /** Unsigned value of the byte at {@code offset}. */
    public static int numberFromByte(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    /** The bits of {@code value} selected by {@code mask}, shifted right by {@code shift}. */
    public static int numberFromBits(long value, int mask, int shift) {
        return (int) ((value & mask) >>> shift);
    }

    public static boolean booleanFromNumber(long value) {
        return value != 0;
    }

    public static boolean inRange(long value, long min, long max) {
        return value >= min && value <= max;
    }

    public static boolean isFlagSet(int mask, byte[] data, int offset) {
        return (data[offset] & mask) != 0;
    }

    /** Writes the low byte of {@code value} at {@code offset}. */
    public static void placeInArray(int value, byte[] data, int offset) {
        data[offset] = (byte) value;
    }

    /** Writes {@code value} little-endian into {@code length} bytes starting at {@code offset}. */
    public static void placeInArray(long value, byte[] data, int length, int offset) {
        for (int i = 0; i < length; i++) {
            data[offset + i] = (byte) (value >> (8 * i));
        }
    }

    public static String getHexString(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < data.length; i++) {
            sb.append(i == 0 ? "" : "][").append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.append(']').toString();
    }
}

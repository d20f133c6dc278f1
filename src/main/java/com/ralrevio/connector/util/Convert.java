/*
 * Converts bytes to hex text, colon-separated MAC addresses to bytes, little-endian byte groups to
 * unsigned numbers, and strings to numbers. The string parsers return a default or null instead of
 * throwing on malformed text. toNumber builds on toLong, and versionStrToInt builds on toInt. All
 * methods are static and share no state.
 */
package com.ralrevio.connector.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class Convert {

    public static String byteToHexString(byte b) {
        // The byte is formatted as unsigned hex, so -1 gives "FF".
        return String.format("%02X", b);
    }

    public static String bytesToHexString(byte[] bb) {
        // Each byte is followed by a comma, so {0x0A, 0xFF} gives "0A,FF," with a trailing comma.
        return bytesToHexString(bb, "", ",");
    }

    public static String bytesToHexString(byte[] bb, String prefix, String suffix) {
        if (bb != null) {
            StringBuilder sb = new StringBuilder();
            for (byte b : bb)
                sb.append(prefix).append(byteToHexString(b)).append(suffix);

            return sb.toString();
        } else {
            // A null array gives the text "null" rather than an exception.
            return "null";
        }
    }

    @NonNull
    public static byte[] machAddressToBytes(@NonNull String s) {
        // Needs at least six colon-separated parts, and any parts after the sixth are ignored.
        // Each part is parsed as base 16 and keeps only its low 8 bits, so "FF" is stored as -1.
        String[] bytes = s.split(":");
        byte[] macAddress = new byte[6];
        for (int i = 0; i < 6; i++) {
            macAddress[i] = Integer.valueOf(Integer.parseInt(bytes[i], 16)).byteValue();
        }
        return macAddress;
    }

    @Deprecated
    public static int decode1Byte(byte value) {
        return (value & 0xff);
    }

    @Deprecated
    public static int decode2Bytes(byte byte0_lsb, byte byte1_msb) {
        // The first argument is the low byte, and masking with 0xff stops sign extension, so
        // (0x34, 0x12) gives 0x1234 = 4660.
        return (((byte0_lsb & 0xff) << 0) | ((byte1_msb & 0xff) << 8));
    }

    @Deprecated
    public static long decode3Bytes(byte byte0_lsb, byte byte1, byte byte2_msb) {
        // Masking with long keeps results unsigned, so four 0xFF bytes give 4294967295.
        return (((byte0_lsb & 0xffL) << 0) | ((byte1 & 0xffL) << 8)
                | ((byte2_msb & 0xffL) << 16));
    }

    @Deprecated
    public static long decode4Bytes(byte byte0_lsb, byte byte1, byte byte2, byte byte3_msb) {
        return (((byte0_lsb & 0xffL) << 0) | ((byte1 & 0xffL) << 8)
                | ((byte2 & 0xffL) << 16) | ((byte3_msb & 0xffL) << 24));
    }

    public static int toInt(@NonNull String s, int defVal) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return defVal;
        }
    }

    public static @Nullable Integer toInt(@NonNull String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static @Nullable Long toLong(@NonNull String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A whole number gives a Long, any other number a Double; text that is no number gives null.
     */
    public static @Nullable Number toNumber(@NonNull String s) {
        // Long is tried first so "42" stays exact, while "4.2" falls through to Double.
        Long l = toLong(s);
        if (l != null) {
            return l;
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * "major.minor.patch" as major * 1000000 + minor * 1000 + patch, so "2.0.22" gives 2000022;
     * missing parts count as 0. Null if a part is not a number or there are more than three.
     */
    public static @Nullable Integer versionStrToInt(@NonNull String s) {
        String[] parts = s.trim().split("\\.");
        if (parts.length > 3) {
            return null;
        }
        int rval = 0;
        for (int i = 0; i < 3; i++) {
            Integer part = i < parts.length ? toInt(parts[i]) : Integer.valueOf(0);
            if (part == null) {
                return null;
            }
            // Parts are not limited to 0..999, so "1.1000.0" gives 2000000, the same as "2.0.0".
            rval = rval * 1000 + part;
        }
        return rval;
    }

}

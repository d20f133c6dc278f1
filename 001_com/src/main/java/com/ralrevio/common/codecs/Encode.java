/*
 * Turns Java numbers and UUIDs into fixed-width byte arrays in big- or little-endian order. The
 * int16 and int32 methods keep only the low 16 or 32 bits and check no range. The sint and uint
 * variants first check that the value fits the signed or unsigned range, throw
 * IllegalArgumentException with the value as its message if it does not, and then delegate.
 */
package com.ralrevio.common.codecs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class Encode {

    /**
     * Four bytes holding the IEEE 754 float bits low byte first, the layout Decode.float4 reads
     * back.
     */
    public static byte[] float4_LE(float x) {
        ByteBuffer buffer = ByteBuffer.allocate(Float.SIZE / Byte.SIZE);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.putFloat(x).array();
    }
    
    /**
     * Only the low 16 bits survive the casts, so 0x12345 gives {0x23, 0x45}.
     */
    public static byte[] int16_BE(int x) {
        return new byte[] {(byte) (x >> 8), (byte) x};
    }
    
    public static byte[] int16_LE(int x) {
        return new byte[] {(byte) x, (byte) (x >> 8)};
    }
    
    /**
     * Unsigned shifts on a long drop every bit above 32, so -1 gives four 0xFF bytes.
     */
    public static byte[] int32_BE(long i) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (i >>> 24);
        bytes[1] = (byte) (i >>> 16);
        bytes[2] = (byte) (i >>> 8);
        bytes[3] = (byte) i;
        return bytes;
    }
    
    public static byte[] int32_LE(long i) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) i;
        bytes[1] = (byte) (i >>> 8);
        bytes[2] = (byte) (i >>> 16);
        bytes[3] = (byte) (i >>> 24);
        return bytes;
    }

    /**
     * The allowed range is -32768 to 32767. 40000 throws, and -1 gives {0xFF, 0xFF}.
     */
    public static byte[] sint16_BE(int x) {
        if (x < Short.MIN_VALUE || x > Short.MAX_VALUE) {
            throw new IllegalArgumentException(x + "");
        } else {
            return int16_BE(x);
        }
    }
    
    public static byte[] sint16_LE(int x) {
        if (x < Short.MIN_VALUE || x > Short.MAX_VALUE) {
            throw new IllegalArgumentException(x + "");
        } else {
            return int16_LE(x);
        }
    }
    
    public static byte[] sint32_BE(long x) {
        if (x < Integer.MIN_VALUE || x > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(x + "");
        } else {
            return int32_BE(x);
        }
    }
    
    public static byte[] sint32_LE(long x) {
        if (x < Integer.MIN_VALUE || x > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(x + "");
        } else {
            return int32_LE(x);
        }
    }
    
    /**
     * The allowed range is 0 to 65535. Because the bytes are the same as for negative signed
     * values, 65535 here and -1 in sint16_BE both give {0xFF, 0xFF}.
     */
    public static byte[] uint16_BE(int x) {
        if (x < 0 || x > 65535) {
            throw new IllegalArgumentException(x + "");
        } else {
            return int16_BE(x);
        }
    }
    
    public static byte[] uint16_LE(int x) {
        if (x < 0 || x > 65535) {
            throw new IllegalArgumentException(x + "");
        } else {
            return int16_LE(x);
        }
    }
    
    /**
     * The upper bound is 2^32 - 1, which does not fit an int, hence the long parameter.
     */
    public static byte[] uint32_BE(long x) {
        if (x < 0 || x > 4294967295L) {
            throw new IllegalArgumentException(x + "");
        } else {
            return int32_BE(x);
        }
    }
    
    public static byte[] uint32_LE(long x) {
        if (x < 0 || x > 4294967295L) {
            throw new IllegalArgumentException(x + "");
        } else {
            return int32_LE(x);
        }
    }
    
    /**
     * ByteBuffer writes big-endian by default, so the most significant half fills the first 8 of
     * the 16 bytes.
     */
    public static byte[] uuid(UUID uuid){
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }

}

package com.ralrevio.connector.util;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;

import com.ralrevio.common.log.Logger;

import java.util.List;
import java.util.UUID;

/**
 * Stateless static helpers for unit conversion, unsigned byte handling, Bluetooth UUID strings and
 * calorie estimates.
 */
public final class WFUtility {

    private static final Logger logger = new Logger("WFUtility");

    public static final  double METERS_PER_MILE          = 1609.344;
    public static final  double MILES_PER_KILOMETER      = 0.621371192;
    public static final  double FEET_PER_METER           = 3.2808399;
    public static final  float KILOGRAMS_PER_POUND      = 0.453592f;
    public static final  float POUNDS_PER_KILOGRAM      = 2.20462f;
    public static final  float METERS_PER_SECOND_TO_KM_PER_HOUR = 3.6f;


    public static double metersToMiles(double meters) {
        // Example: 1609.344 meters gives 1.0 mile.
        return meters * (1 / METERS_PER_MILE);
    }

    public static double metersToFeet(double meters) {
        return meters * FEET_PER_METER;
    }

    public static double kilometersToMiles(double kilometers) {
        return kilometers * MILES_PER_KILOMETER;
    }

    public static float kilogramsToPounds(float kilograms) {
        return kilograms * POUNDS_PER_KILOGRAM;
    }

    public static float poundsToKilograms(float pounds) {
        return pounds * KILOGRAMS_PER_POUND;
    }

    /**
     * Return unsigned char
     */
    public static short UCHAR(byte i) {
        // The mask removes sign extension, so (byte) 0xFE gives 254. Results always fall in
        // 0..255.
        return (short) (i & 0xff);
    }

    /**
     * Return unsigned char
     */
    public static short UCHAR(short i) {
        return (short) (i & 0xff);
    }

    /**
     * Return unsigned short
     */
    public static int USHORT(short i) {
        // Example: (short) -1 gives 65535.
        return i & 0xffff;
    }
    
    /**
     * Return unsigned short
     */
    public static int USHORT(int i) {
        return i & 0xffff;
    }

    /**
     * Return unsigned int
     */
    public static int USHORT(byte i) {
        return i & 0x00ff;
    }
    
    /**
     * Return unsigned long
     */
    public static long ULONG(int i) {
        // The long mask keeps all 32 bits unsigned, so -1 gives 4294967295.
        return i & 0xFFFFFFFFL;
    }
    
    /**
     * Return unsigned long
     */
    public static long ULONG(byte i) {
        return i & 0xFFl;
    }
    

    /**
     * Return unsigned int
     */
    public static int UBYTE(byte i) {
        return i & 0x00ff;
    }    
    
    /**
     * Return unsigned int
     */
    public static int UINT(byte i) {
        return i & 0x00ff;
    }

    /**
     * Get the LSB of a short number
     */
    public static byte USHORT_LSB(short shortVal) {
        return (byte) (shortVal & 0xFF);
    }

    /**
     * Get the MSB of a short number
     */
    public static byte USHORT_MSB(short shortVal) {
        return (byte) ((shortVal >> 8) & 0xFF);
    }

    public static short MAKE_USHORT(byte lsb, byte msb) {
        // Example: lsb 0x34 and msb 0x12 give 0x1234. The result is a signed short, so values of
        // 0x8000 and above come out negative. Pass the result through USHORT to get the unsigned
        // value.
        return (short) (((short) lsb & 0xFF) | (((short) msb << 8) & 0xFF00));
    }


    public static int toInt(char c) {
        // Only lowercase hex digits are recognised. Uppercase letters and any other character log
        // a message and return 0.
        if ( c >= '0' && c <= '9' ) {
            return c - '0';
        } else if ( c >= 'a' && c <= 'f' ) {
            return c - 'a' + 10;
        } else {
            logger.d("char to int logic is WRONG");
            return 0;
        }
    }


    /**
     * Returns the short UUID prefix of a full UUID
     */
    public static int getUuidPrefix(UUID fullUuid) {
        return getUuidPrefix(fullUuid.toString());
    }

    /**
     * Returns the short UUID prefix of a full UUID string
     */
    public static int getUuidPrefix(String fullUuidString) {
        // Takes characters 4..7 of the canonical string, so "0000180d-0000-1000-8000-00805f9b34fb"
        // gives "180d", which is 6157. Strings shorter than 8 characters throw, and non-hex
        // characters make parseInt throw.
        String prefixString = fullUuidString.substring(4, 8);
        return Integer.parseInt(prefixString, 16);
    }
    
    /**
     * Returns the short UUID prefix of a full UUID
     */
    public static String getUuidPrefixString(UUID fullUuid) {
        return getUuidPrefixString(fullUuid.toString());
    }

    /**
     * Returns the short UUID prefix of a full UUID string
     */
    public static String getUuidPrefixString(String fullUuidString) {
        return fullUuidString.substring(4, 8);
    }

    /**
     * Pretty print a hex string that only displays groups of 8 bytes
     *
     * @param bytes Array of bytes to print
     * @return String representation in hex bytes
     */
    public static String getHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(" ");
                // Nine bytes print as "00 01 02 03 04 05 06 07  08". There is one space between
                // bytes and a second space before every eighth byte.
                if (i % 8 == 0) { // Add a group seperator
                    sb.append(" ");
                }
            }
            sb.append(String.format("%02X", (bytes[i] & 0xFF)));
        }
        return sb.toString();
    }

    /**
     * Builds the full 128 bit UUID from a hex prefix string
     */
    public static UUID uuidFromPrefix(String prefix) {
        return uuidFromPrefix(Integer.parseInt(prefix, 16));
    }

    /**
     * Builds the full 128 bit UUID from a numeric prefix
     */
    public static UUID uuidFromPrefix(int prefix) {
        return UUID.fromString(toUuid128StringFormat(prefix));
    }

    public static String[] parcelUuidsToStringArray(ParcelUuid[] parcelUuids) {
        if (parcelUuids == null) {
            return new String[0];
        }
        String[] uuidStrings = new String[parcelUuids.length];
        for (int i = 0; i < parcelUuids.length; i++) {
            uuidStrings[i] = parcelUuids[i].toString();
        }
        return uuidStrings;
    }

    public static String toUuid128StringFormat(int intPrefix) {
        // The hex is lowercase and not zero-padded. Only prefixes with exactly four hex digits
        // (0x1000..0xFFFF) produce the 8-character first group, e.g. 0x180D gives
        // "0000180d-0000-1000-8000-00805f9b34fb".
        StringBuilder sb = new StringBuilder("0000");
        sb.append(Integer.toHexString(intPrefix));
        sb.append("-0000-1000-8000-00805f9b34fb");
        return sb.toString();
    }

    public static String toUuid16StringFormat(int intPrefix) {
        return Integer.toHexString(intPrefix);
    }

    /**
     * Returns the bit value requested.
     */
    public static long getBitValue(byte[] byteData, int nBits, int startBit) {
        // nBits bits are read starting at startBit and shifted down so that startBit becomes
        // bit 0, and bytes combine little-endian. Example: data {0x00, 0x34, 0x12}
        // with startBit 8 and nBits 16 gives 0x1234. The sum is an int, so at most 4 bytes fit.
        int  startByte               = startBit / 8;                                             // Start from the first byte.
        int  nBytes                  = ((startBit % 8) + nBits + 7) / 8;  // Total bytes from start bit.
        byte byteValue;                                                                          // Single byte value.
        int  value                   = 0;                                                        // Full value read
        int  currentbyte             = startByte * 8;                                            // First bit we are looking at.
        int  multMask               = 1;                                                        // Bit mask within the current byte

        // Loop is for getting all the bits starting at StartBit for nBits
        // number of bits. Each byte is examined separately.
        for (int j = startByte; j < (startByte + nBytes); j++) {
            // One byte at a time
            byteValue = byteData[j];

            for (multMask = 1; multMask < 256; multMask <<= 1) {
                if (currentbyte >= startBit && currentbyte < startBit + nBits) {
                    value += ((byteValue & multMask) != 0 ? 1 : 0) << (currentbyte - startBit);
                }

                currentbyte++;
            }
        }

        return value;
    }

    public static BluetoothGattCharacteristic getCharacteristicFromServiceByPrefix(
            BluetoothGattService bluetoothGattService,
            int uuidPrefix) {

        List<BluetoothGattCharacteristic> characteristics = bluetoothGattService.getCharacteristics();
        BluetoothGattCharacteristic bgc = null;
        for (BluetoothGattCharacteristic bluetoothGattCharacteristic : characteristics) {
            // Returns the first characteristic whose 4-character prefix equals the unpadded hex of
            // uuidPrefix, or null when none match. A prefix below 0x1000 can never equal a
            // 4-character string.
            if (isUUIDPrefixMatch(getUuidPrefixString(bluetoothGattCharacteristic.getUuid().toString()), uuidPrefix)) {
                bgc = bluetoothGattCharacteristic;
                break;
            }
        }
        return bgc;
    }

    public static short[] byteToShortArray(byte[] bytes) {
        // The bytes are read as hex text in the platform default charset, two characters per
        // value, so "0aff" gives {10, 255}. An odd length throws on the last read, and uppercase
        // digits count as 0.
        char[] hexValuesStartArray = (new String(bytes)).toCharArray();
        short[] hexValuesShort = new short[hexValuesStartArray.length / 2];

        int ndx = 0;
        for (int i = 0; i < hexValuesStartArray.length; ) {
            char top = hexValuesStartArray[i++];
            char bottom = hexValuesStartArray[i++];

            int highOrderInt = hexDigitValue(top);
            int lowerOrderInt = hexDigitValue(bottom);
            int intHexVal = highOrderInt * 16 + lowerOrderInt;
            hexValuesShort[ndx++] = (short) intHexVal;
        }
        return hexValuesShort;
    }

    private static int hexDigitValue(char digit) {
        if ( digit >= '0' && digit <= '9' ) {
            return digit - '0';
        } else if ( digit >= 'a' && digit <= 'f' ) {
            return digit - 'a' + 10;
        } else {
            logger.d("char to int logic is WRONG");
            return 0;
        }
    }

    public static int getCharacteristicShort(BluetoothGattCharacteristic c, int position) {
        return getCharacteristicShort(c, position, 0);
    }

    public static int getCharacteristicShort(BluetoothGattCharacteristic c, int position, int offset) {
        int shortValue = 0;
        byte[] b = c.getValue();
        // Returns 0 unless two bytes exist from position + offset. FORMAT_UINT16 reads
        // little-endian, so bytes {0x34, 0x12} give 0x1234.
        if (b.length > (position + offset + 1)) {
            shortValue = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, position + offset);
        }

        return shortValue;
    }

    /**
     * Check UUID for the matching pattern
     *
     * @param uuidPrefix UUID prefix string
     * @param uuidNumber numeric value
     */
    public static boolean isUUIDPrefixMatch(final String uuidPrefix, final int uuidNumber) {
        // The comparison ignores case, but the number is not zero-padded: 0x2a gives "2a", which
        // never equals "002a".
        return uuidPrefix.equalsIgnoreCase(Integer.toHexString(uuidNumber));
    }


    public static byte[] mergeByteArray(byte[] byte1, byte[] byte2) {
        byte[] updateValue;
        // Resize array if needed
        if (byte1.length > byte2.length) {
            updateValue = new byte[byte1.length];
        } else {
            updateValue = new byte[byte2.length];
        }
        // Do the merge
        for (int x = 0; x < updateValue.length; x++) {
            // The result is as long as the longer array. Each index takes byte1 where byte1 has a
            // byte, with byte2 OR-ed in where byte2 has a byte.
            if (x < byte1.length) {
                updateValue[x] = byte1[x];
            }
            if (x + 1 <= byte2.length) {
                updateValue[x] |= byte2[x];
            }
        }
        return updateValue;
    }

    public static String byteArrayToHexString(final byte[] bytes) {
        StringBuilder str=new StringBuilder();

        // Output is lowercase with no separators, so {0x0A, 0xFF} gives "0aff".
        for (byte aByte : bytes) str.append(String.format("%02x", 0xff & aByte));
        return str.toString();
    }
    
    public static String printBoolean(final boolean b) {
        return b ? "true" : "false";
    }

    public static double getCaloriesRunning(int time, short weightKg, float avgSpeedMps) {

        float mph = (float) ((avgSpeedMps * 3600.0f) / METERS_PER_MILE);
        int weight = (short) (int) (weightKg * 2.20462262);

        double mets = 0;
        if (mph < 2.0) {
            mets = 0.01f;
        } else if (mph >= 2.0 && mph < 4.0) {
            mets = 0.04f;
        } else if (mph >= 4.0 && mph < 6.0) {
            mets = 0.079f;
        } else if (mph >= 6.0 && mph < 10.0) {
            mets = 0.079f;
        } else if (mph >= 10.0 && mph < 12.0) {
            mets = 0.1f;
        } else if (mph >= 12.0) {
            mets = 0.13f;
        }

        // Example: time 3600, mets 0.079 and weight 330 give 60 * 0.079 * 330 = 1564.2.
        return ((time / 60.0) * mets * weight);
    }

    public static float getCaloriesCyclingFromPower(int time, final float avgPower) {
        // With time in seconds, watts times seconds gives joules. For example, 200 W for 3600 s
        // gives 720000 J, returned as 720.
        float joules = avgPower * time;
        return joules / 1000.0f;
    }

    public static float getCaloriesCyclingFromSpeed(int time, final float avgSpeedMPH) {

        // Equation using the cubic polynomial
        float v = avgSpeedMPH * 0.44704f;
        // The factor 0.44704 converts mph to m/s. Example: 20 mph gives v = 8.9408 and calHour of
        // about 3.09, so time 60 returns about 3.09.
        float calHour = (0.2581f * v * v * v + 3.509f * v) / 69.78f;
        return calHour * (time / 60.0f);
    }

}

package com.ralrevio.connector.util;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;

import com.ralrevio.common.log.Logger;

import java.util.List;
import java.util.UUID;

/**
 * Miscellaneous static utility functions
 */
public final class WFUtility {

	private static final Logger LOG = new Logger("WFUtility");
	
	public static final double METERS_PER_MILE = 1609.344;
	public static final double MILES_PER_KILOMETER = 0.621371192;
	public static final double FEET_PER_METER = 3.2808399;
	public static final float KILOGRAMS_PER_POUND = 0.453592F;
	public static final float POUNDS_PER_KILOGRAM = 2.20462F;
	public static final float METERS_PER_SECOND_TO_KM_PER_HOUR = 3.6F;
	
	/**
	 * Convert meters to miles
	 * @param meters
	 * @return double
	 */
	public static double metersToMiles(double meters) {
		// Multiplies by the reciprocal of meters per mile, e.g. 1609.344 m gives 1 mile.
		return meters * (1 / METERS_PER_MILE);
	}
	
	/**
	 * Convert meters to feet
	 * @param meters
	 * @return double
	 */
	public static double metersToFeet(double meters) {
		return meters * FEET_PER_METER;
	}
	
	/**
	 * Convert kilometers to miles
	 * @param kilometers
	 * @return double
	 */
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
	 * Logical AND a byte value with 0xFF and return a 16bit value.
	 * 
	 * @param val byte 
	 * @return short
	 */
	public static short UCHAR(byte val) {
		// The cast sign-extends, so the mask is what makes (byte)-1 come out as 255.
		return (short) (((short)val) & 0xFF);
	}
	/** 
	 * Logical AND a 16bit value with 0xFF and return a 16bit value.
	 * 
	 * @param val short
	 * @return short
	 */
	public static short UCHAR(short val) {
		return (short) ((val) & 0xFF);
	}
	/** 
	 * Logical AND a 16bit value with 0xFFFF.
	 * 
	 * @param val short
	 * @return int
	 */
	public static int USHORT(short val) {
		// Masks off sign extension: (short)-1 gives 65535.
		return (val) & 0xFFFF;
	}
	/** 
	 * Logical AND a 32bit value with 0xFFFF.
	 * 
	 * @param val int
	 * @return int
	 */
	public static int USHORT(int val) {
		return (val) & 0xFFFF;
	}
	/** 
	 * Logical AND a byte value with 0xFF.
	 * 
	 * @param val - byte 
	 * @return int
	 */
	public static int USHORT(byte val) {
		return (val) & 0xFF;
	}
	
	/** 
	 * Convert signed int to unsigned long.
	 * Note - we have to return a Long because the signed value may be 0xFFFFFFFF and so the datatype of the return value must be larger
	 * because Java does not have unsigned types.
	 * 
	 * @param val int
	 * @return long
	 */
	public static long ULONG(int val) {
		// The long mask keeps all 32 bits unsigned: -1 gives 4294967295.
		return (val) & 0xFFFFFFFFL;
	}
	
	/** 
	 * Convert signed byte to unsigned long.
	 * 
	 * @param val - byte
	 * @return long
	 */
	public static long ULONG(byte val) {
		return (val) & 0xFF;
	}
	
	/** 
	 * Convert signed byte to unsigned int.
	 * 
	 * @param val - byte
	 * @return int
	 */
	public static int UBYTE(byte val) {
		return (val) & 0xFF;
	}
	
	/** 
	 * Convert signed byte to unsigned int.
	 * 
	 * @param val - byte
	 * @return int
	 */
	public static int UINT(byte val) {
		return (val) & 0xFF;
	}
	
	/** 
	 * Returns the least significant byte of the lower two bytes of a short.
	 *  Ex: lsb(0x0102) = 0x02
	 *  
	 * @param val short
	 * @return byte
	 */
	public static byte USHORT_LSB(short val) {
		return (byte) (val & 0xFF);
	}
	
	/** 
	 * Returns the most significant byte of the lower two bytes of a short.
	 *  Ex: msb(0x0102) = 0x01
	 *  
	 * @param val short
	 * @return byte
	 */
	public static byte USHORT_MSB(short val) {
		// An arithmetic shift copies the sign bit, and the mask drops it: 0x8001 gives 0x80.
		return (byte) ((val >> 8) & 0xFF);
	}
	
	/** 
	 * Returns short with ucLSB and ucMSB as the least and most significant byte.
	 *  Ex: MAKE_USHORT(0x02, 0x01) = 0x0102
	 *  
	 * @param ucLSB byte
	 * @param ucMSB byte
	 * @return short
	 */
	public static short MAKE_USHORT(byte ucLSB, byte ucMSB) { 
		// & binds tighter than |, so each byte is masked on its own before they are combined.
		// (byte)0xFF with (byte)0x80 gives 0x80FF, which is negative as a short; pass it through
		// USHORT for the unsigned value.
		return (short) (((0xFF & (short)ucLSB | (0xFF00 & (short)ucMSB<<8))));
	}

	
	/**
	 * translates a hex char to its integer equivalent [0,15]   
	 * @param c - character
	 * @return int
	 */
	public static int toInt(char c) {
		// Only digits and lowercase a-f are recognised. Any other character, uppercase included,
		// is logged and yields 0.
		if (c >= '0' && c <= '9') return c-'0';
		if (c >= 'a' && c <= 'f') return c-'a'+10;
		LOG.d("char to int logic is WRONG");
		return 0; 
	}	

	/**
	 * Returns the integer representation of the 16bit Bluetooth UUID,
	 *  taking the 4 hexadecimal digits after the leading "0000"
	 *  
	 * @param uuid - preferred XXXXXXXX-XXXX-1000-8000-00805F9B34FB
	 * @return UUID as integer
	 */
	public static int getUuidPrefix(UUID uuid) {
		return getUuidPrefix(uuid.toString());
	}
	
	public static int getUuidPrefix(String fullUuid) {
		// Characters 4 to 7 of the canonical form hold the 16-bit id: "0000180d-..." gives 0x180d
		// = 6157. A string shorter than 8 characters throws.
		return Integer.parseInt(fullUuid.substring(4,8),16); // characters 4 to 7
	}
	/**
	 * Returns the string representation of the 16bit Bluetooth UUID (hexadecimal)
	 * @param uuid - preferred XXXXXXXX-XXXX-1000-8000-00805F9B34FB
	 * @return UUID as String in hexadecimal
	 */
	public static String getUuidPrefixString(UUID uuid) {
		return getUuidPrefixString(uuid.toString());
	}
	/**
	 * Returns the string representation of the 16bit Bluetooth UUID (hexadecimal)
	 * @param fullUuid - String format, preferred XXXXXXXX-XXXX-1000-8000-00805F9B34FB
	 * @return UUID as String in hexadecimal
	 */
	public static String getUuidPrefixString(String fullUuid) {
		return fullUuid.substring(4,8); // characters 4 to 7
	}
	
	/**  
	 * Displays a byte array as an ASCII String in hex. The string is split into groups of 8 bytes (16 hex digits).
	 * 
	 * @return hex string of the data
	 */	
	public static String getHexString(final byte[] data) {
		if (data == null) return "";
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<data.length; i++) {
			if (i>0) {
			    sb.append(" ");
			    // One space between bytes and two before every eighth: nine bytes read "00 01 02
			    // 03 04 05 06 07  08".
			    if (i%8==0) sb.append(" "); // split into groups of 8 bytes
			}
			sb.append(String.format("%02X",(data[i] & 0xFF))); // apply 8bit mask 0xFF
		}
		return sb.toString();
	}

	/** 
	 * Convert the 16bit non-canonical hexadecimal UUID prefix to the canonical 128bit Bluetooth UUID
	 *  (ie. ba81 --> 0000ba81-0000-1000-8000-00805f9b34fb).

	 * @param prefix hexadecimal string
	 * @return UUID - fully qualified UUID with suffix/prefix added
	 */
	public static UUID uuidFromPrefix(String prefix) {
		return uuidFromPrefix(Integer.parseInt(prefix, 16));
	}
	
	public static UUID uuidFromPrefix(int prefix) {
		return UUID.fromString(WFUtility.toUuid128StringFormat(prefix));
	}

	/** 
	 * Convert android advertisement data to string array
	 * @return String[] array
	 */
	public static String[] parcelUuidsToStringArray(final ParcelUuid[] parcelUuids) {

		if (parcelUuids == null) {
			return ((new String[]{}));
		}

		String[] retval = new String[parcelUuids.length];

		for (int i = 0; i < parcelUuids.length; i++) {
			retval[i] = parcelUuids[i].toString();
		}

		return retval;
	}
	
	/** 
	 * Returns the 128bit canonical UUID as String using a 16 bit integer.
	 *  ie. ba81 --> 0000ba81-0000-1000-8000-00805f9b34fb
	 * 
	 * @param intPrefix - integer 16bit UUID prefix eg. 0xba81 
	 * @return String UUID
	 */
	public static String toUuid128StringFormat(int intPrefix) {
		StringBuilder sb = new StringBuilder();
		sb.append("0000");
		sb.append(Integer.toHexString(intPrefix)); // add 16bit uuid
		sb.append("-0000-1000-8000-00805f9b34fb");
		return sb.toString();
	}
	
	/** 
	 * Returns the 16bit UUID as String using a 16 bit integer.
	 *  This is the short/prefix form of the UUID
	 * 
	 * @param intPrefix - integer 16bit UUID prefix eg. 0xba81 
	 * @return String UUID
	 */
	public static String toUuid16StringFormat(int intPrefix) {
		return Integer.toHexString(intPrefix);
	}

	/* getBitValue()
	* Accepts bytes array and returns an integer (up to 32bit) based on bit range
	*/
	public static long getBitValue(byte[] data, int nBits, int startBit) {
		long result = 0;
		int startByte = (int) startBit/8;
		int nBytes = (int) (startBit%8 + nBits + 7)/8;
		int digit = startByte*8;
        int shiftamount = 0;
        int mask = 0;
		
		for (int b=startByte; b<(startByte+nBytes); b++) {
			byte v = data[b];
			for (int i=1; i<256; i=i<<1) {
				if (digit >= startBit) { // started
					result += ((long)(v & i) << ((b-startByte)*8)); 
				}
				digit++;
			}
		}
		return (result >>> (startBit%8)) & ((1L << nBits) - 1);
	}
	
	
	
	/**
	 * Iterate through all the characteristics of a BTLE service and returns the
	 * specific characteristic that we're looking for.
	 * @return null if no characteristic is found
	 */
	public static BluetoothGattCharacteristic getCharacteristicFromServiceByPrefix(
			BluetoothGattService service, int prefix) {		
		List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
		BluetoothGattCharacteristic returnValue = null;

		for (BluetoothGattCharacteristic characteristic : characteristics) {
			// The first matching characteristic wins; null is returned when none match.
			if (isUUIDPrefixMatch(getUuidPrefixString(characteristic.getUuid().toString()), prefix)) {
				returnValue =  characteristic;
				break;
			}
		}
		return returnValue;
	}

	
	public static short[] byteToShortArray(byte[] startArray) {
		// Reads the bytes as text in the platform charset. Two lowercase hex characters make one
		// value, so "0aff" gives {10, 255}.
		char[] carray = new String(startArray).toCharArray();
		short[] arr = new short[carray.length/2];

		for (int i=0, j=0; i<carray.length; j++) {
			arr[j] = (short) (parseHexDigit(carray[i++])*16 + parseHexDigit(carray[i++]));
		}
		return arr;
	}

	private static int parseHexDigit(char ch) {
		if (ch>='0' && ch<='9') return ch-'0';
		if (ch>='a' && ch<='f') return ch-'a'+10;
		LOG.d("char to int logic is WRONG");
		return 0; 
	}	

	
	public static int getCharacteristicShort(BluetoothGattCharacteristic c, int position) {
		return getCharacteristicShort(c, position, 0);
	}
	/**
	 * Retrieve a GATT short value from a Bluetooth Characteristic.
	 * @return short value, and 0 if there is not enough data in the characteristic.
	 */
	public static int getCharacteristicShort(BluetoothGattCharacteristic c, int position, int offset) {
		byte[] value = c.getValue();
		int result = 0;
		// A UINT16 needs two bytes starting at position+offset; anything shorter returns 0.
		if (value.length > (position+offset) + 1) {
			result = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, position+offset);
		}
		return result;
	}

	
	public static boolean isUUIDPrefixMatch(String uuidSubString, int prefix) {
		// Compared ignoring case, so uppercase UUID text still matches the lowercase toHexString
		// output.
		return uuidSubString.equalsIgnoreCase(Integer.toHexString(prefix));
	}

	
	public static byte[] mergeByteArray(byte[] oldValue, byte[] newValue) {
		// Where both arrays have a byte, it is ORed, so a bit set in either input stays set.
		byte[] tmpValue = new byte[Math.max(oldValue.length, newValue.length)];
		for (int i=0; i<tmpValue.length; i++) {
			if (i < oldValue.length) tmpValue[i] = oldValue[i];
			if (i+1 <= newValue.length) {
				tmpValue[i] = (byte) (tmpValue[i] | newValue[i]);
			}
		}
		return tmpValue;
	}
	
	public static String byteArrayToHexString(byte[] values) {
		StringBuilder result = new StringBuilder();
		for (byte aData : values) {
			// Lowercase with no separators, unlike getHexString's spaced uppercase output.
			result.append(String.format("%02x", (0xFF & (short) aData)));
		}
		return result.toString();
	}
	
	// boolean as string
	public static String printBoolean(boolean value) {
		return value ? "true" : "false";
	}
	
	public static double getCaloriesRunning(int workoutTimeSeconds, short weightlbs, float avgSpeedMPH) {
		
		// calories per minute per pound, chosen by speed band
			
		avgSpeedMPH = (float) (avgSpeedMPH * 3600 / METERS_PER_MILE); // Convert from MetersPerSecond to MilesPerHour conversion factor
		// Despite their names, the inputs are read as meters per second (converted to mph on the
		// line above) and kilograms. The pound value is truncated to a whole short.
		weightlbs = (short) (weightlbs * 2.20462262); // convert kilograms to pounds 
		
		float caloriePerMinPerPound = 0.0F; 
				
		// The 4-6 and 6-10 mph bands share the same rate, so a change at 6 mph has no effect.
		if (avgSpeedMPH < 2.0) {
			caloriePerMinPerPound = 0.01F;
		} else if ((avgSpeedMPH >= 2.0) && ((avgSpeedMPH < 4.0))) {  
			caloriePerMinPerPound = 0.04F;         
		} else if ((avgSpeedMPH >= 4.0) && ((avgSpeedMPH < 6.0))) {  
			caloriePerMinPerPound = 0.079F;         
		} else if ((avgSpeedMPH >= 6.0) && ((avgSpeedMPH < 10.0))) {  
			caloriePerMinPerPound = 0.079F;
		} else if ((avgSpeedMPH >= 10.0) && ((avgSpeedMPH < 12.0))) {  
			caloriePerMinPerPound = 0.1F;
		} else if ((avgSpeedMPH >= 12.0))  {  
			caloriePerMinPerPound = 0.13F;
		}	
		
	    // Example: 1800 s at 70 kg and 3 m/s gives 154 lb and 6.71 mph, so 0.079 * 30 * 154 =
	    // 364.98.
	    return caloriePerMinPerPound * (workoutTimeSeconds / 60.0) * weightlbs;
		
	}

	public static float getCaloriesCyclingFromPower(int workoutTimeSeconds, final float powerAverageWorkout) {

		// Watts times seconds over 1000: 200 W for 3600 s gives 720.
		return powerAverageWorkout * workoutTimeSeconds / 1000;
	}

	public static float getCaloriesCyclingFromSpeed(int workoutTimeSeconds, float avgSpeedMPH) {

		avgSpeedMPH = avgSpeedMPH * 0.44704F; // Convert from MilesPerHour to MetersPerSecond conversion factor
		
		float CaloriesPerSec = (3.509F * avgSpeedMPH + 0.2581F * avgSpeedMPH * avgSpeedMPH * avgSpeedMPH) / 69.78F;
		float Calories = CaloriesPerSec * (workoutTimeSeconds / 60.0F);
		
		return Calories;
    }
	
}

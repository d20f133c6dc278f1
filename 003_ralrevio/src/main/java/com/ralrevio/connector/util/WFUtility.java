package com.ralrevio.connector.util;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;

import com.ralrevio.common.log.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Utility functions
 */
public final class WFUtility {

	@SuppressWarnings("unused")
	private static final String TAG = "WFUtility";

	private static final Logger L = new Logger("WFUtility");
	
	public static final double METERS_PER_MILE = 1609.344; 
	public static final double MILES_PER_KILOMETER = 0.621371192; 
	public static final double FEET_PER_METER = 3.2808399; 
	
	public static final float KILOGRAMS_PER_POUND = 0.453592f; 
	public static final float POUNDS_PER_KILOGRAM = 2.20462f; 
	
	public static final float METERS_PER_SECOND_TO_KM_PER_HOUR = 3.6f;
	public static double metersToMiles(final double meters) { 
		// Multiplies by the reciprocal: 1609.344 m gives 1.0.
		return meters * (1/METERS_PER_MILE); 
	}
	
	public static double metersToFeet(final double meters) { 
		return meters * FEET_PER_METER; 
	}
	
	public static double kilometersToMiles(final double kilometers) { 
		return kilometers * MILES_PER_KILOMETER; 
	}
	
	public static float kilogramsToPounds(final float kilograms) { 
		return kilograms * POUNDS_PER_KILOGRAM; 
	}
	
	public static float poundsToKilograms(final float pounds) { 
		return pounds * KILOGRAMS_PER_POUND; 
	}

	/**
	 * Promote unsigned char value to signed short value
	 * 
	 * @param val
	 * @return
	 */
	public static short UCHAR(final byte val) {
		// Masking undoes sign extension: (byte) 0xFF, i.e. -1, gives 255.
		return  (short)  (val & 0x00FF) ;
	}
	
	/**
	 * Promote unsigned char value to signed short value
	 * 
	 * @param val
	 * @return
	 */
	public static short UCHAR(final short val) {
		// Only the low 8 bits survive: 0x1234 gives 0x34.
		return  (short) (val & 0x00FF);  
	}
	
	/**
	 * Promote unsigned short value to signed int value
	 * 
	 * @param val
	 * @return
	 */
	public static int USHORT(final short val) {
		// (short) -1 gives 65535.
		return (int) (val & 0xFFFF);
	}
	
	public static int USHORT(final int val) {
		// Keeps the low 16 bits: 0x12345 gives 0x2345.
		return val & 0x0000FFFF; 
	}
	
	/**
	 * Promote unsigned char to a signed int
	 * 
	 * @param val
	 * @return
	 */
	public static int USHORT(final byte val) {
		// Returns the byte's unsigned value, 0..255.
		return ((int) val) & 0x000000ff; 
	}
	
	/**
	 * Promote unsigned int to signed long
	 * 
	 * @param val
	 * @return
	 */
	public static long ULONG(final int val) {
		// The long mask keeps the result positive: -1 gives 4294967295.
		return ( (long) val & 0xFFFFFFFFl);  
	}

	/**
	 * Promote unsigned char to a signed long
	 * 
	 * @param val
	 * @return
	 */
	public static long ULONG(final byte val) {
		final int U = 0x000000FF;  
		return U & (long) val; 
	}
	
	/**
	 * Tweaks the data in a byte to look like an unsigned byte
	 * 
	 * @param val
	 * @return
	 */
	public static int UBYTE(final byte val) {
		// -1 gives 255, the same result as UINT.
		if (val < (byte)0x00) return (int) val + 256;
		else return val;
	}
	
	/**
	 * Returns unsigned integer that represents an unsigned byte
	 * 
	 * @param val
	 * @return
	 */
	public static int UINT(final byte val) {
		return (int) val & 0x000000FF;
	}
	
  /**
   * Get LSB byte of a ushort.
   * 
   * @param usShort
   * @return
   */
  public static byte USHORT_LSB(final short usShort) {
    final byte bRetVal = (byte) (usShort & 0x00FF);
    return bRetVal;
  }

  /**
   * Get MSB byte of a ushort.
   * 
   * @param usShort
   * @return
   */
  public static byte USHORT_MSB(final short usShort) {
    // The shift is arithmetic, but the mask drops the copied sign bits: (short) 0xABCD gives
    // (byte) 0xAB.
    final byte bRetVal = (byte) ((usShort >> 8) & 0x00FF);
    return bRetVal;
  }

  /**
   * Concatenate 2 unsigned bytes into a short
   * 
   * @param ucMSB
   * @param ucLSB
   * @return
   */
  public static short MAKE_USHORT(final byte ucLSB, final byte ucMSB) {
    // The LSB comes first in the parameters. Masking the LSB stops its sign bits from overwriting
    // the high byte: LSB 0xCD and MSB 0xAB give (short) 0xABCD.
    final short uRetVal = (short) ((short)ucLSB & 0x00FF | (short)ucMSB << 8 & 0xFF00);
    return uRetVal;
  }
	
	
	  public static int toInt( char val ) { 
	    // Only lowercase hex digits are accepted. Anything else is logged and read as 0.
	    if ( val >= '0' && val <= '9' ) 
	      return ((int)val - (int)'0'); 
	    else if ( val >= 'a' && val <= 'f' ) 
	      return ((int)val - (int)'a' + (int)10);
	    else {
	      L.d("char to int logic is WRONG");
	    }
	    
	    return 0; 
	  } 
	
	/**
	 * Given a full length UUID in string format, get the 4 char hex (ex: 2a24) info code 
	 * 
	 * @param strUuid
	 * @return
	 */
	public static int getUuidPrefix(final UUID strUuid)
	{
		final int uuid = getUuidPrefix(strUuid.toString());
		
		return uuid;
	}
	
	/**
	 * Given a full length UUID in string format, get the 4 char hex (ex: 2a24) info code 
	 * 
	 * @param strUuid
	 * @return
	 */
	public static int getUuidPrefix(final String strUuid)
	{
		// "0000xxxx-0000-1000-8000-00805f9b34fb"
		// 012345678

		// retrieve hex values from location 5-8
		final String uuidPrefixStr = strUuid.substring(4, 8);
				
		// The string must be at least 8 characters long, with hex at indices 4..7. "0000180d-..."
		// gives 0x180D. A shorter string throws StringIndexOutOfBoundsException, and non-hex
		// characters throw NumberFormatException.
		final int uuidInt = Integer.parseInt(uuidPrefixStr, 16); // value 16 declares hex values
		
		return uuidInt; 
	}
	
	/**
	 * Given a full length UUID in string format, get the 4 char hex (ex: 2a24) info code 
	 * 
	 * @param strUuid
	 * @return
	 */
	public static String getUuidPrefixString(final UUID strUuid)
	{
		final String uuid = getUuidPrefixString(strUuid.toString());
		
		return uuid;
	}
	
	public static String getUuidPrefixString(final String strUuid)
	{
		// "0000xxxx-0000-1000-8000-00805f9b34fb"
		// 012345678

		// retrieve hex values from location 5-8
		final String uuidPrefixStr = strUuid.substring(4, 8);
	
		return uuidPrefixStr; 
	}
	
	public static String getHexString(final byte[] val){
		if (val == null) return ""; 
		final StringBuilder hexString = new StringBuilder(); 
		for (int i = 0; i < val.length; i++){
			if (i > 0) {
				hexString.append(" ");  //put space between bytes
				// Bytes are separated by one space, with a second space before every 8th byte. 10
				// bytes give "00 01 02 03 04 05 06 07  08 09".
				if (i % 8 == 0) hexString.append(" ");  // put extra space every 8 bytes
			}
			hexString.append(String.format("%02X", val[i] & 0xFF));  //the "X" stands for hex
		}
		
		return hexString.toString(); 
	}
	
	///////////
	// uuid manipulation
	
	public static UUID uuidFromPrefix(final String strUuid) {
		final int uuid = Integer.parseInt(strUuid, 16); // value 16 declares hex values
		return uuidFromPrefix(uuid);
	}
	
	public static UUID uuidFromPrefix(final int uuid) {
		final String strUuid = toUuid128StringFormat(uuid); 
		return UUID.fromString(strUuid);
	}
	
	public static String[] parcelUuidsToStringArray(final ParcelUuid[] parcelUuids) {
		if (parcelUuids == null) { return new String[]{}; }
		String[] arr = new String[parcelUuids.length];
		for (int i = 0; i < parcelUuids.length; i++){
			arr[i] = parcelUuids[i].toString();
		}
		
		return arr; 
	}
	
	/**
	 * 
	 * @param value16
	 * @return "0000xxxx-0000-1000-8000-00805f9b34fb"
	 */
	public static String toUuid128StringFormat(final int value16) {
		// toHexString adds no zero padding. Only values 0x1000..0xFFFF give the full four hex
		// digits after "0000".
		final StringBuilder localStringBuilder = new StringBuilder("0000");
		
		 // append numeric value in hex
		 localStringBuilder.append(Integer.toHexString(value16));
		 
		 // append the rest of the string
		 localStringBuilder.append("-0000-1000-8000-00805f9b34fb");
		 return localStringBuilder.toString();
	}
	
	
	///////////
	

	public static String toUuid16StringFormat(final int value16) {
		return Integer.toHexString(value16);
	}
	
	/**
	 * Gets the bit value at the bit position in a byte array specified by startBit
	 * 
	 * @param data
	 * @param nBits
	 * @param startBit
	 * @return
	 */
	public static long getBitValue(final byte[] data, final int nBits , final int startBit )
	{ 
		final int startByte = startBit / 8; 
		// Partial bytes round up: nBits 12 reads 2 bytes. data must hold startByte + totalBytes
		// bytes.
		final int totalBytes = ((startBit % 8 + nBits) / 8) + ((((startBit % 8 + nBits) % 8) == 0) ? 0 : 1) ;
		int iBit = startByte * 8;
		int nData = 0;
		byte acData = 0x00 ; 
		for( int i = startByte; i < (startByte + totalBytes) ;i++)	 
		{
			acData = data[i];
			for ( int nBit = 1 ; nBit < 0x100 ; nBit <<= 1)
			{
				if (iBit >= startBit && iBit < startBit + nBits)
				{
					if( 0 != (acData & nBit) )
					{ 
						nData |= (1 << (iBit - startBit));
					}
				}
				iBit++;
			}
		}
		return nData;
	}
	
	/**
	 * Retrieve a characteristic from a service based on the UUID info code (ex: 2a24)
	 * 
	 * @param bluetoothGattService
	 * @param iInfo
	 * @return
	 */
	public static BluetoothGattCharacteristic getCharacteristicFromServiceByPrefix(final BluetoothGattService bluetoothGattService, final int iInfo)
	{
		// Returns the first match in list order, or null if none matches.
		final List<BluetoothGattCharacteristic> listCharacteristics = bluetoothGattService.getCharacteristics();
		final Iterator<BluetoothGattCharacteristic> iterCharacteristics = listCharacteristics.iterator();

		BluetoothGattCharacteristic bluetoothGattCharacteristic = null;

		while (iterCharacteristics.hasNext())
		{
			final BluetoothGattCharacteristic characteristic = iterCharacteristics.next();
			final UUID uuidTest = characteristic.getUuid(); 
			final String sUuid = getUuidPrefixString(uuidTest.toString()); 
			if (isUUIDPrefixMatch(sUuid, iInfo))
			{
				bluetoothGattCharacteristic = characteristic;
				break;
			}
		}

		return bluetoothGattCharacteristic;

	}
	
	
	/**
	 * Convert a byte array to short array
	 */
	public static short[] byteToShortArray(final byte [] startArray){
	    // The bytes are decoded with the platform default charset and read as pairs of hex
	    // characters: "1a2b" gives {0x1a, 0x2b}. An odd length throws
	    // ArrayIndexOutOfBoundsException.
	    final String s = new String(startArray);
	    final char[] arr = s.toCharArray(); 
	    short[] resultArray = new short[arr.length/2];
	    for (int i = 0, j = 0; i < arr.length; i++){
	        resultArray[j++] = (short) (charToInt(arr[i++]) * 16 + charToInt(arr[i]));  
	    }

	    return resultArray; 
}
	
	private static int charToInt( char val ) { 
		if ( val >= '0' && val <= '9' ) return ((int)val - (int)'0'); 
		else if ( val >= 'a' && val <= 'f' ) return ((int)val - (int)'a' + (int)10);
		else {
			L.d("char to int logic is WRONG");
		}
		return 0; 
	} 
	
	/**
	 * Retrieve a value from a characteristic based on the position.
	 * 
	 * @param characteristic - characteristic containing value
	 * @param nPosition - position
	 * @return  The 2 byte value from position and another byte from position + 1
	 */
	public static int getCharacteristicShort( final BluetoothGattCharacteristic characteristic, final int nPosition)
	{
		return getCharacteristicShort(characteristic, nPosition, 0);
	}

	/**
	 * Retrieve a value from a characteristic based on the position and offset.
	 * 
	 * @param characteristic
	 * @param nPosition
	 * @param nOffset
	 * @return  The 2 byte value from position + nOffset and another byte from position + nOffset + 1
	 */
	public static int getCharacteristicShort( final BluetoothGattCharacteristic characteristic, final int nPosition, final int nOffset)
	{
		int nRetVal = 0;
		final byte[] byteEntries = characteristic.getValue();
		// Both bytes must be present. Otherwise the result is 0, which looks the same as a real 0.
		if (byteEntries.length > nPosition + nOffset + 1)
		{
		 nRetVal = characteristic.getIntValue( BluetoothGattCharacteristic.FORMAT_UINT16, nPosition + nOffset);
		} 
		return nRetVal;
	}
	
	/**
	 * Determine if a string representation of an integer matches the passed integer
	 * 
	 * @param sUuidInt
	 * @param iInt
	 * @return
	 */
	public static boolean isUUIDPrefixMatch( final String sUuidInt, final int iInt)
	{
		// Case is ignored, but there is no zero padding. "2a24" matches 0x2a24, while a prefix
		// with a leading zero never matches.
		return sUuidInt.equalsIgnoreCase( Integer.toHexString(iInt));
	}

	/**
	 * Merge two byte arrays into one array
	 * 
	 * @param arrNewData
	 * @param arrOldData
	 * @return a logical OR of the two arrays
	 */
	public static byte[] mergeByteArray( byte[] arrOldData, byte[] arrNewData){
		final byte[] result = new byte[Math.max(arrOldData.length, arrNewData.length)];
		for(int i = 0 ; i < result.length ; i++ ){
			if(i < arrOldData.length)
				result[i] = arrOldData[i]; 
			if(i + 1 <= arrNewData.length)
				result[i] |= arrNewData[i]; 
		}
		return result; 
	}
	
	
	public static String byteArrayToHexString(byte[] bytes) {
	    StringBuilder sb = new StringBuilder();
	    for (byte b : bytes) {
	        sb.append(String.format("%02x", b&0xff));
	    }
	    return sb.toString(); 
	}

	public static String printBoolean(final boolean b) {
		if (b) {
			return "true";
		} else {
			return "false";
		}
	}

	/*
	 * Estimates calories burned while running from a per-minute factor that
	 * depends on the converted average speed.
	 * 
	 * Param: WorkoutTimeSeconds, Weight, Avg Speed
	 */
	public static double getCaloriesRunning(int cumulativeWorkoutTime, short weight2, float averageSpeed) {
		// First conversions of speed and weight
		averageSpeed = (float) (averageSpeed * 3600f / METERS_PER_MILE);
		// The compound assignment casts back to short and truncates: 70 kg gives 154 lb, not
		// 154.32.
		weight2 *= 2.20462262;

		float fVo2max = 0;
		// Speed is now in miles per hour: 2.68224 m/s gives 6.0.
		if (averageSpeed < 2) {
			fVo2max = 0.01f;
		} else if (averageSpeed >= 2 && averageSpeed < 4) {
			fVo2max = 0.04f;
		} else if (averageSpeed >= 4 && averageSpeed < 6) {
			fVo2max = 0.079f;
		} else if (averageSpeed >= 6 && averageSpeed < 10) {
			fVo2max = 0.079f;
		} else if (averageSpeed >= 10 && averageSpeed < 12) {
			fVo2max = 0.1f;
		} else if (averageSpeed >= 12) {
			fVo2max = 0.13f;
		}
		// Minutes times factor times pounds. 30 min at 0.079 for 154 lb gives about 365.
		double calories = fVo2max * (cumulativeWorkoutTime / (double) 60) * weight2;
		return calories;
	}

	/*
	 * Linear estimate of calories burned while cycling from the average power.
	 */
	public static float getCaloriesCyclingFromPower(int cumulativeWorkoutTime, float averagePower) {
		// Seconds times watts / 1000: 3600 s at 200 W gives 720.
		return (cumulativeWorkoutTime * averagePower) / 1000f;
	}
	
	/*
	 * Estimates calories burned while cycling from the average speed (miles/hour),
	 * converted to meters per second; the result is calories per minute times minutes.
	 */
	public static float getCaloriesCyclingFromSpeed(int cumulativeWorkoutTime, float averageWorkoutSpeed) {
		// Converts miles per hour to meters per second. 10 mph gives 4.4704, so mets is about
		// (15.69 + 23.06) / 69.78 = 0.555 per minute.
		final float velocitySquared = averageWorkoutSpeed * 0.44704f;
		float mets = (3.509f * velocitySquared + 0.2581f * velocitySquared * velocitySquared * velocitySquared) / 69.78f;
		return mets * (cumulativeWorkoutTime / 60f);
	}

}

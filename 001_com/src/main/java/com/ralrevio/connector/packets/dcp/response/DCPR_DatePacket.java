/*
 * Parses the device's date response into a Calendar and builds the get and set date requests. The
 * response constructor reads a seconds count from the device's 2001 epoch and a GMT offset in
 * seconds, converts both to milliseconds, and builds a Calendar in a fixed-offset zone.
 * encodeSetRequest does the reverse from a caller's Calendar. A null date marks an unsuccessful
 * response, so check it before using getDate.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.util.Convert;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class DCPR_DatePacket extends DCPR_Packet {
	
	/**
	 * Added when decoding and subtracted when encoding, so a device value of 0 maps to
	 * 978307200000 ms.
	 */
	public static final long OFFSET_MS_1970_2001 = 978307200000L;

	// Format
	// 0      1  2       3                 7              11
	// +------+--+-------+-----------------+--------------+
	// |opcode|rc|padding|    unixtime-2001|  gmt-offset  |
	// +------+--+-------+-----------------+--------------+
	// byte    opcode
	// byte    rc
	// byte    padding
	// uint32  unixtime (seconds since 2001)
	// int32   gmt-offset (seconds)

	public DCPR_DatePacket(byte[] data, DCPR_RspCode rspCode) {
		super(Type.DCPR_DatePacket, rspCode);
		
		if (successfull()) { 

			int offset = DCPR_Packet.RESPONSE_PARAMS_OFFSET;
			
			// Params start at byte 2 with the padding byte, so skipping it puts the timestamp at
			// bytes 3 to 6 and the offset at bytes 7 to 10.
			offset++; // byte    padding

			long unixtime = Convert.decode4Bytes(data[offset++], data[offset++], data[offset++], data[offset++]);

			long unixtimeMs = unixtime * 1000;
			
			long timezoneSec = Convert.decode4Bytes(data[offset++], data[offset++], data[offset++], data[offset++]);
			
			long timezoneMs = timezoneSec * 1000;
			
			// The zone keeps the default zone's ID but takes the device's offset, so a gmt-offset
			// of 3600 gives a raw offset of 3600000 ms.
			TimeZone timeZone = new SimpleTimeZone((int) timezoneMs, TimeZone.getDefault().getID());
			
			timeZone.setRawOffset((int) timezoneMs);

			date = Calendar.getInstance(timeZone);
			date.setTimeInMillis(unixtimeMs + OFFSET_MS_1970_2001);
			
		} else {
			date = null;
		}
	}
	
    @Override
    public String toString() {
        return "DCPR_DatePacket [date=" + date
                + ", getRspCode()=" + getRspCode() + "]";
    }

	private final Calendar date;
	
	public Calendar getDate() { return date; }

	// OUTGOING PACKET ///////////////////////////////////////////////////

	/**
	 * Encode a DCP get date request
	 * 
	 * @return corresponding packet payload
	 */
	public static byte[] encodeGetRequest() {
		return new byte[] { DCP_OpCode.GET_DATE.getCode() };
	}
	
	public static byte[] encodeSetRequest(Calendar date) {
		// Integer division drops sub-second time, so 90500 ms past the 2001 epoch becomes 90.
		long unixtime2001 = (date.getTimeInMillis() - OFFSET_MS_1970_2001) / 1000;
		
		// getOffset at this instant includes any daylight saving in effect.
		long timezoneOffset = date.getTimeZone().getOffset(date.getTimeInMillis()) / 1000;
		
		byte[] buffer = new byte[10];
		
		int offset = 0;
		
		buffer[offset++] = DCP_OpCode.SET_DATE.getCode(); // byte
		buffer[offset++] = 0; // byte    padding

        // Each value is written least significant byte first, and each cast keeps the low 8 bits,
        // so 90 goes out as 5A 00 00 00.
        buffer[offset++] = (byte)(unixtime2001 >> 0);
        buffer[offset++] = (byte)(unixtime2001 >> 8);
        buffer[offset++] = (byte)(unixtime2001 >> 16);
        buffer[offset++] = (byte)(unixtime2001 >> 24);
        
        buffer[offset++] = (byte)(timezoneOffset >> 0);
        buffer[offset++] = (byte)(timezoneOffset >> 8);
        buffer[offset++] = (byte)(timezoneOffset >> 16);
        buffer[offset++] = (byte)(timezoneOffset >> 24);

		return buffer;
	}
}

/*
 * Converts the watch's date reply, a count of seconds from the protocol epoch plus a zone offset
 * in seconds, into a Calendar, and builds the matching get and set requests. Decoding and encoding
 * both shift by OFFSET_MS_1970_2001 to move between that epoch and Java's millisecond epoch.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.util.Convert;

import java.util.Calendar;
import java.util.TimeZone;

public class DCPR_DatePacket extends DCPR_Packet {

   /** Milliseconds between 1/1/1970 and 1/1/2001 (UTC) */
   public final static long OFFSET_MS_1970_2001 = 978307200000L;

   private final Calendar date;

   public DCPR_DatePacket(byte[] data, DCPR_RspCode rspCode) {
       super(Type.DCPR_DatePacket, rspCode);

       if (successfull()) {
           int offset = 2; // OpCode, RspCode

           long timeOffsetInSec;
           long timeOffsetInMsec;

           long timeZoneOffsetInSec;
           long timeZoneOffsetInMsec;

           // Byte 2 is the reserved byte that encodeSetRequest writes as zero, so the seconds
           // start at byte 3.
           offset++; // Skip one byte

           timeOffsetInSec = Convert.decode4Bytes(data[offset++], data[offset++], data[offset++], data[offset++]);
           timeOffsetInMsec = timeOffsetInSec * 1000;

           timeZoneOffsetInSec = Convert.decode4Bytes(data[offset++], data[offset++], data[offset++], data[offset++]);
           timeZoneOffsetInMsec = timeZoneOffsetInSec * 1000;

           TimeZone timeZone = TimeZone.getTimeZone("UTC");
           // The offset is applied to a fresh UTC zone, so the Calendar shows the watch's local
           // fields while its instant stays the decoded one.
           timeZone.setRawOffset((int) timeZoneOffsetInMsec);

           date = Calendar.getInstance(timeZone);
           // A seconds value of 0 gives exactly OFFSET_MS_1970_2001 milliseconds, the start of the
           // protocol epoch.
           date.setTimeInMillis(timeOffsetInMsec + OFFSET_MS_1970_2001);
       } else {
           date = null;
       }
   }

	public Calendar getDate() {
		return date;
	}

	@Override
	public String toString() {
		return "DCPR_DatePacket [date=" + date + ", getRspCode()=" + getRspCode() + "]";
	}

	/**
	 * Get Request Byte Field Notes 0 OpCode OP_GET_DATE <empty>
	 */
	public static byte[] encodeGetRequest() {
		return new byte[] { DCP_OpCode.GET_DATE.getCode() };
	}

	/**
	 * Set Request Byte Field Notes 0 OpCode OP_SET_DATE 1 Reserved (0) 2-5 Seconds since 1/1/2001 (00:00:00) 6-9 Timezone Offset in
	 * Seconds
	 */
	public static byte[] encodeSetRequest(Calendar date) {
		long timeOffsetInSec;
		long timeOffsetInMsec = date.getTimeInMillis(); // Gets UTC time
		timeOffsetInMsec -= OFFSET_MS_1970_2001;
		timeOffsetInSec = timeOffsetInMsec / 1000;

		TimeZone timeZone = date.getTimeZone();
		// getOffset at this instant includes any daylight saving shift, unlike the raw offset the
		// decoder sets.
		long timeZoneOffsetInMsec = timeZone.getOffset(date.getTimeInMillis());
		long timeZoneOffsetInSec = timeZoneOffsetInMsec / 1000;

		byte[] data = new byte[10];

		int offset = 0;
		data[offset++] = DCP_OpCode.SET_DATE.getCode();
		data[offset++] = (byte) 0x00;

		// Both values are written low byte first: an offset of 3600 seconds (0x0E10) is written as
		// 0x10, 0x0E, 0x00, 0x00.
		data[offset++] = (byte) (timeOffsetInSec);
		data[offset++] = (byte) (timeOffsetInSec >> 8);
		data[offset++] = (byte) (timeOffsetInSec >> 16);
		data[offset++] = (byte) (timeOffsetInSec >> 24);

		data[offset++] = (byte) (timeZoneOffsetInSec);
		data[offset++] = (byte) (timeZoneOffsetInSec >> 8);
		data[offset++] = (byte) (timeZoneOffsetInSec >> 16);
		data[offset++] = (byte) (timeZoneOffsetInSec >> 24);

		return data;
	}

}

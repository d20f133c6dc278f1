/*
 * Holds the reply to a request to download an activity, and builds that request. Both sides
 * identify the activity by its start time in seconds since the reference time. A successful reply
 * adds a format byte and a 32-bit size.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.capabilities.ActivityDownload;

public class TXCPR_GetActivityPacket extends TXCPR_Packet {
	
	private final TimeInstant startTime;
	
	private final int format;
	
	private final long size;
	
	public TXCPR_GetActivityPacket(TXCP_RspCode rspCode, Decoder decoder) {
		super(Type.TXCPR_GetActivityPacket, rspCode);
		
		// The start time is read before the success check because it is present even on failure,
		// where it still names the activity that was requested.
		long secsSinceRef = decoder.uint32();
		
		startTime = TimeInstant.fromSecondsSinceRef(secsSinceRef);
		
		if (success()) {
			format = decoder.uint8();
			size = decoder.uint32();
		} else {
			// -1 marks format and size as absent on failure; neither value can be negative when
			// read.
			format = -1;
			size = -1;
		}
	}

	/**
	 * @return the startTime
	 */
	public TimeInstant getStartTime() {
		return startTime;
	}

	/**
	 * @return the format
	 */
	public int getFormat() {
		return format;
	}

	/**
	 * @return the size
	 */
	public long getSize() {
		return size;
	}

	@Override
	public String toString() {
		return "TXCPR_GetActivityPacket [startTime=" + startTime + ", format="
				+ format + ", size=" + size + ", getRspCode()=" + getRspCode()
				+ "]";
	}
	
	public static byte[] encodeRequest(ActivityDownload.ActivitySummary activitySummary) {
    	// Bits above the low 32 of the start time are not sent, since only four bytes follow the
    	// opcode.
    	long secsSinceRef = (long) activitySummary.getStartTime().asSecondsSinceRef();
    	byte[] request = new byte[5];
    	int i = 0;
		request[i++] = TXCP_OpCode.GetActivity.getCode();
		// Little-endian: 0x01020304 seconds is sent as 04 03 02 01 after the opcode.
		request[i++] = (byte) secsSinceRef;
		request[i++] = (byte) (secsSinceRef >> 8);
		request[i++] = (byte) (secsSinceRef >> 16);
		request[i++] = (byte) (secsSinceRef >> 24);
		return request;
    }

}

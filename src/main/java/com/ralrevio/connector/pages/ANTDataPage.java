/*
 * Wraps a raw ANT data-page payload and classifies payloads by their first byte. ANTDataPage keeps
 * the array it was given and reads the page number, the raw bytes and a hex string from it.
 * ANTDataPageType.fromPayload masks byte 0 to an unsigned value. It then tests that value against
 * each type's range from getMin and getMax, through hasPageNumber, in VALUES order, and returns
 * the first type that matches.
 */
package com.ralrevio.connector.pages;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ANTDataPage {

	/**
	 * The 8-byte payload the page was built from; null for pages that decode it in their own
	 * constructor and keep only the decoded fields.
	 */
	private final byte[] mPayload;

	public ANTDataPage() {
		mPayload = null;
	}

	public ANTDataPage(@NonNull byte[] payload) {
		mPayload = payload;
	}

	/** The unsigned first payload byte. */
	public int getPageNumber() {
		// Masking with 0xFF turns a signed byte such as (byte) 0xF0 into 240 instead of -16.
		return mPayload[0] & 0xFF;
	}

	public byte[] getDataMessagePayload() {
		return mPayload;
	}

	@NonNull
	public String getPayloadAsString() {
		return ToString.hex(mPayload);
	}
	
	public static class ANTDataPageType {
		
		@Retention(RetentionPolicy.SOURCE)
		@IntDef({ DEVICE_TYPE_SPECIFIC, COMMON, BROADCAST_FIT, MANUFACTURER_SPECIFIC, UNKNOWN })
		public @interface ANTDataPageTypeEnum {}

		public final static int DEVICE_TYPE_SPECIFIC = 0;

		public final static int COMMON = 1;

		public final static int BROADCAST_FIT = 2;

		public final static int MANUFACTURER_SPECIFIC = 3;

		public final static int UNKNOWN = 4;

		private static final int[] VALUES = { DEVICE_TYPE_SPECIFIC, COMMON, BROADCAST_FIT, MANUFACTURER_SPECIFIC, UNKNOWN };

		public static int fromPayload(@NonNull byte[] payload) {
			// Page numbers are unsigned bytes
			final int pageNumber = payload[0] & 0xFF;
			// The ranges do not overlap, so at most one type matches. For example 0x45 gives
			// COMMON, while 0x80 to 0xEF match no range and fall through to UNKNOWN.
			for(int ival: VALUES) {
				if (hasPageNumber(pageNumber, ival)) {
					return ival;
				}
			}
			return UNKNOWN;
			
		}
		
		static int getMax(int ndx) {
			switch(ndx) {
			
			case DEVICE_TYPE_SPECIFIC: return 0x3F;
			case COMMON: return 0x5D;
			case BROADCAST_FIT: return 0x7F;
			case MANUFACTURER_SPECIFIC: return 0xFF;
			// UNKNOWN's range is 0xFFFF to 0xFFFF, which no unsigned byte reaches, so the loop
			// never returns UNKNOWN itself.
			case UNKNOWN: return 0xFFFF;
				
			default:
				Logger.assert_(ndx);
				return 0;
			}
		}
		
		static int getMin(int ndx) {
			switch(ndx) {
			
			case DEVICE_TYPE_SPECIFIC: return 0x00;
			case COMMON: return 0x40;
			case BROADCAST_FIT: return 0x5E;
			case MANUFACTURER_SPECIFIC: return 0xF0;
			case UNKNOWN: return 0xFFFF;
				
			default:
				Logger.assert_(ndx);
				return 0;
			}
		}
		
		static boolean hasPageNumber(int pageNumber, int type) {
			return MessageUtils.inRange(pageNumber, getMin(type), getMax(type));
			
		}
		
		
	}
}

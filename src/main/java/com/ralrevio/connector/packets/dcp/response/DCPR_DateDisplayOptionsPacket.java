/*
 * Decodes the watch's reply holding four date and time display settings and builds the get and set
 * requests for them. Each setting is a nested enum that maps a one-byte wire code to a constant
 * through a SparseArray filled when the enum class loads, so decoding looks up codes rather than
 * ordinals. Unknown codes, short replies and failed replies all leave the matching getter
 * returning null.
 */
package com.ralrevio.connector.packets.dcp.response;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.log.Logger;

public class DCPR_DateDisplayOptionsPacket extends DCPR_Packet {

	private static final String TAG = "DCPR_DateDisplayOptionsPacket";
	private static final Logger L = new Logger(TAG);

	public enum DisplayDateFormat {
		/**
		 * The constants are listed out of code order, so ordinal() does not match the wire code;
		 * go through getCode and fromCode instead.
		 */
		DD_MM_YYYY(0x02), DD_MM_YYYY_2(0x03), MM_DD_YYYY(0x01), YYYY_MM_DD(0x00);

		private static final SparseArray<DisplayDateFormat> CODE_LOOKUP = new SparseArray<DCPR_DateDisplayOptionsPacket.DisplayDateFormat>();

		static {
			for (DisplayDateFormat type : DisplayDateFormat.values()) {
				CODE_LOOKUP.put(type.getCode(), type);
			}
		}

		private final byte code;

		private DisplayDateFormat(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		public static DisplayDateFormat fromCode(int code) {
			// Returns null for any code with no constant, including the -1 the constructor keeps
			// when a byte was missing.
			return CODE_LOOKUP.get(code);
		}
	}

	public enum DisplayTimeFormat {
		TWELVE_HOUR(0x00), TWENTY_FOUR_HOUR(0x01);

		private static final SparseArray<DisplayTimeFormat> CODE_LOOKUP = new SparseArray<DCPR_DateDisplayOptionsPacket.DisplayTimeFormat>();

		static {
			for (DisplayTimeFormat type : DisplayTimeFormat.values()) {
				CODE_LOOKUP.put(type.getCode(), type);
			}
		}

		private final byte code;

		private DisplayTimeFormat(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		public static DisplayTimeFormat fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}
	}

	public enum DisplayDayOfWeek {
		/**
		 * SUNDAY is 0x00 and SATURDAY is 0x06, so the codes count days starting from Sunday.
		 */
		FRIDAY(0x05), MONDAY(0x01), SATURDAY(0x06), SUNDAY(0x00), THURSDAY(0x04), TUESDAY(0x02), WEDNESDAY(0x03);

		private static final SparseArray<DisplayDayOfWeek> CODE_LOOKUP = new SparseArray<DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek>();

		static {
			for (DisplayDayOfWeek type : DisplayDayOfWeek.values()) {
				CODE_LOOKUP.put(type.getCode(), type);
			}
		}

		private final byte code;

		private DisplayDayOfWeek(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		public static DisplayDayOfWeek fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}
	}

	public enum DisplayWatchFaceStyle {
		/**
		 * DIGITAL is 0x00, so a zero style byte decodes as DIGITAL rather than null.
		 */
		ANALOG(0x01), DIGITAL(0x00), TRADITIONAL(0x02);

		private static final SparseArray<DisplayWatchFaceStyle> CODE_LOOKUP = new SparseArray<DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle>();

		static {
			for (DisplayWatchFaceStyle type : DisplayWatchFaceStyle.values()) {
				CODE_LOOKUP.put(type.getCode(), type);
			}
		}

		private final byte code;

		private DisplayWatchFaceStyle(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		public static DisplayWatchFaceStyle fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}
	}

	private final DisplayDateFormat dateFormat;

	private final DisplayDayOfWeek startDayOfWeek;

	private final DisplayTimeFormat timeFormat;

	private final DisplayWatchFaceStyle watchfaceStyle;

	public DCPR_DateDisplayOptionsPacket(byte[] data, DCPR_RspCode rspCode) {
		super(Type.DCPR_DateDisplayOptionsPacket, rspCode);

		if (successfull()) {
			int ucOffset = 2; // opCode, rspCode
			// The codes start at -1, which no enum uses, so any setting left unread ends up null
			// after the lookups.
			int dateFormatCode = -1;
			int timeFormatCode = -1;
			int startDayOfWeekCode = -1;
			int watchfaceStyleCode = -1;

			// If the array ends early, the exception stops the reads and is logged, and the bytes
			// already read still decode. A reply with only two option bytes yields the date and
			// time formats and null for the other two settings.
			try {
				dateFormatCode = Decode.uint8(data[ucOffset++]);
				timeFormatCode = Decode.uint8(data[ucOffset++]);
				startDayOfWeekCode = Decode.uint8(data[ucOffset++]);
				watchfaceStyleCode = Decode.uint8(data[ucOffset++]);	
			}
			catch (ArrayIndexOutOfBoundsException e) {
				L.e(e.getMessage());
			}
			
			// The lookups sit outside the try so that each final field is assigned exactly once on
			// every path, as Java requires.
			dateFormat = DisplayDateFormat.fromCode(dateFormatCode);
			timeFormat = DisplayTimeFormat.fromCode(timeFormatCode);
			startDayOfWeek = DisplayDayOfWeek.fromCode(startDayOfWeekCode);
			watchfaceStyle = DisplayWatchFaceStyle.fromCode(watchfaceStyleCode);
		} else {
			dateFormat = null;
			timeFormat = null;
			startDayOfWeek = null;
			watchfaceStyle = null;
		}
	}

	public DisplayDateFormat getDateFormat() {
		return dateFormat;
	}

	public DisplayDayOfWeek getStartDayOfWeek() {
		return startDayOfWeek;
	}

	public DisplayTimeFormat getTimeFormat() {
		return timeFormat;
	}

	public DisplayWatchFaceStyle getWatchfaceStyle() {
		return watchfaceStyle;
	}

	@Override
	public String toString() {
		return "DCPR_DateDisplayOptionsPacket [dateFormat=" + dateFormat + ", startDayOfWeek=" + startDayOfWeek
				+ ", timeFormat=" + timeFormat + ", watchfaceStyle=" + watchfaceStyle + ", getRspCode()=" + getRspCode()
				+ "]";
	}

	/**
	 * Get Request Byte Field Notes 0 OpCode OP_GET_DATE_DISPLAY_OPTIONS
	 */
	public static byte[] encodeGetRequest() {
		return new byte[] { DCP_OpCode.GET_DATE_DISPLAY_OPTIONS.getCode() };
	}

	/**
	 * Set Request Byte Field Notes 0 OpCode OP_SET_DATE_DISPLAY_OPTIONS 1 DateFormat 2 timeFormat 3 DayOfWeek to start calendar 4
	 * watchFaceStyleOption
	 */
	public static byte[] encodeSetRequest(DisplayDateFormat dateFormat, DisplayTimeFormat timeFormat,
			DisplayDayOfWeek startDayOfWeek, DisplayWatchFaceStyle watchfaceStyle) {
		// Five bytes in the order op code, date format, time format, start day, watch face style.
		// Every argument must be non-null because getCode is called on each.
		byte[] data = new byte[5];

		int offset = 0;
		data[offset++] = DCP_OpCode.SET_DATE_DISPLAY_OPTIONS.getCode();
		data[offset++] = dateFormat.getCode();
		data[offset++] = timeFormat.getCode();
		data[offset++] = startDayOfWeek.getCode();
		data[offset++] = watchfaceStyle.getCode();

		return data;
	}

}

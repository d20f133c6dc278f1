package com.ralrevio.connector.packets.dcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.response.DCPR_Packet;
import com.ralrevio.connector.packets.dcp.response.DCPR_PageIndexPacket;

/**
 * Base of display control packets. create() turns a received op code and payload into a typed
 * packet.
 */
public abstract class DCP_Packet extends Packet {
	
	private static final Logger L = new Logger("DCP_Packet");
	
	/**
	 * Each code is stored as a signed byte and used as the lookup key. A code of 0x80 or more
	 * would be stored as a negative key and would never match the unsigned value passed to
	 * fromCode.
	 */
	public enum DCP_OpCode {
		
		NULL(0x00),
		
		RESPONSE(0x09), // DCPR_Response
		
		// Byte    Field              Notes
		// 0       OpCode             OP_DISPLAY_STATE
		// 1-2     TimeStamp          Milliseconds
		// 3       PageIndex          Current page
		// 4-5     ButtonState        Any buttons on the watch
		DISPLAY_STATE(0x01), // DCP_DisplayStatePacket
		
		// Byte     Field            Notes
		// 0        OpCode           OP_GET_DISPLAY_STATE
		// <empty>
		GET_DISPLAY_STATE(0x04),
		
		// Byte    Field             Notes
		// 0       OpCode            OP_SET_BACKLIGHT  
		// 1       Percent           Brightness percent (0 => off)
		SET_BACKLIGHT(0x02),
		
		// Byte    Field             Notes
		// 0       OpCode           OP_GET_BACKLIGHT
		// <empty>
		GET_BACKLIGHT(0x05),
		
		// Byte    Field              Notes
		// 0       OpCode             OP_SET_PAGE
		// 1       PageIndex          Index into the current defined pages
		SET_PAGE(0x03), // DCPR_PageIndexPacket
		
		// Byte   Field               Notes
		// 0      OpCode              OP_GET_PAGE
		// <empty>
		GET_PAGE(0x06),
		
		// Byte   Field               Notes
		// 0      OpCode              OP_SET_DATE
		// 1      Reserved
		// 2-5    Seconds since 1/1/2001 (00:00:00)
		// 6-9    Timezone Offset in Seconds
		SET_DATE(0x07),
		
		// Byte      Field            Notes
		// 0         OpCode           OP_GET_DATE
		// <empty>
		GET_DATE(0x08),
		
		// Byte   Field               Notes
		// 0      OpCode              OP_SET_COLOR_INVERTED
		// 1      is_inverted         1 if the flip is on, 0 if the flip is off
		SET_COLOR_INVERTED(0x0A),
		
		// Byte     Field              Notes
		// 0        OpCode             OP_GET_COLOR_INVERTED
		// <empty>
		GET_COLOR_INVERTED(0x0B),
		
		// Byte   Field               Notes
		// 0      OpCode              OP_GET_CONFIG_VERSIONS
		// <empty>
		GET_CONFIG_VERSIONS(0x0C),
		
		// Byte       Field              Notes
		// 0          OpCode             OP_SET_AUTO_PAGE_SCROLL
		// 1          Reserved
		// 2-3        delay ms           milliseconds
		SET_AUTO_PAGE_SCROLL(0x0D),
		
		// Byte   Field               Notes
		// 0      OpCode              OP_SET_DATE_DISPLAY_OPTIONS
		// 1      DateFormat
		// 2      timeFormat
		// 3      DayOfWeek to start calendar
		// 4      watchFaceStyleOption
		SET_DATE_DISPLAY_OPTIONS(0x0E), // DCPR_DateDisplayOptionsPacket
		
		// Byte    Field               Notes
		// 0       OpCode              OP_GET_DATE_DISPLAY_OPTIONS
		GET_DATE_DISPLAY_OPTIONS(0x0F),
		
		// Byte    Field           Notes
		// 0       OpCode          OP_SET_SLEEP_ON_DISCONNECT
		// 1       isOn            set if the device should go to sleep when disconnected
		SET_SLEEP_ON_DISCONNECT(0x10),
		
		// Byte    Field                 Notes
		// 0       OpCode                OP_GET_SLEEP_ON_DISCONNECT
		// <empty>
		GET_SLEEP_ON_DISCONNECT(0x11),
		
		// Byte     Field                 Notes
		// 0        OpCode                OP_PLAY_SOUND
		// <empty>
		PLAY_SOUND(0x12),

		// Byte     Field				  Notes
		// 0        OpCode				  OP_SET_NOTIFICATION_DISPLAY
		// 1        Notification Flags
		// 2        ...
		SET_NOTIFICATION_DISPLAY(0x13), // DCPR_NotificationDisplayPacket
		
		// Byte     Field                 Notes
		// 0        OpCode                OP_GET_NOTIFICATION_DISPLAY
		GET_NOTIFICATION_DISPLAY(0x14);

		private final byte code;

		private static final SparseArray<DCP_OpCode> CODE_LOOKUP = new SparseArray<DCP_OpCode>();
		
		static {
			for (DCP_OpCode type : DCP_OpCode.values()) {
				CODE_LOOKUP.put(type.getCode(), type);
			}
		}

		private DCP_OpCode(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		/**
		 * Returns null for any code not listed, because SparseArray.get returns null on a missing
		 * key.
		 */
		public static DCP_OpCode fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}
	}
	
	protected DCP_Packet(Type type) {
		super(type);
	}
	
	/**
	 * Reads the one-byte op code, then hands the remaining bytes, without the op code, to the
	 * packet that matches it. Returns null for unknown or unhandled op codes.
	 */
	public static DCP_Packet create(Decoder decoder) {
		
		DCP_OpCode opCode = DCP_OpCode.fromCode(decoder.uint8());
		
		// The copy is taken before the null check, so the decoder is drained even when the op code
		// is rejected.
		final byte[] pData = decoder.copyRemaining();

		if (opCode == null) {
			L.e("create unexpected DCP op code", opCode);
			return null;
		}

		switch (opCode) {
		
		case DISPLAY_STATE:
			return new DCP_DisplayStatePacket(pData);
			
		case SET_PAGE:
			// SET_PAGE arriving here is wrapped as a page index response with a fixed SUCCESS
			// code. No response code is read from pData.
			return new DCPR_PageIndexPacket(pData, 1, DCPR_Packet.DCPR_RspCode.SUCCESS);
			
		case RESPONSE:
			// Generic response: the response code and the op code it answers are decoded from
			// pData.
			return DCPR_Packet.create(pData);

		default:
			L.e("create unexpected DCP op code", opCode);
			return null;
		}
	}

}

/*
 * Maps device-control opcode bytes to an enum and turns a decoded frame into a concrete packet.
 * create reads one unsigned opcode byte from the Decoder, copies everything after it as the
 * payload, and picks a subclass by opcode. Unknown or unhandled opcodes are logged and yield null,
 * so callers must check for null.
 */
package com.ralrevio.connector.packets.dcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.response.DCPR_Packet;
import com.ralrevio.connector.packets.dcp.response.DCPR_PageIndexPacket;

public abstract class DCP_Packet extends Packet {

	protected DCP_Packet(Packet.Type type) {
		super(type);
	}

	private final static Logger log = new Logger("DCP_Packet");

	// Device control OP codes
	public static enum DCP_OpCode {
		//@formatter:off
		NULL(0x00),
		
		RESPONSE(0x09),
		
		DISPLAY_STATE(0x01),
		GET_DISPLAY_STATE(0x04),
		
		SET_BACKLIGHT(0x02),
		GET_BACKLIGHT(0x05),
		
		SET_PAGE(0x03),
		GET_PAGE(0x06),		
		
		SET_DATE(0x07),
		GET_DATE(0x08),
		
		SET_COLOR_INVERTED(0x0A),
		GET_COLOR_INVERTED(0x0B),
		
		GET_CONFIG_VERSIONS(0x0C),
		
		SET_AUTO_PAGE_SCROLL(0x0D),
		
		SET_DATE_DISPLAY_OPTIONS(0x0E),
		GET_DATE_DISPLAY_OPTIONS(0x0F),
		
		SET_SLEEP_ON_DISCONNECT(0x10),
		GET_SLEEP_ON_DISCONNECT(0x11),
		
		// Utility
		PLAY_SOUND(0x12),
		
		SET_NOTIFICATION_DISPLAY(0x13),
		GET_NOTIFICATION_DISPLAY(0x14),
		
		;
		//@formatter:on
		private final byte code;

		private DCP_OpCode(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		/**
		 * Filled once when the enum class loads. The keys are the signed byte codes, which equal
		 * the unsigned values only because every code here is below 0x80.
		 */
		private static SparseArray<DCP_OpCode> codeLookup = new SparseArray<DCP_OpCode>();
		static {
			for (DCP_OpCode type : DCP_OpCode.values())
				codeLookup.put(type.getCode(), type);
		}

		/**
		 * Returns null for any value with no constant, for example 0x15 or anything else up to 255
		 * from uint8.
		 */
		public static DCP_OpCode fromCode(int code) {
			return codeLookup.get(code);
		}

	}

	public static DCP_Packet create(Decoder decoder) {

		DCP_OpCode opCode = DCP_OpCode.fromCode(decoder.uint8());
		// Copied after the opcode is read, so the payload excludes the opcode byte.
		byte[] remaining = decoder.copyRemaining();

		// fromCode returns null for unknown codes
		if (opCode == null) {
			log.e("create unexpected DCP op code", opCode);
			return null;
		}

		DCP_Packet packet = null;
		switch (opCode) {

		case SET_PAGE:
			packet = new DCPR_PageIndexPacket(remaining, 1, DCPR_Packet.DCPR_RspCode.SUCCESS);
			break;
		case DISPLAY_STATE:
			packet = new DCP_DisplayStatePacket(remaining);
			break;
		case RESPONSE:
			packet = DCPR_Packet.create(remaining);
			break;
		// Known opcodes without a case here, such as GET_PAGE, are rejected just like unknown
		// ones.
		default:
			log.e("create unexpected DCP op code", opCode);
			return null;
		}

		return packet;
	}

}

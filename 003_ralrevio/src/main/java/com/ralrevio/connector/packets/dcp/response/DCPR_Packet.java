/*
 * Turns a raw device-control response into a typed response packet. Byte 0 names the request
 * opcode being answered, byte 1 carries the result code, and parameters start at byte 2. The
 * static create method maps both header bytes and then picks a subclass by opcode. Each subclass
 * constructor receives the whole array and the decoded result code. It reads its parameters only
 * when successfull() is true.
 */
package com.ralrevio.connector.packets.dcp.response;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.dcp.DCP_Packet;

public class DCPR_Packet extends DCP_Packet {

	private static final Logger L = new Logger("DCPR_Packet");
	
	protected static final byte RESPONSE_TO_OPCODE_OFFSET	= 0;
	protected static final byte RESPONSE_ERROR_OFFSET		= 1;
	protected static final byte RESPONSE_PARAMS_OFFSET		= 2;

	public enum DCPR_RspCode {
		
		NOT_SUPPORTED(3),
		RESERVED(0),
		SUCCESS(1),
		UNKNOWN_OPCODE(2),
		UNSPECIFIED_ERROR(4),
		;
		
		/**
		 * The table is keyed by each constant's byte code widened to int, and the static block
		 * fills it once after all constants exist.
		 */
		private final static SparseArray<DCPR_RspCode> CODE_LOOKUP = new SparseArray<>();
		static {
			for (DCPR_RspCode type : DCPR_RspCode.values())
				CODE_LOOKUP.put(type.getCode(), type);
		}
		
		private final byte code;

		private DCPR_RspCode(int code) {
			this.code = (byte) code;
		}
		
		public byte getCode() {
			return code;
		}
		
		/**
		 * A code with no constant, such as 7, falls back to UNSPECIFIED_ERROR, so callers never
		 * receive null.
		 */
		public static DCPR_RspCode fromCode(byte code) {
			final DCPR_RspCode rsp = CODE_LOOKUP.get(code);
			if (rsp != null)
				return rsp;
			
			return UNSPECIFIED_ERROR;
		}
	}

	private final DCPR_RspCode rspCode;

	protected DCPR_Packet(Type type, DCPR_RspCode rspCode) {
		super(type);
		this.rspCode = rspCode;
	}
	
	/**
	 * True only when the result byte was 1. Subclass constructors call it before reading any
	 * parameter bytes.
	 */
	public boolean successfull() {
		return rspCode == DCPR_RspCode.SUCCESS;
	}

	public DCPR_RspCode getRspCode() {
		return rspCode;
	}
	
	/**
	 * pData must hold at least two bytes, because both header bytes are read before any check. A
	 * null return means the opcode was unrecognized or has no response class here.
	 */
	public static DCPR_Packet create(byte[] pData) {

		final DCP_OpCode opCode = DCP_OpCode.fromCode(pData[RESPONSE_TO_OPCODE_OFFSET]);
		
		final DCPR_RspCode rspCode = DCPR_RspCode.fromCode(pData[RESPONSE_ERROR_OFFSET]);
		if (opCode == null) {
			L.e("create unexpected DCPR op code", pData[RESPONSE_TO_OPCODE_OFFSET]);
			return null;
		}

		switch (opCode) {
		case SET_BACKLIGHT:
		case GET_BACKLIGHT:
			return new DCPR_BacklightPacket(pData, rspCode);

		case SET_COLOR_INVERTED:
		case GET_COLOR_INVERTED:
			return new DCPR_ColorInvertedPacket(pData, rspCode);

		case SET_PAGE:
		case GET_PAGE:
			// Only this subclass takes the parameter offset as an argument. The others use
			// RESPONSE_PARAMS_OFFSET themselves.
			return new DCPR_PageIndexPacket(pData, RESPONSE_PARAMS_OFFSET, rspCode);

		case SET_DATE:
		case GET_DATE:
			return new DCPR_DatePacket(pData, rspCode);

		case SET_DATE_DISPLAY_OPTIONS:
		case GET_DATE_DISPLAY_OPTIONS:
			return new DCPR_DateDisplayOptionsPacket(pData, rspCode);

	    case GET_CONFIG_VERSIONS:
	    	return new DCPR_ConfigVersionsPacket(pData, rspCode);

	    case SET_AUTO_PAGE_SCROLL:
	    	return new DCPR_AutoPageScrollPacket(pData, rspCode);
	    	
	    case SET_SLEEP_ON_DISCONNECT:
			return new DCPR_SleepOnDisconnectPacket(pData, rspCode);

	    case PLAY_SOUND:
			return new DCPR_PlaySoundPacket(pData, rspCode);
			
		case SET_NOTIFICATION_DISPLAY:
		case GET_NOTIFICATION_DISPLAY:
			return new DCPR_NotificationDisplayPacket(pData, rspCode);

		// Reached for opcodes that fromCode recognises but that have no response subclass listed
		// above.
		default:
			L.e("create unexpected DCPR op code", opCode);
			return null;
		}
	}
}

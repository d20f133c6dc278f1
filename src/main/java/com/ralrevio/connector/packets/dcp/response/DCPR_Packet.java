/*
 * Decodes a raw response from the device into a typed packet. The first byte names the opcode
 * being answered, the second holds the result code, and any parameters start at the third byte.
 * create reads the first two bytes and picks a subclass by opcode; a get and its matching set
 * share one subclass, and an opcode without a subclass is logged and yields null.
 */
package com.ralrevio.connector.packets.dcp.response;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.dcp.DCP_Packet;

public class DCPR_Packet extends DCP_Packet {
	private static final Logger mLogger = new Logger("DCPR_Packet");

	public enum DCPR_RspCode {
		NOT_SUPPORTED			((byte) 0x03),
		RESERVED				((byte) 0x00),
		SUCCESS					((byte) 0x01),
		UNKNOWN_OPCODE			((byte) 0x02),
		UNSPECIFIED_ERROR		((byte) 0x04);
		private final byte mCode;
		public byte getCode() { return mCode; }

		DCPR_RspCode(int code) { mCode = (byte) code; }
		private static final SparseArray<DCPR_RspCode> mRspCodesByCode = new SparseArray<DCPR_RspCode>();
		static {
			for (DCPR_RspCode rspCode : DCPR_RspCode.values()) {
				mRspCodesByCode.put(rspCode.getCode(), rspCode);
			}
		}
		/**
		 * Any byte with no matching constant maps to UNSPECIFIED_ERROR, so a decoded packet never
		 * holds a null result code.
		 */
		public static DCPR_RspCode fromCode(byte code) {
			DCPR_RspCode rspCode = mRspCodesByCode.get(code);
			if (rspCode != null) { return rspCode; }
			return UNSPECIFIED_ERROR;
		}
	}
	
	protected static final byte RESPONSE_TO_OPCODE_OFFSET = 0;
	protected static final byte RESPONSE_ERROR_OFFSET = 1;
	/**
	 * Parameters follow the opcode byte at 0 and the result byte at 1.
	 */
	protected static final byte RESPONSE_PARAMS_OFFSET = 2;	
	
	private final DCPR_RspCode rspCode;

	protected DCPR_Packet(Type type, DCPR_RspCode rspCode) {
		super(type);
		this.rspCode = rspCode;
	}
	
	public boolean successfull() {
		return rspCode == DCPR_RspCode.SUCCESS;
	}
	
	public DCPR_RspCode getRspCode() {
		return rspCode;
	}
	
	public static DCPR_Packet create(byte[] pData) {
		// pData needs at least two bytes, or these reads throw. The result code is decoded even
		// when the opcode then turns out to be unknown.
		DCP_OpCode opCode = DCP_OpCode.fromCode(pData[RESPONSE_TO_OPCODE_OFFSET]);
		DCPR_RspCode rspCode = DCPR_RspCode.fromCode(pData[RESPONSE_ERROR_OFFSET]);
		if (opCode == null) {
			mLogger.e("create unexpected DCPR op code", pData[RESPONSE_TO_OPCODE_OFFSET]);
			return null;
		}
		
		switch (opCode) {
		case GET_BACKLIGHT:
		case SET_BACKLIGHT: 					return new DCPR_BacklightPacket(pData, rspCode);
		case GET_COLOR_INVERTED:
		case SET_COLOR_INVERTED: 				return new DCPR_ColorInvertedPacket(pData, rspCode);
		case GET_PAGE:
		// Unlike the other constructors here, this one is handed the parameter offset rather than
		// applying it itself.
		case SET_PAGE: 							return new DCPR_PageIndexPacket(pData, RESPONSE_PARAMS_OFFSET, rspCode);
		case GET_DATE:
		case SET_DATE:							return new DCPR_DatePacket(pData, rspCode);
		case GET_DATE_DISPLAY_OPTIONS:
		case SET_DATE_DISPLAY_OPTIONS:			return new DCPR_DateDisplayOptionsPacket(pData, rspCode);
		case GET_CONFIG_VERSIONS: 				return new DCPR_ConfigVersionsPacket(pData, rspCode);
		case SET_AUTO_PAGE_SCROLL:				return new DCPR_AutoPageScrollPacket(pData, rspCode);
		case SET_SLEEP_ON_DISCONNECT:			return new DCPR_SleepOnDisconnectPacket(pData, rspCode);
		case PLAY_SOUND:						return new DCPR_PlaySoundPacket(pData, rspCode);
		case GET_NOTIFICATION_DISPLAY:
		case SET_NOTIFICATION_DISPLAY:			return new DCPR_NotificationDisplayPacket(pData, rspCode);
		default:
			mLogger.e("create unexpected DCPR op code", opCode);
			return null;
		}
	}
}

package com.ralrevio.connector.packets.wccp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decode;

/**
 * A response to a WCCP command
 */
public class WCCPR_Packet extends WCCP_Packet {

	/**
	 * All possible WCCP response codes
	 */
	public enum WCCPR_RspCode {
		NOT_SUPPORTED(3), // 3
		RESERVED(0), // 0
		SUCCESS(1), // 1
		UNKNOWN_OPCODE(2), // 2
		UNSPECIFIED_ERROR(4) // 4
		;

		private final byte code;

		WCCPR_RspCode(int code) {
			this.code = (byte) code;
		}

		/**
		 * @return the bitwise value used when encoding a {@link WCCPR_Packet}
		 */
		public byte getCode() {
			return code;
		}

		/**
		 * @return true if SUCCESS
		 */
		public boolean success() {
			return this == SUCCESS;
		}

		/**
		 * Keyed by wire code and filled once when the enum class loads.
		 */
		private static final SparseArray<WCCPR_RspCode> byCode = new SparseArray<WCCPR_RspCode>();

		static {
			for (WCCPR_RspCode o : WCCPR_RspCode.values()) {
				byCode.put(o.getCode(), o);
			}
		}

		public static WCCPR_RspCode fromCode(int code) {
			WCCPR_RspCode o = byCode.get(code);
			// Unknown codes become UNSPECIFIED_ERROR, so they count as failures and never yield
			// null.
			return (o != null) ? o : UNSPECIFIED_ERROR;
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// INSTANCE
	// ////////////////////////////////////////////////////////////////////

	private final WCCPR_RspCode rspCode;
	private final int connectionId;

	public WCCPR_Packet(Type type, WCCPR_RspCode rspCode, int connectionId) {
		super(type);

		this.rspCode = rspCode;
		this.connectionId = connectionId;
	}

	public int getConnectionId() {
		return connectionId;
	}

	public WCCPR_RspCode getRspCode() {
		return rspCode;
	}

	/**
	 * Generate the WCCPR_Packet encoded in the passed byte array
	 * 
	 * @param cmdRspBytes
	 * @return WCCPR_Packet
	 */
	public static WCCPR_Packet create(final byte[] cmdRspBytes) {

		int offset = 0;

		// Layout is the answered op code, then the response code, then a connection id only on
		// success. Shorter arrays throw ArrayIndexOutOfBoundsException.
		int opCodeCode = Decode.uint8(cmdRspBytes[offset++]);
		int rspCodeCode = Decode.uint8(cmdRspBytes[offset++]);
		
		WCCP_OpCode opCode = WCCP_OpCode.fromCode(opCodeCode);
		WCCPR_RspCode rspCode = WCCPR_RspCode.fromCode(rspCodeCode);

		// Failed responses, and echoes such as PING, carry no id byte, so -1 marks "no id" and no
		// third byte is read.
		int connectionId = rspCode.success() && offset < cmdRspBytes.length ? Decode.uint8(cmdRspBytes[offset++]) : -1;

		switch (opCode) {
		case CONNECTION_APP_NAME:
			return new WCCPR_ConnectionAppNamePacket(rspCode, connectionId);
		case CONNECTION_APP_UUID:
			return new WCCPR_ConnectionAppUuidPacket(rspCode, connectionId);
		case CONNECTION_CONFIRM:
			return new WCCPR_ConnectionConfirmPacket(rspCode, connectionId);
		case CONNECTION_DEVICE_NAME:
			return new WCCPR_ConnectionDeviceNamePacket(rspCode, connectionId);
		case CONNECTION_INIT:
			return new WCCPR_ConnectionInitPacket(rspCode, connectionId);

		// Op codes without a response class give null, including unknown codes mapped to NULL.
		default:
			return null;
		}
	}
}

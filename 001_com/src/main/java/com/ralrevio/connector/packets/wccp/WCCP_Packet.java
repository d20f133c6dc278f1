package com.ralrevio.connector.packets.wccp;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

/**
 * Base class for WCCP packets
 */
public class WCCP_Packet extends Packet {

	private static final Logger log = new Logger("WCCP_Packet");
	
	/**
	 * All possible WCCP operation codes
	 */
	public enum WCCP_OpCode {
		CONNECTION_APP_NAME(5), // 5
		CONNECTION_APP_UUID(3), // 3
		CONNECTION_CONFIRM(6), // 6
		CONNECTION_DEVICE_NAME(4), // 4
		CONNECTION_INIT(2), // 2
		NULL(0), // 0
		RESPONSE(1), // 1 - a response to a command
		SHUTDOWN(7), // 7
		SW_RESET(8), // 8
		PING(9); // 9

		private final byte code;

		WCCP_OpCode(int code) {
			this.code = (byte) code;
		}

		/**
		 * @return the bitwise value used when encoding a {@link WCCP_Packet}
		 */
		public byte getCode() {
			return code;
		}

		private static final SparseArray<WCCP_OpCode> byCode = new SparseArray<WCCP_OpCode>();

		static {
			for (WCCP_OpCode o : WCCP_OpCode.values()) {
				byCode.put(o.getCode(), o);
			}
		}

		public static WCCP_OpCode fromCode(int code) {
			WCCP_OpCode o = byCode.get(code);
			// Unknown codes map to NULL rather than null, which keeps switch statements free of
			// NullPointerException.
			return (o != null) ? o : NULL;
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// INSTANCE
	// ////////////////////////////////////////////////////////////////////

	public WCCP_Packet(Type type, long receptionTimeMsSinceRef) {
		super(type, receptionTimeMsSinceRef);
	}
	
	/**
	 * Constructor used if receptionTimeMsSinceRef is not required
	 * @param type
	 */
	protected WCCP_Packet(Type type) {
		super(type);
	}

	/**
	 * Generate the WCCP_Packet encoded by the passed characteristic
	 * 
	 * @param characteristic
	 * @return WCCP_Packet
	 */
	public static Packet create(BTLECharacteristic characteristic) {

		// The byte widens with sign extension, so codes of 0x80 and above become negative and map
		// to NULL.
		byte opCodeByte = characteristic.getOpCode();
		WCCP_OpCode opCode = WCCP_OpCode.fromCode(opCodeByte);

		byte[] cmdRspBytes = characteristic.getCommandResponseBytes();

		// Only connector events and responses decode. Command op codes such as CONNECTION_INIT log
		// an error and give null.
		switch (opCode) {
		case CONNECTION_CONFIRM:
			return new WCCP_ConnectionConfirmPacket(cmdRspBytes);
		case PING:
			// Ping carries no payload, so cmdRspBytes is not read.
			return new WCCP_PingPacket();
		case SHUTDOWN:
			return new WCCP_ShutdownPacket();
		case RESPONSE:
			// This can still return null when the answered op code has no response class.
			return WCCPR_Packet.create(cmdRspBytes);
		default:
			log.e("create unrecognized op code", opCode, opCodeByte);
			return null;
		}
	}
}

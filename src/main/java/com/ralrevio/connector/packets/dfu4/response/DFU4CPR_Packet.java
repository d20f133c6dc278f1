/*
 * Parses a DFU4 control point response from a byte array in which byte 0 names the request opcode
 * being answered, byte 1 holds the result code and parameters start at byte 2. The static factory
 * create picks a subclass from byte 0. That subclass's constructor calls this base constructor to
 * decode the result code, then uses successfull() to decide whether to read parameters. Opcodes
 * other than the five handled ones are logged and yield null.
 */
package com.ralrevio.connector.packets.dfu4.response;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu4.DFU4CP_Packet;

/**
 * DFU4 Control Point Response Packet.
 * 
 */
public abstract class DFU4CPR_Packet extends DFU4CP_Packet {

	private static final Logger logger = new Logger("DFU4CPR_Packet");

	public enum DFU4CPR_RspCode {
		CRC_ERROR((byte) 0x05),
		INVALID_STATE((byte) 0x02),
		NOT_SUPPORTED((byte) 0x03),
		NULL((byte) 0x00),
		OPERATION_FAILED((byte) 0x06),
		SIZE_EXCEEDS_LIMIT((byte) 0x04),
		SUCCESS((byte) 0x01),
		UNSPECIFIED_ERROR((byte) 0xFF);

		/**
		 * Cached once because values() returns a new array on every call, which fromCode would
		 * otherwise allocate per lookup.
		 */
		private static final DFU4CPR_RspCode[] codes;

		static {
			codes = DFU4CPR_RspCode.values();
		}

		private final byte code;

		private DFU4CPR_RspCode(byte code) {
			this.code = code;
		}

		public byte getCode() {
			return code;
		}

		public static DFU4CPR_RspCode fromCode(byte code) {
			for (DFU4CPR_RspCode rspCode : codes) {
				if (rspCode.getCode() == code)
					return rspCode;
			}
			// Any byte not listed, such as 0x07, maps to UNSPECIFIED_ERROR, so successfull() is
			// false for unknown codes.
			return UNSPECIFIED_ERROR;
		}
	}

	protected static final int DFU4CP_RESPONSE_TO_OPCODE_OFFSET = 0;
	protected static final int DFU4CP_RESPONSE_CODE_OFFSET = 1;
	protected static final int DFU4CP_RESPONSE_PARAMS_OFFSET = 2;

	private final DFU4CPR_RspCode rspCode;

	public DFU4CPR_Packet(Packet.Type type, byte[] pData) {
		super(type);

		// pData needs at least two bytes, or the index throws ArrayIndexOutOfBoundsException.
		rspCode = DFU4CPR_RspCode.fromCode(pData[DFU4CP_RESPONSE_CODE_OFFSET]);
	}

	public boolean successfull() {
		return rspCode == DFU4CPR_RspCode.SUCCESS;
	}

	public DFU4CPR_RspCode getRspCode() {
		return rspCode;
	}

	public static DFU4CPR_Packet create(byte[] pData) {
		final DFU4CP_OpCode opCode = DFU4CP_OpCode.fromCode(pData[DFU4CP_RESPONSE_TO_OPCODE_OFFSET]);
		switch (opCode) {
		case START_DFU:
			return new DFU4CPR_StartDfuPacket(pData);
		case INIT_DFU_PARAMS:
			return new DFU4CPR_InitDfuParamsPacket(pData);
		case RECEIVE_FIRMWARE_IMAGE:
			return new DFU4CPR_RecieveFirmwareImagePacket(pData);
		case VALIDATE_FIRMWARE:
			return new DFU4CPR_ValidateFirmwarePacket(pData);
		case REPORT_RECEIVED_SIZE:
			return new DFU4CPR_ReportReceivedSizePacket(pData);
		default:
			logger.e("create unexpected FCPR op code", opCode);
			return null;
		}
	}

}

/*
 * Base class for firmware control point responses. Each response payload starts with the opcode it
 * answers, then a response code. The constructor turns that code into FCP_RspCodes, and subclasses
 * read any bytes that follow. create picks the subclass from the echoed opcode byte and returns
 * null for opcodes it does not handle.
 */
package com.ralrevio.connector.packets.firmware.response;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.firmware.FCP_Packet;

abstract public class FCPR_Packet extends FCP_Packet {

	/**
	 * Byte positions within a response payload: the echoed opcode, then the response code, then
	 * response-specific data from offset 2.
	 */
	protected static final byte WF_WFCP_RESPONSE_TO_OPCODE_OFFSET = 0;
	protected static final byte WF_WFCP_RESPONSE_CODE_OFFSET = 1;
	protected static final byte WF_WFCP_RESPONSE_ENCRYPT_SUPPORT_OFFSET = 2;
	protected static final byte WF_WFCP_RESPONSE_BL_CMD_VERSION_OFFSET =  3;

	protected enum FCP_RspCodes {
		/** AUTHENTICATION_FAILED */
		AUTHENTICATION_FAILED( 	0x08),
		/** DEVICE_INFO_MISMATCH */
		DEVICE_INFO_MISMATCH(	0x09),
		/** ENABLE_DEBUG_FAILED */
		ENABLE_DEBUG_FAILED(0x07),
		/** INIT_DATA_TRANSFER_FAILED */
		INIT_DATA_TRANSFER_FAILED( 	0x03),
		/** NOT_READY */
		NOT_READY( 		0x06),
		/** OPCODE_NOT_SUPPORTED */
		OPCODE_NOT_SUPPORTED( 	0x05),
		/** Reserved */
		RESERVED(		0x00),
		/** SUCCESS */
		SUCCESS(		0x01),
		/** UNSPECIFIED_ERROR */
		UNSPECIFIED_ERROR(	0x02),
		/** WRONG_STATE */
		WRONG_STATE(			0x04);
		

		private final byte code;

		private static final FCP_RspCodes[] VALUES = values();

		FCP_RspCodes(int code) {
			this.code = (byte) code;
		}
		
		public byte getCode() {
			return code;
		}

		/**
		 * Codes not listed, such as 0x0A, map to UNSPECIFIED_ERROR, so the result is never null.
		 */
		@NonNull
		public static FCP_RspCodes fromCode(byte code) {
			for (FCP_RspCodes type : VALUES) {
				if (type.getCode() == code) {
					return type;
				}
			}
			return UNSPECIFIED_ERROR;
		}
	}
	
	@NonNull private static final Logger L = new Logger("FCPR_Packet");

	@NonNull private final FCP_RspCodes rspCode;

    protected FCPR_Packet(@NonNull final Type type, @NonNull byte[] data) {
    	super(type);
    	// Only byte 1 is read here; what the rest of the payload means is left to each subclass.
    	rspCode = FCP_RspCodes.fromCode(data[WF_WFCP_RESPONSE_CODE_OFFSET]);
	}

	@NonNull
	public FCP_RspCodes getRspCode() {
		return rspCode;
	}

	/**
	 * Only SUCCESS counts; RESERVED and every error code give false.
	 */
	public boolean successfull() {
		return rspCode == FCP_RspCodes.SUCCESS;
	}

	@Nullable
	public static FCPR_Packet create(byte[] pData) {
		assert(pData!=null);
		// The opcode is read unsigned, so GOTO_DFU_MODE (0x80) matches its case instead of
		// becoming -128.
		int opCode = Decode.uint8(pData[WF_WFCP_RESPONSE_TO_OPCODE_OFFSET]);
		switch(opCode) {
		case FCP_OpCode.INIT_DATA_TRANSFER:	return new FCPR_InitDataTansferPacket(pData);
		case FCP_OpCode.END_TRANSFER:		return new FCPR_EndTransferPacket(pData);

		
		case FCP_OpCode.GET_BOOTLOAD_VERSION:	return new FCPR_BootloadVersionPacket(pData);		
		case FCP_OpCode.READ_DEVICE_INFO:	return new FCPR_ReadDeviceInfoPacket(pData);
		
		case FCP_OpCode.ENABLE_JTAG:		return new FCPR_EnableJTAGPacket(pData);
		case FCP_OpCode.DISABLE_JTAG:		return new FCPR_DisableJTAGPacket(pData);
		case FCP_OpCode.GOTO_DFU_MODE:		return new FCPR_GoToDfuModePacket(pData);
		
		case FCP_OpCode.SELF_TEST_COMMAND:		return new FCPR_SelfTestCommandPacket(pData);
		
		case FCP_OpCode.ENABLE_DEBUG:	return new FCPR_EnableDebugPacket(pData);
		case FCP_OpCode.DISABLE_DEBUG:	return new FCPR_DisableDebugPacket(pData);
				
		// Opcodes such as DATA_PACKET or REBOOT have no response subclass here, so they are logged
		// and give null.
		default:
			L.e("create unexpected FCPR op code", opCode);
			return null;
		}
	}
}

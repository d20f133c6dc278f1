/*
 * Base for firmware-channel responses: the constructor maps byte 1 to a response code, and create
 * reads byte 0, the op code being answered, to pick the matching subclass. The version and
 * device-info subclasses shown here decode their payload from offset 2 on, and only when
 * successfull is true. The caller of create receives null when the op code is not recognised.
 */
package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.firmware.FCP_Packet;

public abstract class FCPR_Packet extends FCP_Packet {
	
	protected enum FCP_RspCodes {
		
		AUTHENTICATION_FAILED 			(8),
		DEVICE_INFO_MISMATCH    		(9), 
		ENABLE_DEBUG_FAILED 			(7),
		INIT_DATA_TRANSFER_FAILED 		(3), 
		NOT_READY 						(6),
		OPCODE_NOT_SUPPORTED 			(5),
		RESERVED 						(0),
		SUCCESS 						(1),
		UNSPECIFIED_ERROR 				(2),
		WRONG_STATE 					(4);
		
		private final byte code;
		
		FCP_RspCodes(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}
		
		/**
		 * Returns a rsp code from a byte code.
		 * 
		 * @return UNSPECIFIED_ERROR if code is not known.
		 */
		public static FCP_RspCodes fromCode(byte code) {
			// Linear scan over the ten constants; because an unmatched byte never yields null,
			// getRspCode always has a value and successfull is true only for byte 1.
			for (FCP_RspCodes rsp : values())
				if (rsp.getCode() == code)
					return rsp;
			
			return UNSPECIFIED_ERROR;
		}
	}
	
	protected static final byte WF_WFCP_RESPONSE_TO_OPCODE_OFFSET = 0;
	protected static final byte WF_WFCP_RESPONSE_CODE_OFFSET = 1;
	//other data
	protected static final byte WF_WFCP_RESPONSE_ENCRYPT_SUPPORT_OFFSET = 2;				   // INIT Transfer response packet
	protected static final byte WF_WFCP_RESPONSE_BL_CMD_VERSION_OFFSET = 3;                    // INIT Transfer response packet
	
	// All responses begin with the response OpCode (1B) then the Response Code (1B)
	// then other data.

	
	private static final Logger logger = new Logger("FCPR_Packet");
	
	private final FCP_RspCodes rspCode;

	/**
	 * pData must hold at least 2 bytes, or reading the response code throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected FCPR_Packet(Type type, byte[] pData) {
		super(type);
		rspCode = FCP_RspCodes.fromCode(pData[WF_WFCP_RESPONSE_CODE_OFFSET]);
	}
	
	public FCP_RspCodes getRspCode() {
		return rspCode;
	}

	public boolean successfull() {
		return rspCode == FCP_RspCodes.SUCCESS;
	}
	
	public static FCPR_Packet create(byte[] pData) {
		// Dispatch is on the op code echoed at byte 0, so pData must be non-empty.
		FCP_OpCode code = FCP_OpCode.fromCode(pData[WF_WFCP_RESPONSE_TO_OPCODE_OFFSET]);
		// A failed lookup and an op code with no case below both end in a logged error and a null
		// result, so callers must check for null.
		if (code == null) {
			logger.e("create unexpected FCPR op code", code);
			return null;
		}
		switch(code){
		case GET_BOOTLOAD_VERSION:
			return new FCPR_BootloadVersionPacket(pData);
		case INIT_DATA_TRANSFER:
			return new FCPR_InitDataTansferPacket(pData);
		case END_TRANSFER:
			return new FCPR_EndTransferPacket(pData);
		case ENABLE_DEBUG:
			return new FCPR_EnableDebugPacket(pData);
		case DISABLE_DEBUG:
			return new FCPR_DisableDebugPacket(pData);
		case ENABLE_JTAG:
			return new FCPR_EnableJTAGPacket(pData);
		case DISABLE_JTAG:
			return new FCPR_DisableJTAGPacket(pData);
		case READ_DEVICE_INFO:
			return new FCPR_ReadDeviceInfoPacket(pData);
		case SELF_TEST_COMMAND:
			return new FCPR_SelfTestCommandPacket(pData);
		case GOTO_NORDIC_DFU_MODE:
			return new FCPR_GoToNordicDfuModePacket(pData);
		default:
			logger.e("create unexpected FCPR op code", code);
			return null;
		}
	}
}

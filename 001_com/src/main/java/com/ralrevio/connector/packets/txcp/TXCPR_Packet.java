/*
 * Base for TXCP response packets. create reads an opcode byte and a response-code byte, rejects
 * unknown values with a log and a null result, and passes the response code and the decoder on to
 * the subclass for that opcode. Each subclass reads its own fields from the decoder and usually
 * reads its payload only when success() is true. The nested enum maps response codes to their wire
 * bytes.
 */
package com.ralrevio.connector.packets.txcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;

public abstract class TXCPR_Packet extends TXCP_Packet {
	
	public enum TXCP_RspCode {
        
    	Success(0x01),
    	OpCodeNotSupported(0x02),
		InvalidParameter(0x03),
		OperationFailed(0x04),
		BusyPerformingOperation(0x05);

    	private final byte code;
        TXCP_RspCode(int code) { this.code = (byte) code; }
		public byte getCode() { return code; }
        
		/**
		 * It is filled by the static block below; declaring it first ensures the map exists before
		 * that block runs.
		 */
		private final static SparseArray<TXCP_RspCode> byCode = new SparseArray<TXCP_RspCode>();
		/**
		 * Returns null for any byte that has no constant; create treats that as an invalid
		 * response.
		 */
		public static TXCP_RspCode fromCode(byte code) { return byCode.get(code); }
        static { for (TXCP_RspCode v : values()) byCode.put(v.getCode(), v); }
        
        /**
         * @return true if Success
         */
        public boolean success() { return this == Success; }
    };
    
    private final TXCP_RspCode rspCode;
    
	protected TXCPR_Packet(Type type, TXCP_RspCode rspCode) {
		super(type);
		this.rspCode = rspCode;
	}
	
	/**
	 * @return the rspCode
	 */
	public TXCP_RspCode getRspCode() {
		return rspCode;
	}

	/**
	 * Depends on rspCode being non-null, which holds for every packet built through create, since
	 * create returns early on an unknown code.
	 */
	public boolean success() {
		return rspCode.success();
	}

	public static TXCPR_Packet create(Decoder decoder) {
		// The caller must have consumed exactly one byte already, so the opcode is expected at
		// offset 1.
		decoder.assertPosition(1); // Assert called BEFORE reading
		
		byte opVal = (byte) decoder.uint8();
        TXCP_OpCode opCode = TXCP_OpCode.fromCode(opVal);
        if (opCode == null) {
        	TXCPR_Packet.logger.e("create invalid op code", opVal);
			return null;
        }
		
		// The response code always comes right after the opcode, so both are read before any
		// subclass sees the decoder.
		byte val = (byte) decoder.uint8();
		TXCP_RspCode rspCode = TXCP_RspCode.fromCode(val);
        if (rspCode == null) {
        	TXCPR_Packet.logger.e("create invalid rsp code", val);
			return null;
        }
        
        // Each case hands over the decoder positioned after the response code.
        switch (opCode) {
        case AbortOperation:
			return new TXCPR_AbortOperationPacket(rspCode, decoder);
        case GetDump:
			return new TXCPR_GetDumpPacket(rspCode, decoder);
        case EraseActivities:
			return new TXCPR_EraseActivitiesPacket(rspCode, decoder);
        case GetActivity:
			return new TXCPR_GetActivityPacket(rspCode, decoder);
        case GetSummaries:
			return new TXCPR_GetSummariesPacket(rspCode, decoder);
        case StopActivity:
			return new TXCPR_StopActivityPacket(rspCode, decoder);
        case GetActivityCalibration:
			return new TXCPR_GetActivityCalibrationPacket(rspCode, decoder);
        case GetActivityType:
			return new TXCPR_GetActivityTypePacket(rspCode, decoder);
        case GetAppConfig:
			return new TXCPR_GetAppConfigPacket(rspCode, decoder);
        case GetCurrentSummary:
			return new TXCPR_GetCurrentSummaryPacket(rspCode, decoder);
        case GetDeviceTime:
			return new TXCPR_GetDeviceTimePacket(rspCode, decoder);
        case Vibrate:
			return new TXCPR_VibratePacket(rspCode, decoder);
        case ResetActivityCalibration:
			return new TXCPR_ResetActivityCalibrationPacket(rspCode, decoder);
        case ResetAppConfig:
			return new TXCPR_ResetAppConfigPacket(rspCode, decoder);
        case SetActivityCalibration:
			return new TXCPR_SetActivityCalibrationPacket(rspCode, decoder);
        case SetActivityType:
			return new TXCPR_SetActivityTypePacket(rspCode, decoder);
        case SetAppConfig:
			return new TXCPR_SetAppConfigPacket(rspCode, decoder);
        case SetDeviceTime:
			return new TXCPR_SetDeviceTimePacket(rspCode, decoder);
		// Reached only if TXCP_OpCode gains a constant that has no case here.
		default:
            throw new AssertionError("Unexpected op code " + opCode);
        }
	}
	
	private static final Logger logger = new Logger("TXCPR_Packet");
	
}

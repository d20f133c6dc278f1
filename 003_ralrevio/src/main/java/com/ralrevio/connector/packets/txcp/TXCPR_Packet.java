/*
 * Base for all TXCP response packets: it holds the response code, and create routes raw reply
 * bytes to the matching subclass. create reads an opcode byte and then a response-code byte, and
 * maps that code through TXCP_RspCode. It then hands the same decoder to the subclass for that
 * opcode, so each constructor or decodeRsp reads only the payload that follows those two bytes. An
 * unknown response code or opcode yields null instead of an exception.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public abstract class TXCPR_Packet extends TXCP_Packet {
	private static final Logger L = new Logger("TXCPR_Packet");

	public enum TXCP_RspCode {
		Success(0x01), OpCodeNotSupported(0x02), InvalidParameter(0x03), OperationFailed(0x04), BusyPerformingOperation(0x05), ;

		@NonNull
		public static final TXCP_RspCode[] VALUES = TXCP_RspCode.values();

		private final int code;

		private TXCP_RspCode(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		public boolean success() {
			return this == Success;
		}

		@NonNull
		public static TXCP_RspCode fromCode(int code, @NonNull TXCP_RspCode def) {
			TXCP_RspCode value = fromCode(code);
			if (value != null) {
				return value;
			} else {
				return def;
			}
		}

		@Nullable
		public static TXCP_RspCode fromCode(int code) {
			for (TXCP_RspCode value : VALUES) {
				if (value.code == code) {
					return value;
				}
			}
			return null;
		}
	}

	@NonNull
	private final TXCP_RspCode rspCode;

	protected TXCPR_Packet(@NonNull Packet.Type type, @NonNull TXCP_RspCode rspCode) {
		super(type);
		this.rspCode = rspCode;
	}

	@NonNull
	public TXCP_RspCode getRspCode() {
		return rspCode;
	}

	public boolean success() {
		return rspCode.success();
	}

	@Nullable
	public static TXCPR_Packet create(@NonNull Decoder d) throws Packet.PacketDecodingError {
		// The opcode must be read before the response code; both are consumed before any subclass
		// reads its payload.
		int opCode = d.uint8();
		int rspCodeByte = d.uint8();

		final TXCP_RspCode rspCode = TXCP_RspCode.fromCode(rspCodeByte);
		// An unknown response code drops the packet before the opcode is even checked.
		if (rspCode == null) {
			L.e("create invalid rsp code", rspCodeByte);
			return null;
		}

		// Each case value equals the first byte that the subclass's encode method writes; for
		// example, 0x01 matches GetDeviceTime's opcode 1.
		switch (opCode) {
		case 0x01:
			return new TXCPR_GetDeviceTimePacket(rspCode, d);
		case 0x02:
			return new TXCPR_SetDeviceTimePacket(rspCode, d);

		// These opcodes go through static decodeRsp factories, which can also return null when an
		// activity type byte is invalid.
		case 0x0B:
			return TXCPR_GetActivityTypePacket.decodeRsp(rspCode, d);
		case 0x0C:
			return TXCPR_SetActivityTypePacket.decodeRsp(rspCode, d);

		case 0x15:
			return TXCPR_GetActivityCalibrationPacket.decodeRsp(rspCode, d);
		case 0x16:
			return TXCPR_SetActivityCalibrationPacket.decodeRsp(rspCode, d);
		case 0x17:
			return TXCPR_ResetActivityCalibrationPacket.decodeRsp(rspCode, d);

		case 0x1F:
			return new TXCPR_GetCurrentSummaryPacket(rspCode, d);
		case 0x20:
			return new TXCPR_StopActivityPacket(rspCode, d);
		case 0x21:
			return new TXCPR_EraseActivitiesPacket(rspCode, d);

		case 0x29:
			return new TXCPR_GetSummariesPacket(rspCode, d);
		case 0x2A:
			return new TXCPR_GetActivityPacket(rspCode, d);

		case 0x33:
			return new TXCPR_GetAppConfigPacket(rspCode, d);
		case 0x34:
			return new TXCPR_SetAppConfigPacket(rspCode, d);
		case 0x35:
			return new TXCPR_ResetAppConfigPacket(rspCode, d);

		case 0x3D:
			return new TXCPR_VibratePacket(rspCode, d);

		case 0x47:
			return new TXCPR_GetDumpPacket(rspCode, d);

		case 0xFC:
			return new TXCPR_AbortOperationPacket(rspCode, d);
		// An unknown opcode is passed to Logger.assert_ and then yields null.
		default:
			Logger.assert_(opCode);
			return null;
		}
	}
}

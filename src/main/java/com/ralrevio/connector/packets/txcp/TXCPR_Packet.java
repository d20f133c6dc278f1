/*
 * Decodes response frames, which are laid out as an opcode byte, a response code byte, and then a
 * body specific to the opcode. create reads the two header bytes and checks the response code. It
 * then dispatches on the opcode to a constructor or a decodeRsp factory, which reads the body from
 * the same decoder. A null result means the response code was unknown, the opcode was unknown, or
 * a factory rejected the body.
 */
package com.ralrevio.connector.packets.txcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public abstract class TXCPR_Packet extends TXCP_Packet {
    private static final Logger L = new Logger("TXCPR_Packet");

    /**
     * These values match the response code byte on the wire; success() treats only Success as
     * success.
     */
    public enum TXCP_RspCode {
        Success(0x01),
        OpCodeNotSupported(0x02),
        InvalidParameter(0x03),
        OperationFailed(0x04),
        BusyPerformingOperation(0x05);

        public final static TXCP_RspCode[] VALUES = values();

        private final int code;

        TXCP_RspCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public boolean success() {
            return this == Success;
        }

        @NonNull
        public static TXCP_RspCode fromCode(int reasonCode, @NonNull TXCP_RspCode def) {
            TXCP_RspCode cc = fromCode(reasonCode);
            return cc != null ? cc : def;
        }

        @Nullable
        public static TXCP_RspCode fromCode(int reasonCode) {
            for (TXCP_RspCode v : VALUES) {
                if (v.code == reasonCode) return v;
            }
            return null;
        }
    }
    
    /**
     * Set once in the constructor, and subclasses use it through success() to decide whether to
     * read their result fields.
     */
    @NonNull
    private final TXCP_RspCode rspCode;

    @NonNull
    public TXCP_RspCode getRspCode() {
        return rspCode;
    }

    public boolean success() {
        return rspCode.success();
    }

    protected TXCPR_Packet(@NonNull Packet.Type type, @NonNull TXCP_RspCode rspCode) {
        super(type);
        this.rspCode = rspCode;
    }

    @Nullable
    public static TXCPR_Packet create(@NonNull Decoder d) throws PacketDecodingError {
        // The opcode comes first on the wire, so it is read before the response code byte.
        int opCode = d.uint8();
        int rspCodeByte = d.uint8();
        TXCP_RspCode rspCode = TXCP_RspCode.fromCode(rspCodeByte);
        // The response code is checked before the opcode, so an unknown response code drops the
        // frame even when its opcode is known.
        if (rspCode == null) {
            L.e("create invalid rsp code", rspCodeByte);
            return null;
        }

        // These cases match the opcode bytes that the subclasses put into their requests, for
        // example 0x2A in TXCPR_GetActivityPacket.encodeRequest.
        switch (opCode) {
            case 0x01: return new TXCPR_GetDeviceTimePacket(rspCode, d);
            case 0x02: return new TXCPR_SetDeviceTimePacket(rspCode, d);

            case 0x0B: return TXCPR_GetActivityTypePacket.decodeRsp(rspCode, d);
            case 0x0C: return TXCPR_SetActivityTypePacket.decodeRsp(rspCode, d);

            case 0x15: return TXCPR_GetActivityCalibrationPacket.decodeRsp(rspCode, d);
            case 0x16: return TXCPR_SetActivityCalibrationPacket.decodeRsp(rspCode, d);
            case 0x17: return TXCPR_ResetActivityCalibrationPacket.decodeRsp(rspCode, d);

            case 0x1F: return new TXCPR_GetCurrentSummaryPacket(rspCode, d);
            case 0x20: return new TXCPR_StopActivityPacket(rspCode, d);
            case 0x21: return new TXCPR_EraseActivitiesPacket(rspCode, d);

            case 0x29: return new TXCPR_GetSummariesPacket(rspCode, d);
            case 0x2A: return new TXCPR_GetActivityPacket(rspCode, d);

            case 0x33: return new TXCPR_GetAppConfigPacket(rspCode, d);
            case 0x34: return new TXCPR_SetAppConfigPacket(rspCode, d);
            case 0x35: return new TXCPR_ResetAppConfigPacket(rspCode, d);

            case 0x3D: return new TXCPR_VibratePacket(rspCode, d);
            case 0x47: return new TXCPR_GetDumpPacket(rspCode, d);

            case 0xFC:
                return new TXCPR_AbortOperationPacket(rspCode, d);

            // Opcodes without a case fall through to here and yield null, after the opcode is
            // passed to the assert helper.
            default:
                Logger.assert_(opCode);
                return null;
        }
    }
}

/*
 * Reads the first byte of a Bolt config message as an OpCode, passes the rest of the same Decoder
 * to the codec for that kind of message, and returns the resulting packet or null. OpCode maps
 * each kind of message to a one-byte code through a lookup table built once, when the enum is
 * initialised. Subclasses such as BBoltCfgPacket pass their packet Type up through the protected
 * constructor.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

public abstract class BCfgPacket extends Packet {
	
	/**
	 * Supported OpCodes
	 */
	public static enum OpCode {
        /**
         * The constants are not in numeric order, but each value from 0x00 to 0x19 is used exactly
         * once. The static block below checks uniqueness, not order.
         */
        COMP_CFG_V1(0x00),
        BOLT_CFG_V1(0x01),
        SENSOR_CFG_V1(0x02),

        GET_PARTITION_INFO_CFG(0x0A),
        MAP_ACTION(0x0B),
        MAP_PACK_STATUS_CFG(0x0C),

        SEND_DISPLAY_CFG_REQ_V1(0x03),
        SEND_DISPLAY_CFG_REQ_V1_LAST(0x04),
        SEND_DISPLAY_CFG_RSP(0x05),
        SEND_UPGRADE_ACTION(0x09),
        GET_DISPLAY_CFG(0x06),
        RESET_DISPLAY_CFG(0x07),

        UNKNOWN_OP_CODE(0x08),

        ROUTE_INFO_REQ(0x0D),
        ROUTE_INFO_REQ_LAST(0x0E),
        ROUTE_INFO_RSP(0x0F),
        GET_ROUTE_INFO_REQ(0x10),

        PLAN_ID_REQ(0x11),
        PLAN_ID_REQ_LAST(0x12),
        PLAN_ID_RSP(0x13),
        GET_PLAN_ID_REQ(0x14),

        SEND_CRUX_BOLT_PREFS_V2(0x15),
        SEND_CRUX_BOLT_PREFS_V2_LAST(0x16),
        SEND_CRUX_BOLT_PREFS_V2_RSP(0x17),

        GET_ALL_BOLT_OWNED_CFG_V2(0x18),
        GET_SENSOR_CFG_V2(0x19);
		
		@NonNull
        public static final OpCode[] VALUES = values();

        @NonNull
        private static SparseArray<OpCode> CODE_LOOKUP = new SparseArray<>();
		
		static {
            for (OpCode v : VALUES) {
				// A repeated code would make fromCode ambiguous. Enum initialisation therefore
				// fails with an AssertionError, which shows up the first time OpCode is used.
				if (CODE_LOOKUP.indexOfKey(v.code) >= 0) {
					L.e("Bad BCfgPacket OpCode", v.code);
					throw new AssertionError("Non unique code");
				}
				CODE_LOOKUP.put(v.code, v);
			}
		}
		
		private final int code;
		
		OpCode(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}
		
		@Nullable
		public static OpCode fromCode(int code) {
			// Returns null for any code with no matching constant, which create treats as an
			// unrecognised opcode.
			return CODE_LOOKUP.get(code);
		}
	}
	
	@NonNull
	private static final Logger L = new Logger("BCfgPacket");

	protected BCfgPacket(@NonNull Type type) {
		super(type);
	}
		
	/**
	 * Returns null when the opcode is unknown, when the chosen decoder returns null, or when the
	 * opcode has no decoder here.
	 */
	@Nullable
	public static BCfgPacket create(@NonNull Decoder d) {
		// Reads the opcode byte first; each decoder called below goes on reading from the same
		// Decoder just after it.
		int opCodeInt = d.uint8();
		OpCode opCode = OpCode.fromCode(opCodeInt);
		if (opCode == null) {
			L.e("Unrecognized opcode", opCodeInt);
			return null;
		}
		
		BCfgPacket packet = null;
		
		switch (opCode) {
            case COMP_CFG_V1:
                packet = BCompCfgPacket.decodeReqRspV1(d);
                break;

            case BOLT_CFG_V1:
                packet = BBoltCfgPacket.decodeReqRspV1(d);
                break;

            case SENSOR_CFG_V1:
                packet = BSensorCfgPacket.decodeReqRspV1(d);
                break;

            case SEND_DISPLAY_CFG_RSP:
                packet = BDisplayCfgCodec.decodeSendPacketRsp(d);
                break;

            case GET_PARTITION_INFO_CFG:
                packet = BPartitionInfoCfgPacket.decodeRsp(d);
                break;

            case MAP_ACTION:
                packet = BMapActionCfgPacket.decodeRsp(d);
                break;

            case MAP_PACK_STATUS_CFG:
                packet = BMapStatusCfgPacket.decodeRsp(d);
                break;

            case SEND_DISPLAY_CFG_REQ_V1:
                packet = BDisplayCfgCodec.decodeSendPacketReq(d, false);
                break;

            case SEND_DISPLAY_CFG_REQ_V1_LAST:
                packet = BDisplayCfgCodec.decodeSendPacketReq(d, true);
                break;

            case RESET_DISPLAY_CFG:
                packet = BDisplayCfgResetPacket.decodeRsp(d);
                break;

            case SEND_CRUX_BOLT_PREFS_V2:
                packet = CruxBoltPrefsCodec.decodeSendCruxBoltPrefsPacketReq(d, false);
                break;

            case SEND_CRUX_BOLT_PREFS_V2_LAST:
                packet = CruxBoltPrefsCodec.decodeSendCruxBoltPrefsPacketReq(d, true);
                break;

            case SEND_CRUX_BOLT_PREFS_V2_RSP:
                packet = CruxBoltPrefsCodec.decodeSendCfgSetPacketRsp(d);
                break;

            case SEND_UPGRADE_ACTION:
                packet = BUpgradeActionPacket.decodeRsp(d);
                break;

            case ROUTE_INFO_REQ:
                packet = BRouteInfoCodec.decodeReqPart(d, false);
                break;

            case ROUTE_INFO_REQ_LAST:
                packet = BRouteInfoCodec.decodeReqPart(d, true);
                break;

            case ROUTE_INFO_RSP:
                packet = BRouteInfoCodec.decodeRsp(d);
                break;

            case PLAN_ID_REQ:
                packet = BPlanIdCodec.decodeReqPart(d, false);
                break;

            case PLAN_ID_REQ_LAST:
                packet = BPlanIdCodec.decodeReqPart(d, true);
                break;

            case PLAN_ID_RSP:
                packet = BPlanIdCodec.decodeRsp(d);
                break;

            case GET_ALL_BOLT_OWNED_CFG_V2:
                packet = BGetAllBoltOwnedCfgPacketV2.decodeRsp(d);
                break;

            case GET_SENSOR_CFG_V2:
                packet = BGetSensorCfgPacketV2.decodeRsp(d);
                break;

            // These request opcodes have no decoder here, so they are logged and give null.
            case GET_ROUTE_INFO_REQ:
            case GET_PLAN_ID_REQ:
            case GET_DISPLAY_CFG:
                L.e("create unexpected op code", opCode);
                break;

            case UNKNOWN_OP_CODE:
                // The remaining bytes are copied only to log them; the result is still null.
                L.e("create UNKNOWN_OP_CODE received", Arrays.toString(d.copyRemaining()));
                break;

            default:
                // Not reached while every OpCode constant has a case above. A new constant without
                // a case is reported here and gives null.
                Logger.assert_(opCode);
                break;
		}
		
		return packet;
	}

}

/*
 * Base of the sensor-manager packets and their parsing entry point. create reads the opcode byte,
 * then hands the same decoder on to the matching response decoder. An unknown code or an
 * UNKNOWN_OP_CODE reply yields null.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public abstract class BSensorPacket extends Packet {

    protected BSensorPacket(@NonNull Type type) {
        super(type);
    }

    public enum OpCode {
        START_DISCOVERY(0x00),
        STOP_DISCOVERY(0x01),
        SENSOR_STATUS(0x02),
        SENSOR_STATUS_LAST(0x03),
        PAIR_FORGET(0x04),
        SENSOR_MANAGER_STATUS(0x05),
        UNKNOWN_OP_CODE(0x06),
        ;

        @NonNull
        public final static OpCode[] VALUES = OpCode.values();

        private final byte code;

        OpCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Does a linear search over the seven constants, comparing the int against each byte
         * field; 5 finds SENSOR_MANAGER_STATUS, and any value from 7 to 255 returns null.
         */
        public static @Nullable OpCode fromCode(int code) {
            for (OpCode val : VALUES) {
                if (val.code == code)
                    return val;
            }
            return null;
        }
    }

    @NonNull
    private final static Logger L = new Logger("BSensorPacket");

    public static @Nullable
    BSensorPacket create(@NonNull Decoder d) {
        int opCodeInt = d.uint8();

        OpCode opCode = OpCode.fromCode(opCodeInt);
        if (opCode == null) {
            L.e("Unrecognized opcode", opCodeInt);
            return null;
        }

        switch (opCode) {
            case START_DISCOVERY:
                return BStartDiscoveryPacket.decodeRsp(d);
            case STOP_DISCOVERY:
                return BStopDiscoveryPacket.decodeRsp(d);
            case SENSOR_STATUS:
                // Both status opcodes go to the same decoder, and the boolean tells it whether the
                // LAST variant was received.
                return BSensorStatusPacket.decodeRspPart(d, false);
            case SENSOR_STATUS_LAST:
                return BSensorStatusPacket.decodeRspPart(d, true);
            case PAIR_FORGET:
                return BPairSensorPacket.decodeRsp(d);
            case SENSOR_MANAGER_STATUS:
                return BSensorManagerStatusPacket.decodeRsp(d);
            case UNKNOWN_OP_CODE:
                L.e("create UNKNOWN_OP_CODE received");
                return null;
            default:
                // Reached only if a constant is added to OpCode without a matching case here.
                throw new AssertionError(opCode.name());
        }
    }
}

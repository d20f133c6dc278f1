/*
 * Encodes and decodes the sensor manager status exchange. The request is only the
 * SENSOR_MANAGER_STATUS opcode, and the response reports the BTLE and ANT connector states plus
 * whether each one is discovering. The two discovery booleans travel packed into one flags byte
 * ahead of the two state codes. Rsp is the decoded result and also implements
 * BoltSensor.BSensorManagerStatus, so it can be handed straight to users of that interface.
 * decodeRsp starts after the opcode, which BSensorPacket.create reads first.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.bolt.BoltSensor;
import com.ralrevio.connector.packets.Packet;

public class BSensorManagerStatusPacket extends BSensorPacket {

    public static class Rsp extends BSensorManagerStatusPacket implements BoltSensor.BSensorManagerStatus {

        boolean isBtleDiscovering;
        @NonNull
        private final HardwareConnectorEnums.HardwareConnectorState btleState;
        boolean isAntDiscovering;
        @NonNull
        private final HardwareConnectorEnums.HardwareConnectorState antState;

        public Rsp(@NonNull HardwareConnectorEnums.HardwareConnectorState btleState, boolean isBtleDiscovering,
                   @NonNull HardwareConnectorEnums.HardwareConnectorState antState, boolean isAntDiscovering) {
            this.btleState = btleState;
            this.isBtleDiscovering = isBtleDiscovering;
            this.antState = antState;
            this.isAntDiscovering = isAntDiscovering;
        }

        @NonNull
        @Override
        public HardwareConnectorEnums.HardwareConnectorState getAntState() {
            return antState;
        }

        @NonNull
        @Override
        public HardwareConnectorEnums.HardwareConnectorState getBtleState() {
            return btleState;
        }

        @Override
        public boolean isAntDiscovering() {
            return isAntDiscovering;
        }

        @Override
        public boolean isBtleDiscovering() {
            return isBtleDiscovering;
        }

        @Override
        public String toString() {
            return "BSensorManagerStatusPacket.Rsp [" +
                    "btleState=" + btleState +
                    ", isBtleDiscovering=" + isBtleDiscovering +
                    ", antState=" + antState +
                    ", isAntDiscovering=" + isAntDiscovering +
                    "]";
        }
    }

    @NonNull
    private final static Logger L = new Logger("BSensorManagerStatusPacket");

    protected BSensorManagerStatusPacket() {
        super(Packet.Type.BSensorManagerStatusPacket);
    }

    /**
     * The request has no body, so it is returned as a single byte rather than as an array.
     */
    public static byte encodeReq() {  // no params
        return OpCode.SENSOR_MANAGER_STATUS.getCode();  // 1 byte
    }

    @NonNull
    public static byte[] encodeRsp(
            @NonNull HardwareConnectorEnums.HardwareConnectorState btleState,
            boolean isBtleDiscovering,
            @NonNull HardwareConnectorEnums.HardwareConnectorState antState,
            boolean isAntDiscovering) {
        Encoder e = new Encoder();

        // Bit 0 marks BTLE discovery and bit 1 marks ANT discovery; with both active, flags is
        // 0x03, and with only ANT active it is 0x02.
        int flags = 0;
        if (isBtleDiscovering)
            flags |= 0x01;
        if (isAntDiscovering)
            flags |= 0x02;

        // The wire order is opcode, flags, BTLE state code, then ANT state code, each one byte;
        // decodeRsp relies on this order after the opcode.
        e.uint8(OpCode.SENSOR_MANAGER_STATUS.getCode());
        e.uint8(flags);
        e.uint8(btleState.getCode());
        e.uint8(antState.getCode());
        return e.toByteArray();
    }


    public static @Nullable Rsp decodeRsp(@NonNull Decoder d) {
        try {
            int flags = d.uint8();
            int btleStateCode = d.uint8();
            int antStateCode = d.uint8();

            // Each flag is tested with its own mask, so other set bits are ignored; flags of 0x02
            // decodes as BTLE false and ANT true.
            boolean isBtleDiscovering = (flags & 0x01) > 0;
            boolean isAntDiscovering = (flags & 0x02) > 0;

            // An unrecognised state code for either radio rejects the whole response with null; no
            // state is guessed.
            HardwareConnectorEnums.HardwareConnectorState btleState = HardwareConnectorEnums.HardwareConnectorState.fromCode(btleStateCode);
            if (btleState == null) {
                L.e("decodeRsp invalid btleStateCode", btleStateCode);
                return null;
            }

            HardwareConnectorEnums.HardwareConnectorState antState = HardwareConnectorEnums.HardwareConnectorState.fromCode(antStateCode);
            if (antState == null) {
                L.e("decodeRsp invalid antStateCode", antStateCode);
                return null;
            }

            return new Rsp(btleState, isBtleDiscovering, antState, isAntDiscovering);

        } catch (Exception e) {
            // Any exception while reading is logged and turned into null, the same as the
            // invalid-code cases.
            L.e("decodeRsp Exception", e);
            return null;
        }
    }

}

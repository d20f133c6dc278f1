/*
 * Builds and parses the PAIR_FORGET message for a sensor, made of a 16-bit sensor id and a pair
 * flag, with the response adding a one-byte result code. The encoders write the PAIR_FORGET opcode
 * first. The decoders expect the opcode byte to be consumed already, as BSensorPacket.create does
 * before it dispatches here. Req and Rsp are immutable carriers that share the packet type set in
 * the protected constructor, and decode failures are logged and returned as null instead of
 * thrown.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltSensor;
import com.ralrevio.connector.packets.Packet;

public abstract class BPairSensorPacket extends BSensorPacket {

    /**
     * Request carrying the sensor id and pair flag in the same order that encodeReq writes them.
     */
    public static class Req extends BPairSensorPacket {

        private final int sensorId;

        private final boolean pair;

        public Req(int sensorId, boolean pair) {
            this.sensorId = sensorId;
            this.pair = pair;
        }

        public int getSensorId() {
            return sensorId;
        }

        public boolean isPair() {
            return pair;
        }

        @Override
        public String toString() {
            return "BPairSensorPacket.Req [sensorId=" + sensorId + ", pair=" + pair + "]";
        }
    }

    public static class Rsp extends BPairSensorPacket {

        private final int sensorId;

        private final boolean pair;

        @NonNull
        private final BoltSensor.BPairResult result;

        public Rsp(int sensorId, boolean pair, @NonNull BoltSensor.BPairResult result) {
            this.sensorId = sensorId;
            this.pair = pair;
            this.result = result;
        }

        @NonNull
        public BoltSensor.BPairResult getResult() {
            return result;
        }

        public int getSensorId() {
            return sensorId;
        }

        public boolean isPair() {
            return pair;
        }

        @Override
        public String toString() {
            return "BPairSensorPacket.Rsp [" +
                    "sensorId=" + sensorId +
                    ", pair=" + pair +
                    ", result=" + result +
                    "]";
        }
    }

    @NonNull
    private final static Logger L = new Logger("BPairSensorPacket");

    protected BPairSensorPacket() {
        super(Packet.Type.BPairSensorPacket);
    }

    @Nullable
    public static Req decodeReq(@NonNull Decoder d) {
        try {
            // The request body is two bytes of sensor id followed by one boolean; any exception
            // from the decoder yields null.
            int sensorId = d.uint16();
            boolean pair = d.bool();

            return new Req(sensorId, pair);

        } catch (Exception e) {
            L.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static Rsp decodeRsp(@NonNull Decoder d) {
        try {
            int sensorId = d.uint16();
            boolean pair = d.bool();
            // The result code is one unsigned byte. A code that BPairResult.fromCode does not
            // recognise makes the whole response null, not a partial packet.
            int resultCode = d.uint8();

            BoltSensor.BPairResult result = BoltSensor.BPairResult.fromCode(resultCode);
            if (result == null) {
                L.e("decodeRsp invalid resultCode", resultCode);
                return null;
            }

            return new Rsp(sensorId, pair, result);

        } catch (Exception e) {
            L.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @NonNull
    public static byte[] encodeReq(int sensorId, boolean pair) {
        Encoder e = new Encoder();
        e.uint8(OpCode.PAIR_FORGET.getCode());
        // Masking keeps only the low 16 bits, so an id of 70000 is sent as 4464; ids above 65535
        // do not survive a round trip.
        e.uint16(sensorId & 0xFFFF);
        e.bool(pair);
        return e.toByteArray();
    }

    @NonNull
    public static byte[] encodeRsp(int sensorId, boolean pair, @NonNull BoltSensor.BPairResult result) {
        Encoder e = new Encoder();
        e.uint8(OpCode.PAIR_FORGET.getCode());
        // The layout is opcode, 16-bit id, pair flag, then result code. decodeRsp reads the same
        // fields in the same order, without the opcode.
        e.uint16(sensorId & 0xFFFF);
        e.bool(pair);
        e.uint8(result.getCode());
        return e.toByteArray();
    }
}

/*
 * Builds and parses the version 2 request and response for one sensor's configuration, keyed by a
 * request id and a sensor id. A request is the opcode, a one-byte request id and a two-byte sensor
 * id; a response adds one status byte. Req and Rsp only hold values and come from the decoders,
 * while the encoders build bytes straight from their arguments. The decoders start after the
 * opcode and return null on any read error.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class BGetSensorCfgPacketV2 {

    //-------------------------------------------------------------------------------

    public static class Req extends BCfgPacket  {

        final int requestId;
        /**
         * Read and written as an unsigned 16-bit value, so valid ids run from 0 to 65535.
         */
        final int sensorId;

        public Req(int requestId, int sensorId) {
            super(Packet.Type.BGetSensorCfgPacketV2);
            this.requestId = requestId;
            this.sensorId = sensorId;
        }

        public int getRequestId() {
            return requestId;
        }

        public int getSensorId() {
            return sensorId;
        }

        @Override
        public String toString() {
            return "BGetSensorCfgPacketV2.Req [requestId=" + requestId + " sensorId=" + sensorId + ']';
        }
    }

    public static class Rsp extends BCfgPacket {

        final int requestId;
        final int sensorId;
        /**
         * True when the status byte on the wire is 0; any nonzero status decodes as false.
         */
        final boolean success;

        public Rsp(int requestId, int sensorId, boolean success) {
            super(Packet.Type.BGetSensorCfgPacketV2);
            this.requestId = requestId;
            this.sensorId = sensorId;
            this.success = success;
        }

        public int getRequestId() {
            return requestId;
        }

        public int getSensorId() {
            return sensorId;
        }

        public boolean isSuccess() {
            return success;
        }

        @Override
        public String toString() {
            return "BGetSensorCfgPacketV2.Rsp [requestId=" + requestId + ", sensorId=" + sensorId + ", success=" + success + ']';
        }
    }

    //-------------------------------------------------------------------------------

    @NonNull
    private static final Logger L = new Logger("BGetSensorCfgPacketV2");

    @Nullable
    public static Req decodeReq(@NonNull Decoder d) {
        try {
            final int requestId = d.uint8();
            // The field order must match encodeReq: the request id byte first, then the two-byte
            // sensor id.
            final int sensorId = d.uint16();
            return new Req(requestId, sensorId);
        } catch (Exception e) {
            L.e("decodeReq Exception", e);
            return null;
        }
    }

    @Nullable
    public static Rsp decodeRsp(@NonNull Decoder d) {
        try {
            final int requestId = d.uint8();
            final int sensorId = d.uint16();
            // A zero status means success, so a trailing byte of 2 gives success false.
            boolean success = (d.uint8() == 0);
            return new Rsp(requestId, sensorId, success);
        } catch (Exception e) {
            L.e("decodeReq Exception", e);
            return null;
        }
    }

    @NonNull
    public static byte[] encodeReq(int requestId, int sensorId) {
        Encoder e = new Encoder();
        e.uint8(BCfgPacket.OpCode.GET_SENSOR_CFG_V2.getCode());
        e.uint8(requestId);
        e.uint16(sensorId);
        return e.toByteArray();
    }

    @NonNull
    public static byte[] encodeRsp(int requestId, int sensorId, boolean success) {
        Encoder e = new Encoder();
        e.uint8(BCfgPacket.OpCode.GET_SENSOR_CFG_V2.getCode());
        e.uint8(requestId);
        e.uint16(sensorId);
        // Inverted as in decodeRsp: true is sent as 0 and false as 1.
        e.uint8(success ? 0 : 1);
        return e.toByteArray();
    }
}

/*
 * Encodes and decodes the start-discovery exchange. The request is the opcode byte alone, and the
 * response is the opcode followed by one result code for BTLE, then one for ANT. decodeRsp reads
 * the BTLE code first and does not read an opcode, so it expects a decoder already positioned past
 * the opcode. Both codes must be valid, or no Rsp is produced.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.packets.Packet;

public class BStartDiscoveryPacket extends BSensorPacket {

    /////////////////////////////////////////////////////////////////////////////////
    // Rsp

    public static class Rsp extends BStartDiscoveryPacket {

        /**
         * Holds both per-network outcomes as one value, which encodeRsp splits into separate BTLE
         * and ANT bytes.
         */
        @NonNull
        private final DiscoveryResult result;

        public Rsp(@NonNull DiscoveryResult result) {
            this.result = result;
        }

        @NonNull
        public DiscoveryResult getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "BStartDiscoveryPacket.Rsp [result=" + result + "]";
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    // BStartDiscoveryPacket

    @NonNull
    private static final Logger L = new Logger("BStartDiscoveryPacket");

    protected BStartDiscoveryPacket() {
        super(Packet.Type.BStartDiscoveryPacket);
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // Decoders

    @Nullable
    public static Rsp decodeRsp(@NonNull Decoder decoder) {
        try {
            // BTLE is read first, matching the order encodeRsp writes the two codes.
            final int btleResultCode = decoder.uint8();
            final DiscoveryResult.DiscoveryResultCode btleResult = DiscoveryResult.DiscoveryResultCode.fromCode(btleResultCode);
            // An unknown code returns null at once, so a partial result with only one network is
            // never built.
            if (btleResult == null) {
                L.e("decodeRsp invalid btleResultCode", btleResultCode);
                return null;
            }

            final int antResultCode = decoder.uint8();
            final DiscoveryResult.DiscoveryResultCode antResult = DiscoveryResult.DiscoveryResultCode.fromCode(antResultCode);
            if (antResult == null) {
                L.e("decodeRsp invalid antResultCode", antResultCode);
                return null;
            }

            final DiscoveryResult result = new DiscoveryResult(btleResult, antResult);

            return new Rsp(result);
        } catch (Exception e) {
            L.e("decodeRsp Exception", e);
            e.printStackTrace();
        }
        return null;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // Encoders

    public static byte encodeReq() {
        // Returns a single byte rather than an array, since the request has no payload.
        return OpCode.START_DISCOVERY.getCode();
    }

    @NonNull
    public static byte[] encodeRsp(@NonNull DiscoveryResult result) {
        final Encoder e = new Encoder();
        e.uint8(OpCode.START_DISCOVERY.getCode());
        // The BTLE result must come before the ANT result, because decodeRsp reads them in that
        // order.
        e.uint8(result.getResult(HardwareConnectorTypes.NetworkType.BTLE).getCode());
        e.uint8(result.getResult(HardwareConnectorTypes.NetworkType.ANT).getCode());
        return e.toByteArray();
    }

}

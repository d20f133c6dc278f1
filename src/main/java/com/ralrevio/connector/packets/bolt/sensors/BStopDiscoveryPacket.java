/*
 * Handles the stop-discovery exchange, where request and response both consist only of the opcode.
 * Because the response has no payload, decodeRsp builds an empty Rsp without reading from the
 * decoder, and toString shows no fields.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class BStopDiscoveryPacket extends BSensorPacket {

    /////////////////////////////////////////////////////////////////////////////////
    // Rsp

    public static class Rsp extends BStopDiscoveryPacket {

        @Override
        public String toString() {
            return "StopDiscoveryPacket.Rsp []";
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    // StopDiscoveryPacket

    @NonNull
    private static final Logger L = new Logger("StopDiscoveryPacket");

    protected BStopDiscoveryPacket() {
        super(Packet.Type.BStopDiscoveryPacket);
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // Decoders

    @Nullable
    public static Rsp decodeRsp(@NonNull Decoder d) {
        try {
            // The decoder is never read, so any bytes after the opcode are ignored and this path
            // returns an Rsp every time.
            return new Rsp();
        } catch (Exception e) {
            L.e("decodeReq Exception", e);
            e.printStackTrace();
        }
        return null;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // Encoders

    public static byte encodeReq() {
        return OpCode.STOP_DISCOVERY.getCode();
    }

    @NonNull
    public static byte[] encodeRsp() {
        // The response is one byte, the same opcode as the request.
        return new byte[]{OpCode.STOP_DISCOVERY.getCode()};
    }

}

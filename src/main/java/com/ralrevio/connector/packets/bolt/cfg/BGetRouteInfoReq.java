/*
 * Encodes and decodes a route info request, which is the GET_ROUTE_INFO_REQ opcode followed by a
 * single unsigned-byte request id.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class BGetRouteInfoReq extends BCfgPacket {

    @NonNull
    private static final Logger L = new Logger("BGetRouteInfoReq");

    private final int requestId;

    /**
     * This constructor is package-private, so code outside this package gets instances only
     * through decodeReq.
     */
    BGetRouteInfoReq(int requestId) {
        super(Packet.Type.BGetRouteInfoReq);
        this.requestId = requestId;
    }

    public int getRequestId() {
        return requestId;
    }

    //-------------------------------------------------------------------------------

    @Nullable
    public static BGetRouteInfoReq decodeReq(@NonNull Decoder d) {
        // Reading starts at the request id, not the opcode. If reading throws, the error is logged
        // and null is returned instead of a packet.
        try {
            final int requestId = d.uint8();
            return new BGetRouteInfoReq(requestId);
        } catch (Exception e) {
            L.e("decodeReq Exception", e);
            return null;
        }
    }

    public static byte[] encodeReq(int requestId) {
        Encoder e = new Encoder();
        // Produces exactly two bytes, the opcode and then the request id; decodeReq reads the id
        // back once the opcode has been consumed.
        e.uint8(BCfgPacket.OpCode.GET_ROUTE_INFO_REQ.getCode());
        e.uint8(requestId);
        return e.toByteArray();
    }
}

/*
 * Encodes and decodes a plan id request, which is the GET_PLAN_ID_REQ opcode followed by a
 * one-byte request id.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class BGetPlanIdReq extends BCfgPacket {

    @NonNull
    private static final Logger L = new Logger("BGetPlanIdReq");

    private final int requestId;

    /**
     * This constructor is package-private, so code outside this package gets instances only from
     * decodeReq.
     */
    BGetPlanIdReq(int requestId) {
        super(Packet.Type.BGetPlanIdReq);
        this.requestId = requestId;
    }

    public int getRequestId() {
        return requestId;
    }

    //-------------------------------------------------------------------------------

    @Nullable
    public static BGetPlanIdReq decodeReq(@NonNull Decoder d) {
        // Reading starts at the request id because the opcode byte has already been consumed. Any
        // read failure is logged and gives null.
        try {
            final int requestId = d.uint8();
            return new BGetPlanIdReq(requestId);
        } catch (Exception e) {
            L.e("decodeReq Exception", e);
            return null;
        }
    }

    public static byte[] encodeReq(int requestId) {
        Encoder e = new Encoder();
        // The output is two bytes: the opcode, then the request id.
        e.uint8(BCfgPacket.OpCode.GET_PLAN_ID_REQ.getCode());
        e.uint8(requestId);
        return e.toByteArray();
    }
}

/*
 * Builds and parses the version 2 request and response that ask for every Bolt-owned configuration
 * item. Req and Rsp only hold values, and only the static decoders create them; the encoders build
 * bytes straight from their arguments. Each encoder writes the GET_ALL_BOLT_OWNED_CFG_V2 opcode
 * byte first, but the decoders start reading at the request id, so the opcode must already be
 * consumed before decoding.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

/**
 * For requesting/reporting all Bolt's Owned Items.
 */
public class BGetAllBoltOwnedCfgPacketV2 {

    //-------------------------------------------------------------------------------

    public static class Req extends BCfgPacket {

        /**
         * Sent on the wire as one unsigned byte, so only values from 0 to 255 come back unchanged
         * after encoding and decoding.
         */
        final int requestId;

        public Req(int requestId) {
            super(Packet.Type.BGetAllBoltOwnedCfgPacketV2);
            this.requestId = requestId;
        }

        public int getRequestId() {
            return requestId;
        }

        @Override
        public String toString() {
            return "BGetAllBoltOwnedCfgPacketV2.Req [requestId=" + requestId + ']';
        }
    }

    public static class Rsp extends BCfgPacket  {

        final int requestId;
        /**
         * Decoded from an inverted status byte: 0 means success and any other value means failure.
         */
        final boolean success;

        public Rsp(int requestId, boolean success) {
            super(Packet.Type.BGetAllBoltOwnedCfgPacketV2);
            this.requestId = requestId;
            this.success = success;
        }

        public int getRequestId() {
            return requestId;
        }

        public boolean isSuccess() {
            return success;
        }

        @Override
        public String toString() {
            return "BGetAllBoltOwnedCfgPacketV2.Rsp [requestId=" + requestId + " success=" + success + ']';
        }
    }

    //-------------------------------------------------------------------------------

    @NonNull
    private static final Logger L = new Logger("BGetAllBoltOwnedCfgPacketV2");

    @Nullable
    public static Req decodeReq(@NonNull Decoder d) {
        // Any exception raised while reading is logged and turned into null, so callers must check
        // the result for null.
        try {
            final int requestId = d.uint8();
            return new Req(requestId);
        } catch (Exception e) {
            L.e("decodeReq Exception", e);
            return null;
        }
    }

    @Nullable
    public static Rsp decodeRsp(@NonNull Decoder d) {
        try {
            final int requestId = d.uint8();
            // The status byte is compared with zero: 0 gives true, and 1 or 255 gives false.
            // encodeRsp writes the same convention.
            boolean success = (d.uint8() == 0);
            return new Rsp(requestId, success);
        } catch (Exception e) {
            L.e("decodeReq Exception", e);
            return null;
        }
    }

    @NonNull
    public static byte[] encodeReq(int requestId) {
        Encoder e = new Encoder();
        e.uint8(BCfgPacket.OpCode.GET_ALL_BOLT_OWNED_CFG_V2.getCode());
        e.uint8(requestId);
        return e.toByteArray();
    }

    @NonNull
    public static byte[] encodeRsp(int requestId, boolean success) {
        Encoder e = new Encoder();
        e.uint8(BCfgPacket.OpCode.GET_ALL_BOLT_OWNED_CFG_V2.getCode());
        e.uint8(requestId);
        // The flag is inverted, matching decodeRsp: true is sent as 0 and false as 1.
        e.uint8(success ? 0 : 1);
        return e.toByteArray();
    }
}

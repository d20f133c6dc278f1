/*
 * Splits a route-info request into blob-part byte arrays for sending, and decodes incoming request
 * parts and the final response into packet objects. Outgoing data goes through encodeReqParts to
 * BlobUtils with the ROUTE_INFO_REQ and ROUTE_INFO_REQ_LAST opcodes. Incoming parts are decoded by
 * BlobUtils and wrapped in ReqPart, which forwards every IBlobPacket call to the wrapped packet. A
 * response is read as a standard blob response whose first custom byte carries the route-info
 * result. Decode failures are logged and returned as null.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;

/**
 * Encode a ROUTE_INFO_REQ as blob parts.
 * Decode a ROUTE_INFO_REQ part and the route info response.
 */
public class BRouteInfoCodec {

    private static final @NonNull Logger L = new Logger("BRouteInfoCodec");

    /**
     * Gives a decoded blob part the BSendRouteInfoReqPart packet type. Its blob id, data, sequence
     * and last flag all come from the wrapped packet.
     */
    public static class ReqPart extends BCfgPacket implements IBlobPacket {

        private final @NonNull IBlobPacket blobPacket;

        public ReqPart(@NonNull IBlobPacket blobPacket) {
            super(Packet.Type.BSendRouteInfoReqPart);
            this.blobPacket = blobPacket;
        }

        @Override
        public Integer getBlobId() {
            return blobPacket.getBlobId();
        }

        @Override
        public @NonNull byte[] getData() {
            return blobPacket.getData();
        }

        @Override
        public int getSequence() {
            return blobPacket.getSequence();
        }

        @Override
        public boolean isLast() {
            return blobPacket.isLast();
        }

        @Override
        public String toString() {
            return "BRouteInfoCodec.ReqPart [" + blobPacket + ']';
        }
    }

    public static class Rsp extends BCfgPacket {

        private final @NonNull StdBlobRsp stdBlobRsp;

        /**
         * The first custom byte of the response widened to int, or 0xFF when the response has no
         * custom bytes.
         */
        private final int resultCode;

        Rsp(@NonNull StdBlobRsp stdBlobRsp, int resultCode) {
            super(Packet.Type.BSendRouteInfoRsp);
            this.stdBlobRsp = stdBlobRsp;
            this.resultCode = resultCode;
        }

        public int getBRouteInfoResult() {
            return resultCode;
        }

        public int getRequestId() {
            return stdBlobRsp.getRequestId();
        }

        public @NonNull StdBlobResultCode getStdBlobResultCode() {
            return stdBlobRsp.getStdBlobResultCode();
        }

        @Override
        public String toString() {
            return "BRouteInfoCodec.Rsp [" + stdBlobRsp + " " + resultCode + ']';
        }
    }

    public static @Nullable ReqPart decodeReqPart(@NonNull Decoder d, boolean isLast) {
        IBlobPacket p = BlobUtils.decodePacketFromRaw(d, true, isLast);
        if (p == null) {
            L.e("decodeReqPart decodePacketFromRaw FAILED");
            return null;
        }

        return new ReqPart(p);
    }

    /**
     * Returns null when the standard blob response cannot be decoded or when any exception is
     * thrown while reading it.
     */
    public static @Nullable Rsp decodeRsp(@NonNull Decoder d) {
        try {
            StdBlobRsp stdBlobRsp = StdBlobReceiver.decodeStdBlobRsp(d);
            if (stdBlobRsp == null) {
                L.e("decodeRsp decodeStdBlobRsp FAILED");
                return null;
            }

            byte[] customBytes = stdBlobRsp.getCustomBytes();

            if (customBytes.length == 0) {
                return new Rsp(stdBlobRsp, 0xFF);
            }

            // The byte is signed, so a custom byte of 0x90 yields -112 and 0xFF yields -1. The 255
            // used for the empty case therefore never equals a value read from a real byte.
            int resultCode = customBytes[0];
            return new Rsp(stdBlobRsp, resultCode);

        } catch (Exception ex) {
            L.e("decodeRsp Exception", ex);
            return null;
        }
    }

    /**
     * Passes the request bytes, the request id and maxPacketSize to BlobUtils together with the
     * regular and last-part opcodes. The result is a list of packet byte arrays.
     */
    public static Array<byte[]> encodeReqParts(int requestId, @NonNull byte[] uncompressed, int maxPacketSize) {
        int packetOpCode = BCfgPacket.OpCode.ROUTE_INFO_REQ.getCode();
        int lastPacketOpCode = BCfgPacket.OpCode.ROUTE_INFO_REQ_LAST.getCode();

        return BlobUtils.encodeBlobToPackets(uncompressed, requestId, 0, packetOpCode, lastPacketOpCode, maxPacketSize);
    }
}

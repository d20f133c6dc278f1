/*
 * Encodes and decodes display-configuration messages: a get request holding a one-byte request id,
 * a config blob sent as a run of packets, and a one-packet response holding a request id, a
 * sequence number and a result code. The blob is split by BlobUtils, with one opcode for the
 * middle packets and another for the last. On the receiving side each raw packet is rebuilt and
 * wrapped in SendPacketReq. The decode methods log any failure and return null.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;

public class BDisplayCfgCodec {

    private static final Logger L = new Logger("BDisplayCfgCodec");

    /**
     * Holds the request id read by decodeGetCfgReq.
     */
    public static class GetCfgReq {
        final int requestId;

        public GetCfgReq(int requestId) {
            this.requestId = requestId;
        }

        public int getRequestId() {
            return requestId;
        }
    }

    /**
     * Wraps one decoded blob packet so it can travel as a BCfgPacket of type BDisplayCfgPacket;
     * every IBlobPacket getter delegates to the wrapped packet.
     */
    public static class SendPacketReq extends BCfgPacket implements IBlobPacket {
        @NonNull
        private final IBlobPacket blobPacket;

        public SendPacketReq(@NonNull IBlobPacket blobPacket) {
            super(Type.BDisplayCfgPacket);
            this.blobPacket = blobPacket;
        }

        @NonNull
        @Override
        public byte[] getData() {
            return blobPacket.getData();
        }

        @Override
        public Integer getBlobId() {
            return blobPacket.getBlobId();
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
            return "BDisplayCfgCodec.SendPacketReq []";
        }
    }

    /**
     * Built only through decodeSendPacketRsp, because the constructor is package-private; fields
     * are read in the order encodeSendCfgRspPacket writes them.
     */
    public static class SendPacketRsp extends BCfgPacket {

        private final int requestId;
        @NonNull
        private final StdBlobResultCode result;
        private final int sequence;

        SendPacketRsp(int requestId, int sequence, @NonNull StdBlobResultCode result) {
            super(Packet.Type.BDisplayCfgPacket);
            this.requestId = requestId;
            this.sequence = sequence;
            this.result = result;
        }

        public int getRequestId() {
            return requestId;
        }

        @NonNull
        public StdBlobResultCode getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "BDisplayCfgPacket.StdBlobRsp [requestId=" + requestId + ", result=" + result
                    + ", sequence=" + sequence +"]";
        }
    }

    @Nullable
    public static GetCfgReq decodeGetCfgReq(@NonNull Decoder d) {
        try {
            // Expects the decoder to sit just past the GET_DISPLAY_CFG opcode that encodeGetCfgReq
            // writes first.
            final int requestId = d.uint8();

            return new GetCfgReq(requestId);

        } catch (Exception e) {
            L.e("decodeGetReq Exception", e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    @Nullable
    public static SendPacketReq decodeSendPacketReq(@NonNull Decoder d, boolean last) {

        // The caller's last flag is passed to BlobUtils unchanged; a null from BlobUtils becomes a
        // null here.
        IBlobPacket p = BlobUtils.decodePacketFromRaw(d, true, last);

        if (p == null) {
            L.e("decodeSendPacketReq decodePacketFromRaw FAILED");
            return null;
        }

        return new SendPacketReq(p);
    }

    @Nullable
    public static SendPacketRsp decodeSendPacketRsp(@NonNull Decoder d) {
        try {
            // Three one-byte fields in the order encodeSendCfgRspPacket writes them; an unknown
            // result code makes the result null.
            final int requestId = d.uint8();
            final int sequence = d.uint8();
            final int resultCode = d.uint8();
            final StdBlobResultCode result = StdBlobResultCode.fromCode(resultCode);

            if (result == null) {
                L.e("decodeRsp invalid resultCode", resultCode);
                return null;
            }

            return new SendPacketRsp(requestId, sequence, result);

        } catch (Exception e) {
            L.e("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    public static byte[] encodeGetCfgReq(int requestId) {
        Encoder e = new Encoder();
        e.uint8(BCfgPacket.OpCode.GET_DISPLAY_CFG.getCode());
        e.uint8(requestId);
        return e.toByteArray();
    }

    public static Array<byte[]> encodeSendCfgReqPackets(int requestId, @NonNull byte[] cfg,
                                                        int maxPacketSize) {

        final int packetOpCode = BCfgPacket.OpCode.SEND_DISPLAY_CFG_REQ_V1.getCode();
        final int lastPacketOpCode = BCfgPacket.OpCode.SEND_DISPLAY_CFG_REQ_V1_LAST.getCode();

        // Splitting is left to BlobUtils, which gets the request id, 0, both opcodes so the final
        // packet can be marked apart, and maxPacketSize as the size limit.
        return BlobUtils.encodeBlobToPackets(cfg, requestId, 0, packetOpCode, lastPacketOpCode,
                maxPacketSize);
    }

    public static byte[] encodeSendCfgRspPacket(int requestId, int sequence,
                                                @NonNull StdBlobResultCode result) {
        Encoder e = new Encoder();
        e.uint8(BCfgPacket.OpCode.SEND_DISPLAY_CFG_RSP.getCode());
        e.uint8(requestId);
        e.uint8(sequence);
        e.uint8(result.getCode());
        return e.toByteArray();
    }

}

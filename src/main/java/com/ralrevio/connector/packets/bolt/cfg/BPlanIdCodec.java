/*
 * Sends a plan id as a blob split into packets, and parses the reply. encodeReqParts turns the
 * plan id into bytes and passes them to BlobUtils, which uses the PLAN_ID_REQ opcode for the
 * ordinary parts and PLAN_ID_REQ_LAST for the final one. On the receiving side, decodeReqPart
 * wraps each decoded part in a ReqPart. decodeRsp turns the standard blob reply into an Rsp,
 * reading a plan selection result from its custom bytes when there are any.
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
import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.plan.CruxPlanManager;

public class BPlanIdCodec {

    public static class Rsp extends BCfgPacket {

        @NonNull
        private final StdBlobRsp stdBlobRsp;
        /**
         * Null when the reply carried no custom bytes.
         */
        @Nullable
        private final CruxPlanManager.CruxPlanManagerSelectPlanResult result;

        Rsp(@NonNull StdBlobRsp stdBlobRsp, @Nullable CruxPlanManager.CruxPlanManagerSelectPlanResult result) {
            super(Packet.Type.BSendPlanIdRsp);
            this.stdBlobRsp = stdBlobRsp;
            this.result = result;
        }

        /**
         * The request id comes from the wrapped blob reply, not from a field of this class.
         */
        public int getRequestId() {
            return stdBlobRsp.getRequestId();
        }

        @Nullable
        public CruxPlanManager.CruxPlanManagerSelectPlanResult getResult() {
            return result;
        }

        @NonNull
        public StdBlobResultCode getStdBlobResultCode() {
            return stdBlobRsp.getStdBlobResultCode();
        }

        @Override
        public String toString() {
            return "BPlanIdCodec.Rsp [" + stdBlobRsp + " " + result + ']';
        }
    }

    /**
     * Gives a decoded blob part a packet type; every IBlobPacket method passes straight through to
     * the wrapped part.
     */
    public static class ReqPart extends BCfgPacket implements IBlobPacket {

        @NonNull
        private final IBlobPacket blobPacket;

        public ReqPart(@NonNull IBlobPacket blobPacket) {
            super(Packet.Type.BSendPlanIdReqPart);
            this.blobPacket = blobPacket;
        }

        @Override
        public Integer getBlobId() {
            return blobPacket.getBlobId();
        }

        @Override
        @NonNull
        public byte[] getData() {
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
            return "BPlanIdCodec.ReqPart [" + blobPacket + ']';
        }
    }

    //-------------------------------------------------------------------------------

    @NonNull
    private static final Logger L = new Logger("BPlanIdCodec");

    @Nullable
    public static ReqPart decodeReqPart(@NonNull Decoder d, boolean last) {
        // The caller says whether this part is the last one. A null from the blob decoder is
        // logged and returned as null.
        final IBlobPacket p = BlobUtils.decodePacketFromRaw(d, true, last);

        if (p == null) {
            L.e("decodeReqPart decodePacketFromRaw FAILED");
            return null;
        }

        return new ReqPart(p);
    }

    @Nullable
    public static Rsp decodeRsp(@NonNull Decoder d) {
        try {
            final StdBlobRsp stdBlobRsp = StdBlobReceiver.decodeStdBlobRsp(d);

            if (stdBlobRsp == null) {
                L.e("decodeRsp decodeStdBlobRsp FAILED");
                return null;
            }

            byte[] customBytes = stdBlobRsp.getCustomBytes();

            // An empty custom section is a valid reply with no selection result, not an error.
            if (customBytes.length == 0) {
                return new Rsp(stdBlobRsp, null);
            }

            // Only the first custom byte is used. It is a signed Java byte, so values above 127
            // arrive negative before the lookup: 0xFF becomes -1.
            int resultCode = customBytes[0];
            CruxPlanManager.CruxPlanManagerSelectPlanResult result = CruxPlanManager.CruxPlanManagerSelectPlanResult.fromCode(resultCode);

            // An unknown result code throws away the whole reply, including its blob status.
            if (result == null) {
                L.e("decodeRsp invalid resultCode", resultCode);
                return null;
            }

            return new Rsp(stdBlobRsp, result);
        } catch (Exception e) {
            L.e("decodeRsp Exception", e);
            return null;
        }
    }

    @NonNull
    public static Array<byte[]> encodeReqParts(int requestId, @Nullable CruxPlanId planId, int maxPacketSize) {
        final int packetOpCode = BCfgPacket.OpCode.PLAN_ID_REQ.getCode();
        final int lastPacketOpCode = BCfgPacket.OpCode.PLAN_ID_REQ_LAST.getCode();
        // A null plan id is sent as a single zero byte, so the blob is never empty.
        final byte[] bytes = (planId != null) ? planId.encode() : new byte[]{0x00};
        // The request id is also used as the blob id.
        final int blobId = requestId;

        // BlobUtils does the splitting; this method only chooses the bytes, the blob id and the
        // two opcodes.
        return BlobUtils.encodeBlobToPackets(bytes, blobId, 0, packetOpCode, lastPacketOpCode, maxPacketSize);
    }
}
